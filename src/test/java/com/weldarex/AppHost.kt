package com.weldarex

import android.Manifest
import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the hosts around the app: Android (Robolectric builds MainActivity and answers the
 * permission dialog, runs the sync job) and Dart (calls the channels and hears the events through the Flutter stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    lateinit var controller: ActivityController<MainActivity>
    val events = ArrayList<String>()

    fun start(route: String? = null): MainActivity {
        val intent = Intent()
        if (route != null) intent.putExtra(MainActivity.EXTRA_DEEP_LINK, route)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.dartListener =
            { _, call -> events.add("${call.method} ${call.arguments}") }
        return controller.get()
    }

    /** Calls a method as Dart would; the reply list stays empty while the answer is pending. */
    fun call(method: String, args: Map<String, Any?>? = null, channel: String = MainActivity.NATIVE_CHANNEL): List<Any?> {
        val replies = ArrayList<Any?>()
        val before = Thread.getAllStackTraces().keys
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { replies.add(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode") }
                override fun notImplemented() { replies.add("notImplemented") }
            })
        // A poll the call started on its own thread finishes before the reply is read.
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(30_000) }
        return replies
    }

    /** A person answers the open permission dialog; the result comes back as the system sends it. */
    fun answerPermissionDialog(grant: Boolean) {
        val activity = controller.get()
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        val perms = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(activity.application).grantPermissions(*perms)
        else shadowOf(activity.application).denyPermissions(*perms)
        val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { state })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** The job scheduler runs the scheduled sync job with its parameters; true once the job has finished. */
    fun runSyncJob(): Boolean {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!
        val job = scheduler.getPendingJob(MainActivity.SYNC_JOB_ID) ?: return false
        val service = Robolectric.setupService(NotificationSyncJobService::class.java)
        service.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, job.clipData,
            job.clipGrantFlags, false, job.isExpedited, job.isUserInitiated, null, null, null))
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return shadowOf(service).isJobFinished
    }
}
