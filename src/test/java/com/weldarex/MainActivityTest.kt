package com.weldarex

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startupHoldsLaunchRouteOnce() {
        val intent = Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, "/live/7")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(MainActivity.NOTIF_CHANNEL_ID))
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() { replies.add("notImplemented") }
        }
        messenger.callFromDart(MainActivity.NATIVE_CHANNEL, MethodCall("getInitialDeepLink", null), result)
        messenger.callFromDart(MainActivity.NATIVE_CHANNEL, MethodCall("getInitialDeepLink", null), result)
        assertEquals(listOf("/live/7", null), replies)
    }
}
