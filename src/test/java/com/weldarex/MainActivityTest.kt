/*
 * Checks what MainActivity answers on its method channels, the events it sends to Dart, and what
 * it leaves in Robolectric's system services: notification channel and notifications, pending
 * jobs, launcher alias states and the task label. Every test builds a fresh activity through
 * AppHost, then calls methods as Dart would with call, which returns the replies received so far,
 * and reads events, which the stub messenger's dartListener fills as "method arguments" strings.
 */
package com.weldarex

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity as Robolectric builds it, with the test standing where Dart stands. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own host, events and
     * controller.
     */
    private val host = AppHost()
    private val events get() = host.events
    /**
     * controller is lateinit in AppHost, so reading it before start() throws.
     */
    private val controller get() = host.controller
    private fun start(route: String? = null) = host.start(route)
    private fun call(method: String, args: Map<String, Any?>? = null, channel: String = MainActivity.NATIVE_CHANNEL) =
        host.call(method, args, channel)

    /**
     * Robolectric's scheduler keeps scheduled jobs as pending, since nothing runs them here.
     */
    private fun jobs() = (controller.get().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    private fun notifications(): List<Notification> =
        shadowOf(controller.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun startupCreatesChannelAndHoldsLaunchRouteOnce() {
        // The route goes in as the EXTRA_DEEP_LINK extra of the launch intent.
        val activity = start("/live/7")
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(MainActivity.NOTIF_CHANNEL_ID))
        // The first call gets the launch route and the second gets null, so the route is handed
        // out only once.
        assertEquals(listOf("/live/7"), call("getInitialDeepLink"))
        assertEquals(listOf(null), call("getInitialDeepLink"))
    }

    @Test
    fun pictureInPictureCallsAndLifecycleEvents() {
        start()
        assertEquals(listOf(true), call("setPipEligible", mapOf("eligible" to true)))
        // An unknown method gives notImplemented on the PiP channel as on the native one.
        assertEquals(listOf("notImplemented"), call("resize", channel = MainActivity.PIP_CHANNEL))
        assertEquals(listOf("notImplemented"), call("nope"))
        controller.pause().stop()
        // Null arguments print as "null" in the event string.
        assertEquals(listOf("onPipModeChanged false", "onAppBackgrounded null"), events)
        controller.restart().resume()
        // Cleared so the check below sees only events sent after entering PiP.
        events.clear()
        assertEquals(listOf(true), call("enterPip", channel = MainActivity.PIP_CHANNEL))
        assertTrue(controller.get().isInPictureInPictureMode)
        assertEquals(listOf(true), call("enterPip"))
        controller.pause().stop()
        // Once in PiP mode, stopping sends neither event seen above.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun switchLauncherIconEnablesOneAlias() {
        val activity = start()
        val pm = activity.packageManager
        // The component name is the package followed by the alias suffix, for example
        // "com.weldarex.LauncherDiwali".
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(activity, "com.weldarex$alias"))
        val aliases = listOf(".LauncherDefault", ".LauncherCricket", ".LauncherDiwali", ".LauncherEid", ".LauncherHoliday", ".LauncherWorldCup")
        assertEquals(listOf(true), call("switchLauncherIcon", mapOf("preset" to "diwali_gold")))
        for (alias in aliases) {
            val expected = if (alias == ".LauncherDiwali") PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(alias, expected, state(alias))
        }
        // An unknown preset still replies true and moves the icon back to the Default alias.
        assertEquals(listOf(true), call("switchLauncherIcon", mapOf("preset" to "unknown")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(".LauncherDefault"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(".LauncherDiwali"))
    }

    @Test
    fun permissionRequestIsAnsweredAfterTheDialog() {
        start()
        // The application starts without POST_NOTIFICATIONS granted.
        assertEquals(listOf(false), call("hasNotificationPermission"))
        val denied = call("requestNotificationPermission")
        // The reply stays pending while the dialog is open; the same list fills in later, so it is
        // checked again after the answer.
        assertEquals(emptyList<Any?>(), denied)
        host.answerPermissionDialog(false)
        assertEquals(listOf(false), denied)
        // A denied request schedules no sync job.
        assertTrue(jobs().isEmpty())

        // A second request while the dialog is open gets the same answer as the first.
        val granted = call("requestNotificationPermission")
        val again = call("requestNotificationPermission")
        // One answer completes both pending requests.
        host.answerPermissionDialog(true)
        assertEquals(listOf(true), granted)
        assertEquals(listOf(true), again)
        // A granted request schedules the sync job under SYNC_JOB_ID.
        assertEquals(listOf(MainActivity.SYNC_JOB_ID), jobs().map { it.id })
        assertEquals(listOf(true), call("hasNotificationPermission"))
        // Once granted, the request is answered at once, without a dialog.
        assertEquals(listOf(true), call("requestNotificationPermission"))
    }

    @Test
    fun updateTaskLabelIgnoresBlank() {
        val activity = start()
        // The label is read from Activity's private mTaskDescription field by reflection.
        fun label() = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription").label
        assertEquals(listOf(true), call("updateTaskLabel", mapOf("label" to "Cricket Live")))
        assertEquals("Cricket Live", label())
        // A blank label still replies true but leaves the earlier label in place.
        assertEquals(listOf(true), call("updateTaskLabel", mapOf("label" to "  ")))
        assertEquals("Cricket Live", label())
    }

    @Test
    fun scheduleNotificationSyncSchedulesPersistedPeriodicJob() {
        start()
        assertEquals(listOf(true), call("scheduleNotificationSync"))
        val job = jobs().single()
        assertEquals(MainActivity.SYNC_JOB_ID, job.id)
        // Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        assertEquals(NotificationSyncJobService::class.java.name, job.service.className)
    }

    @Test
    fun showLocalNotificationPostsWithRouteOrDefaults() {
        start()
        assertEquals(listOf(true), call("showLocalNotification", mapOf("title" to "Goal!", "body" to "2-1", "route" to "/match/3")))
        val given = notifications().single()
        (controller.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        assertEquals(listOf(true), call("showLocalNotification"))
        val defaults = notifications().single()
        // The route rides in the EXTRA_DEEP_LINK extra of the intent saved in the notification's
        // PendingIntent.
        fun route(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DEEP_LINK)
        assertEquals("Goal!", given.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2-1", given.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("/match/3", route(given))
        assertEquals("Brightwave Live TV", defaults.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to watch live channels now!", defaults.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("/", route(defaults))
    }

    @Test
    fun newIntentWithRouteSendsDeepLinkEvent() {
        start()
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, "/news/1"))
        // A blank route sends no event.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, " "))
        assertEquals(listOf("onNotificationDeepLink /news/1"), events)
    }
}
