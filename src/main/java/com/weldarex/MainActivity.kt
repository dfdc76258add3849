/*
 * Hosts the Flutter UI and exposes native Android features to Dart over two method channels:
 * picture-in-picture, launcher icon aliases, the notification permission, the task label, a
 * periodic sync job, local notifications and deep links. Dart calls enter through the handlers
 * registered in configureFlutterEngine, which share state with the lifecycle callbacks through the
 * activity's fields. Those callbacks send events back to Dart over the stored native channel. A
 * route carried by a notification intent is either held until Dart asks for it at startup or
 * forwarded at once when the activity is already running.
 */
package com.weldarex

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Rational
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Dart reaches these handlers only through channels opened under the same names.
     */
    companion object {
        const val PIP_CHANNEL = "com.soundxpro.velatv/pip"
        const val NATIVE_CHANNEL = "com.soundxpro.velatv/native"
        const val EXTRA_DEEP_LINK = "velatv_deep_link"
        const val NOTIF_CHANNEL_ID = "soundxpro_live_alerts"
        /**
         * Scheduling again with the same job id replaces the earlier job rather than adding a
         * second one, and the request code links the permission callback back to the request made
         * here.
         */
        const val SYNC_JOB_ID = 9042
        const val NOTIF_REQ_CODE = 4201
    }

    /**
     * Stays null until configureFlutterEngine runs, so lifecycle events raised before then are
     * dropped by the safe calls.
     */
    private var nativeChannel: MethodChannel? = null
    /**
     * Holds the Dart results while the permission dialog is open; onRequestPermissionsResult
     * answers them and clears them.
     */
    private val pendingPermResults = mutableListOf<MethodChannel.Result>()
    /**
     * Starts false, so no automatic or leave-triggered PIP happens until Dart enables it.
     */
    private var isPipEligible = false
    /**
     * A route from the launch intent, kept until Dart fetches it with getInitialDeepLink.
     */
    private var pendingDeepLink: String? = null

    /**
     * Maps preset keys to activity-alias suffixes that are appended to the package name; a key not
     * listed here falls back to the default alias.
     */
    private val launcherAliases = mapOf(
        "default"       to ".LauncherDefault",
        "cricket_green" to ".LauncherCricket",
        "diwali_gold"   to ".LauncherDiwali",
        "eid_emerald"   to ".LauncherEid",
        "christmas_red" to ".LauncherHoliday",
        "worldcup_blue" to ".LauncherWorldCup"
    )

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The channel must exist before anything is posted, and the launch route is captured
        // before Dart can ask for it.
        ensureNotificationChannel(this)
        captureDeepLink(intent)

        // ── PIP channel ──
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "enterPip" -> result.success(triggerPipMode())
                    else -> result.notImplemented()
                }
            }

        // ── NATIVE channel ──
        nativeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_CHANNEL)
        nativeChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {

                "enterPip" -> result.success(triggerPipMode())

                "setPipEligible" -> {
                    // A missing flag counts as false, which also turns auto-enter off on Android
                    // 12 and later.
                    val eligible = call.argument<Boolean>("eligible") ?: false
                    isPipEligible = eligible
                    updateAutoPipParams(eligible)
                    result.success(true)
                }

                "switchLauncherIcon" -> {
                    val preset = call.argument<String>("preset") ?: "default"
                    result.success(switchLauncherAlias(preset))
                }

                "hasNotificationPermission" -> result.success(hasNotifPerm())

                "requestNotificationPermission" -> {
                    // Below Android 13 there is no runtime permission, so the answer is true at
                    // once; otherwise the result is parked and completed later by
                    // onRequestPermissionsResult. A request made while the dialog is open waits for
                    // the same answer.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        result.success(true)
                    } else if (hasNotifPerm()) {
                        result.success(true)
                    } else {
                        pendingPermResults.add(result)
                        if (pendingPermResults.size == 1) ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIF_REQ_CODE
                        )
                    }
                }

                "updateTaskLabel" -> {
                    val label = call.argument<String>("label") ?: ""
                    // A blank label is ignored, yet the call still reports success, as it does
                    // when setting the label throws.
                    if (label.isNotBlank()) {
                        try {
                            @Suppress("DEPRECATION")
                            setTaskDescription(ActivityManager.TaskDescription(label))
                        } catch (_: Throwable) {}
                    }
                    result.success(true)
                }

                "scheduleNotificationSync" -> {
                    // Repeated calls simply reschedule the same job id.
                    scheduleBackgroundSync(this)
                    result.success(true)
                }

                "pollNotificationsNow" -> {
                    Thread {
                        // The poll runs off the main thread, so the reply below reports only that
                        // the thread started and says nothing about the poll's outcome.
                        NotificationSyncJobService.runPollSync(applicationContext, true)
                    }.start()
                    result.success(true)
                }

                "showLocalNotification" -> {
                    val title = call.argument<String>("title") ?: "Brightwave Live TV"
                    val body  = call.argument<String>("body") ?: "Tap to watch live channels now!"
                    val route = call.argument<String>("route") ?: "/"
                    // Defaults fill in any missing argument, so a call with no arguments still
                    // posts a notification that opens "/".
                    showSimpleNotification(this, title, body, route)
                    result.success(true)
                }

                "getInitialDeepLink" -> {
                    // Read-and-clear means the launch route is delivered once, and every later
                    // call returns null.
                    val link = pendingDeepLink
                    pendingDeepLink = null
                    result.success(link)
                }

                else -> result.notImplemented()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Deep link capture — NEVER calls enterPip() here
    // ─────────────────────────────────────────────────────────────────────

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current; the route goes straight to Dart because the engine is
        // already running, so it is not stored in pendingDeepLink.
        setIntent(intent)
        val link = intent.getStringExtra(EXTRA_DEEP_LINK)
        if (link != null && link.isNotBlank()) {
            nativeChannel?.invokeMethod("onNotificationDeepLink", link)
        }
    }

    private fun captureDeepLink(intent: Intent?) {
        val link = intent?.getStringExtra(EXTRA_DEEP_LINK)
        if (link != null && link.isNotBlank()) pendingDeepLink = link
    }

    // ─────────────────────────────────────────────────────────────────────
    //  PIP lifecycle
    // ─────────────────────────────────────────────────────────────────────

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Android 8 through 11 have no auto-enter, so PIP is entered by hand when the user leaves;
        // from Android 12 on, the params set by updateAutoPipParams handle this instead.
        if (isPipEligible &&
            Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R &&
            !isInPictureInPictureMode
        ) {
            triggerPipMode()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        nativeChannel?.invokeMethod("onPipModeChanged", isInPictureInPictureMode)
    }

    override fun onStop() {
        super.onStop()
        // A stop while in PIP is not a real backgrounding, so Dart hears about it only when the
        // activity is no longer on screen at all.
        if (!isInPictureInPictureMode) {
            nativeChannel?.invokeMethod("onPipModeChanged", false)
            nativeChannel?.invokeMethod("onAppBackgrounded", null)
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Permission result
    // ─────────────────────────────────────────────────────────────────────

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIF_REQ_CODE) {
            // An empty result array, as when the request is cancelled, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The sync job is scheduled only after a grant, and the parked Dart results are
            // answered either way.
            if (granted) scheduleBackgroundSync(this)
            pendingPermResults.forEach { it.success(granted) }
            pendingPermResults.clear()
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────

    private fun hasNotifPerm(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns null below Android 8; otherwise the params use a 16:9 ratio, and on 12+ they also
     * carry the auto-enter flag and seamless resizing.
     */
    private fun buildPipParams(autoEnter: Boolean): android.app.PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val builder = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun updateAutoPipParams(eligible: Boolean) {
        // Auto-enter exists only from Android 12, so there is nothing to update on older versions;
        // failures are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            val params = buildPipParams(eligible) ?: return
            setPictureInPictureParams(params)
        } catch (_: Throwable) {}
    }

    private fun triggerPipMode(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Passing the current eligibility keeps a manual entry from changing the auto-enter
            // setting; the result is the system's answer, or false on error.
            val params = buildPipParams(isPipEligible) ?: return false
            enterPictureInPictureMode(params)
        } catch (_: Throwable) { false }
    }

    /**
     * The target alias is enabled before the others are disabled, so some launcher entry stays
     * enabled throughout. For example, "diwali_gold" enables ".LauncherDiwali" and disables the
     * other five, while "unknown" selects ".LauncherDefault".
     */
    private fun switchLauncherAlias(presetKey: String): Boolean {
        val targetSuffix = launcherAliases[presetKey] ?: ".LauncherDefault"
        val pm = applicationContext.packageManager
        val pkg = applicationContext.packageName
        return try {
            val targetComponent = ComponentName(pkg, pkg + targetSuffix)
            val targetState = pm.getComponentEnabledSetting(targetComponent)
            // The default state also differs from ENABLED, so an alias left at its manifest
            // default is written explicitly.
            if (targetState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(
                    targetComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            // Only aliases not already disabled are written, which avoids redundant package
            // manager writes.
            launcherAliases.values.forEach { suffix ->
                if (suffix == targetSuffix) return@forEach
                val c = ComponentName(pkg, pkg + suffix)
                val state = pm.getComponentEnabledSetting(c)
                if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    pm.setComponentEnabledSetting(
                        c,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
            // Any exception, such as an alias that does not exist, returns false and leaves in
            // place whatever changes were already made.
            true
        } catch (_: Throwable) { false }
    }

    private fun ensureNotificationChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so this is cheap to call before every
        // notification.
        if (mgr.getNotificationChannel(NOTIF_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Live TV & Event Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Admin event alerts and live updates for your favourite channels"
            enableVibration(true)
        }
        mgr.createNotificationChannel(channel)
    }

    private fun scheduleBackgroundSync(ctx: Context) {
        try {
            val scheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val component = ComponentName(ctx, NotificationSyncJobService::class.java)
            // The job repeats every 30 × 60 × 1000 = 1,800,000 ms (30 minutes) on any network, and
            // is persisted across reboots; scheduling errors are ignored.
            val job = JobInfo.Builder(SYNC_JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60 * 1000L)
                .setPersisted(true)
                .build()
            scheduler.schedule(job)
        } catch (_: Throwable) {}
    }

    private fun showSimpleNotification(ctx: Context, title: String, body: String, route: String) {
        ensureNotificationChannel(ctx)
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a running instance receives the intent in
            // onNewIntent, so a tapped route reaches Dart through onNotificationDeepLink.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_DEEP_LINK, route)
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // A clock-based request code gives each notification its own PendingIntent; with
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the route of an earlier notification.
        // At 5,123,456 ms the code is 23,456.
        val pi = PendingIntent.getActivity(ctx, (System.currentTimeMillis() % 100000).toInt(), openIntent, piFlags)

        val notif = NotificationCompat.Builder(ctx, NOTIF_CHANNEL_ID)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A clock-based id keeps new notifications from replacing earlier ones; at 5,123,456 ms
        // the id is 623,456.
        mgr.notify((System.currentTimeMillis() % 900000).toInt(), notif)
    }
}
