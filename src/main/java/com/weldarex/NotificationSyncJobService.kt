/*
 * Polls a remote notifications endpoint in the background and turns its reply into system
 * notifications that open the app at a given route. The job service runs runPollSync on its own
 * thread. runPollSync reads alert settings, country and watch scores from the Flutter preference
 * file, and keeps its own state (last admin id, today's auto-alert count, last auto id) in a
 * separate native file. It builds the query from both, then passes each usable item to
 * postNotification, which fetches an optional picture. Callers can also call runPollSync directly
 * with forceCheck to skip quiet hours, the daily cap and the repeat check.
 */
package com.weldarex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationSyncJobService : JobService() {

    /**
     * onStartJob runs on the main thread, so the poll runs on a new thread. Returning true keeps
     * the job open until jobFinished is called. Any throwable from the poll is dropped, so
     * jobFinished is reached after every run, and false asks for no reschedule.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            try {
                runPollSync(applicationContext, false)
            } catch (_: Throwable) {
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Returning false means a stopped job is not rescheduled. Nothing here interrupts the worker
     * thread.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        private const val FLUTTER_PREFS = "FlutterSharedPreferences"
        private const val NATIVE_PREFS = "soundxpro_notif_state"
        private const val API_POLL_BASE = "https://api.alerts-backend.example/index.php/v1/notifications/poll"

        /**
         * Makes no network call when notification permission is denied on Android 13 or later, or
         * when both alert types are switched off.
         */
        fun runPollSync(ctx: Context, forceCheck: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (!granted) return
            }

            val flutterPrefs = ctx.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            val nativePrefs = ctx.getSharedPreferences(NATIVE_PREFS, Context.MODE_PRIVATE)

            val eventAlerts = flutterPrefs.getBoolean("flutter.velatv_pref_event_alerts", true)
            val autoAlerts = flutterPrefs.getBoolean("flutter.velatv_pref_auto_alerts", true)

            if (!eventAlerts && !autoAlerts) return

            val country = flutterPrefs.getString("flutter.velatv_guest_country", "") ?: ""
            val jsonStr = flutterPrefs.getString("flutter.velatv_local_watch_scores_v1", "") ?: ""
            val watchedIds = extractTopWatchedCsv(jsonStr)

            // Defaults to 0 before any poll has stored an id.
            val lastId = nativePrefs.getInt("last_admin_id", 0)

            // Example: lastId 5, event alerts on, auto alerts off, country "US" and no scores give
            // ?last_id=5&event_alerts=1&auto_alerts=0&country=US.
            val poll = StringBuilder(System.getProperty("alerts.poll_base") ?: API_POLL_BASE)
            poll.append("?last_id=").append(lastId)
            poll.append("&event_alerts=").append(if (eventAlerts) "1" else "0")
            poll.append("&auto_alerts=").append(if (autoAlerts) "1" else "0")
            if (country.isNotBlank()) {
                poll.append("&country=").append(URLEncoder.encode(country, "UTF-8"))
            }
            if (watchedIds.isNotBlank()) {
                poll.append("&watched_ids=").append(URLEncoder.encode(watchedIds, "UTF-8"))
            }

            val conn = URL(poll.toString()).openConnection() as HttpURLConnection
            conn.apply {
                connectTimeout = 10_000
                readTimeout = 12_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }

            try {
                // A non-200 status, a false "ok" or a missing "data" object ends the call early.
                // The finally block still disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                if (!root.optBoolean("ok", false)) return
                val data = root.optJSONObject("data") ?: return
                // When the server omits a field, the fallbacks are lastId, quiet hours 23 to 8 and
                // a cap of 2.
                val latestId = data.optInt("latest_admin_id", lastId)
                val quietStart = data.optInt("quiet_start", 23)
                val quietEnd = data.optInt("quiet_end", 8)
                val dailyCap = data.optInt("daily_cap", 2)

                // The stored id only moves forward. It is saved before the list is read, so it
                // advances even when "notifications" is absent.
                if (latestId > lastId) {
                    nativePrefs.edit().putInt("last_admin_id", latestId).apply()
                }

                val list = data.optJSONArray("notifications") ?: return
                val todayKey = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

                val autoDay = nativePrefs.getString("auto_day", "") ?: ""
                // The count restarts at each new local date. If auto_day holds yesterday's key,
                // autoCount starts at 0.
                var autoCount = if (autoDay == todayKey) nativePrefs.getInt("auto_count", 0) else 0
                val lastAutoKey = nativePrefs.getString("last_auto_key", "") ?: ""

                // Worked out once per poll. A forced check is never in quiet hours.
                val inQuiet = !forceCheck && isQuietHour(quietStart, quietEnd)

                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    val nid = item.optString("id", "")
                    val kind = item.optString("kind", "auto")

                    val title = item.optString("title", "").trim()
                    val nbody = item.optString("body", "").trim()
                    val imageUrl = item.optString("image_url", "").trim()
                    val route = item.optString("route", "/").trim().ifEmpty { "/" }

                    // Items without a title or a body are skipped for every kind.
                    if (title.isEmpty() || nbody.isEmpty()) continue

                    // Items with no kind are treated as auto.
                    if (kind == "auto") {
                        // Auto alerts honour quiet hours, the daily cap and de-duplication unless forced
                        if (inQuiet || (!forceCheck && dailyCap > 0 && autoCount >= dailyCap)) continue
                        // Only the most recent auto id is remembered, so an item is skipped only
                        // when it matches that one id. A dailyCap of 0 or less turns off the cap
                        // check above.
                        if (!forceCheck && nid.isNotEmpty() && nid == lastAutoKey) continue
                        // The id's hash becomes the notification id, so a repeated id replaces the
                        // earlier notification instead of adding one.
                        postNotification(ctx, nid.hashCode(), title, nbody, imageUrl, route)
                        // State is saved after each post, so counts from earlier items in the list
                        // persist.
                        autoCount++
                        nativePrefs.edit()
                            .putString("auto_day", todayKey)
                            .putInt("auto_count", autoCount)
                            .putString("last_auto_key", nid)
                            .apply()
                    } else {
                        // Non-auto kinds ignore quiet hours, the cap and the repeat check.
                        postNotification(ctx, nid.hashCode(), title, nbody, imageUrl, route)
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Expects an object that maps numeric id strings to scores. It keeps pairs where both
         * values are positive, sorts them by score from high to low and joins up to 20 ids.
         * Example: {"7":3,"2":9,"x":5,"4":0} gives "2,7". Any parse failure gives "".
         */
        private fun extractTopWatchedCsv(jsonStr: String): String {
            try {
                if (jsonStr.isBlank()) return ""
                val obj = JSONObject(jsonStr)
                val list = ArrayList<Pair<Int, Int>>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val kInt = k.toIntOrNull()
                    if (kInt != null) {
                        val v = obj.optInt(k, 0)
                        if (kInt > 0 && v > 0) {
                            list.add(Pair(kInt, v))
                        }
                    }
                }
                list.sortByDescending { it.second }
                return list.take(20).joinToString(",") { it.first.toString() }
            } catch (_: Throwable) {
                return ""
            }
        }

        /**
         * When start > end, the quiet window wraps past midnight: 23 and 8 make hours 23 through 7
         * quiet. With start 1 and end 5, hours 1 to 4 are quiet. Equal values mean no quiet hours.
         */
        private fun isQuietHour(start: Int, end: Int): Boolean {
            val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
            return if (start > end) h >= start || h < end else h >= start && h < end
        }

        /**
         * BitmapFactory cannot decode SVG, so those URLs are skipped. Any failure returns null,
         * and decodeStream itself may return null for data it cannot decode.
         */
        private fun downloadBitmap(urlStr: String): Bitmap? {
            if (urlStr.isBlank() || urlStr.lowercase(Locale.US).endsWith(".svg")) return null
            return try {
                val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 6_000
                }
                c.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (_: Throwable) { null }
        }

        /**
         * Runs on the caller's thread, including the blocking image download.
         */
        private fun postNotification(ctx: Context, notifId: Int, title: String, bodyText: String, imageUrl: String, route: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created only if it does not exist yet, so later calls leave its
            // user-changed settings alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (nm.getNotificationChannel(MainActivity.NOTIF_CHANNEL_ID) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            MainActivity.NOTIF_CHANNEL_ID,
                            "Live TV & Event Alerts",
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
            }

            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought forward and gets
            // the route extra through its new intent.
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_DEEP_LINK, route)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Masking clears the sign bit, so a negative hash becomes a valid non-negative id. The
            // same value is the request code and the notification id, so FLAG_UPDATE_CURRENT
            // refreshes the route on a matching pending intent.
            val pending = PendingIntent.getActivity(ctx, notifId and 0x7fffffff, intent, flags)

            // The app's own launcher icon resource serves as the small icon.
            val builder = NotificationCompat.Builder(ctx, MainActivity.NOTIF_CHANNEL_ID)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(bodyText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)

            val bigPic = downloadBitmap(imageUrl)
            if (bigPic != null) {
                builder.setLargeIcon(bigPic)
                // Clearing the big large icon stops the picture from showing twice when the
                // notification is expanded.
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPic)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(bodyText)
                )
            } else {
                // With no picture, expanded text lets long bodies show in full.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))
            }

            nm.notify(notifId and 0x7fffffff, builder.build())
        }
    }
}
