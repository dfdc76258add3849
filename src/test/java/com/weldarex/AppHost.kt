package com.weldarex

import android.Manifest
import alertsbackend.AlertsBackend
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Plays the hosts around the app: Android (Robolectric builds MainActivity and answers the
 * permission dialog, runs the sync job) and Dart (calls the channels and hears the events through the Flutter stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    lateinit var controller: ActivityController<MainActivity>
    val events = ArrayList<String>()
    /** Where the script run prints each reply and event as it comes. */
    private var out: ((String) -> Unit)? = null

    fun start(route: String? = null): MainActivity {
        val intent = Intent()
        if (route != null) intent.putExtra(MainActivity.EXTRA_DEEP_LINK, route)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.dartListener =
            { channel, call -> events.add("${call.method} ${call.arguments}"); out?.invoke("  event $channel ${call.method} ${call.arguments}") }
        return controller.get()
    }

    /** Calls a method as Dart would; the reply list stays empty while the answer is pending. */
    fun call(method: String, args: Map<String, Any?>? = null, channel: String = MainActivity.NATIVE_CHANNEL): List<Any?> {
        val replies = ArrayList<Any?>()
        val before = Thread.getAllStackTraces().keys
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) = reply(result)
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode")
                override fun notImplemented() = reply("notImplemented")
                private fun reply(value: Any?) { replies.add(value); out?.invoke("  reply $method: $value") }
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

    /**
     * Runs the script named by -Dapp.script against the alerts backend stand-in, one line a step:
     * "start [route]", "native|pip METHOD [key=value ...]", "grant", "deny", "leave", "stop",
     * "tap ROUTE" and "job"; then prints the notifications, the scheduled jobs and the aliases.
     */
    @Test
    fun run() {
        val script = File(System.getProperty("app.script") ?: return)
        AlertsBackend(File("stubs/alertsbackend/alerts.json")).use { backend ->
            System.setProperty("alerts.poll_base", backend.pollBase)
            out = ::println
            for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val words = line.split(Regex("\\s+"))
                if (words[0] != "start" && !::controller.isInitialized) start()
                when (words[0]) {
                    "start" -> start(words.getOrNull(1))
                    "native", "pip" -> call(words[1], words.drop(2).associate { arg ->
                        val value = arg.substringAfter("=")
                        arg.substringBefore("=") to (value.toBooleanStrictOrNull() ?: value)
                    }.ifEmpty { null }, if (words[0] == "pip") MainActivity.PIP_CHANNEL else MainActivity.NATIVE_CHANNEL)
                    "grant", "deny" -> answerPermissionDialog(words[0] == "grant")
                    "leave" -> controller.userLeaving()
                    "stop" -> controller.pause().stop()
                    "tap" -> controller.newIntent(Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, words[1]))
                    "job" -> println("  job finished: ${runSyncJob()}")
                    else -> println("  unknown step")
                }
            }
            val app = RuntimeEnvironment.getApplication()
            for (sbn in app.getSystemService(NotificationManager::class.java)!!.activeNotifications.sortedBy { it.postTime }) {
                val n = sbn.notification
                println("notification ${sbn.id}: ${n.extras.getString(Notification.EXTRA_TITLE)} | " +
                    "${n.extras.getString(Notification.EXTRA_TEXT)} | route ${shadowOf(n.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DEEP_LINK)}")
            }
            for (job in app.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
                println("job ${job.id}: ${job.service.shortClassName} every ${job.intervalMillis} ms, persisted ${job.isPersisted}")
            }
            for (alias in listOf("Default", "Cricket", "Diwali", "Eid", "Holiday", "WorldCup")) {
                val state = app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.weldarex.Launcher$alias"))
                println("alias .Launcher$alias: " + mapOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED to "enabled",
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED to "disabled").getOrDefault(state, "as in the manifest"))
            }
        }
    }
}
