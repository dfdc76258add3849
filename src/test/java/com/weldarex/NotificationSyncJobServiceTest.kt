/*
 * Runs NotificationSyncJobService.runPollSync against an AlertsBackend that serves a temp data
 * file, which serve() rewrites per test and the backend rereads on each request. The sync is
 * pointed at the backend through the alerts.poll_base system property, set before each test and
 * cleared after. Input comes from flutterPrefs, which holds the keys the Dart side writes (guest
 * country, watch scores, alert toggles). The results are the posted notification titles and the
 * counters read back from state (last_admin_id, auto_count, last_auto_key).
 */
package com.weldarex

import alertsbackend.AlertsBackend
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Polls the alerts backend stand-in on loopback through the real job service and runPollSync. */
@RunWith(RobolectricTestRunner::class)
class NotificationSyncJobServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A fresh temp directory per test instance; the backend serves images/ from beside this file.
     */
    private val data = File(Files.createTempDirectory("alerts").toFile(), "alerts.json")
    /**
     * The backend starts listening on a free loopback port as it is built, and tearDown closes it.
     */
    private val backend = AlertsBackend(data)
    private val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val state = app.getSharedPreferences("soundxpro_notif_state", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        System.setProperty("alerts.poll_base", backend.pollBase)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        backend.close()
        System.clearProperty("alerts.poll_base")
    }

    /**
     * quiet_start is always 0, so quietEnd = 24 makes the whole day quiet; daily_cap and the item
     * JSON are written as given.
     */
    private fun serve(cap: Int, vararg items: String, quietEnd: Int = 0) =
        data.writeText("""{"quiet_start":0,"quiet_end":$quietEnd,"daily_cap":$cap,"notifications":[${items.joinToString(",")}]}""")

    /**
     * extra is pasted raw inside the object, so it must begin with a comma.
     */
    private fun item(id: String, kind: String, extra: String = "") =
        """{"id":"$id","kind":"$kind","title":"T $id","body":"B $id"$extra}"""

    /**
     * Sorted so the order of posting does not matter; the "T " prefix that item() adds is
     * stripped.
     */
    private fun posted(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE)!!.removePrefix("T ") }.sorted()

    private fun poll(force: Boolean = false) = NotificationSyncJobService.runPollSync(app, force)

    @Test
    fun scheduledJobPostsServedNotificationsAndSavesLastAdminId() {
        File("stubs/alertsbackend/alerts.json").copyTo(data, overwrite = true)
        // The sample images are copied beside the temp file so that image_url paths without a
        // scheme resolve on this backend.
        File("stubs/alertsbackend/images").copyRecursively(File(data.parentFile, "images"), overwrite = true)
        val host = AppHost()
        host.start()
        host.call("scheduleNotificationSync")
        assertTrue(host.runSyncJob())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        assertEquals(listOf("Cup final tonight", "New channel"), posted())
        assertEquals(102, state.getInt("last_admin_id", 0))
        // Sorting by title puts "Cup final tonight" before "New channel", so the picture
        // notification comes first.
        val (picture, text) = nm.allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(Notification.BigPictureStyle::class.java.name, picture.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(Notification.BigTextStyle::class.java.name, text.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("/event/101", shadowOf(picture.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_DEEP_LINK))
    }

    @Test
    fun pollNotificationsNowPostsWithForceCheck() {
        serve(1, item("a1", "auto"), quietEnd = 24)
        // With quiet hours from 0 to 24, a cap of 1 and last_auto_key already a1, the item would
        // be held; pollNotificationsNow still posts it.
        state.edit().putString("last_auto_key", "a1").putString("auto_day", "x").apply()
        val host = AppHost()
        host.start()
        assertEquals(listOf(true), host.call("pollNotificationsNow"))
        assertEquals(listOf("a1"), posted())
    }

    @Test
    fun queryCarriesCountryAndTopWatchedIds() {
        serve(0, item("in", "auto", ""","country":"IN""""), item("us", "auto", ""","country":"US""""),
            item("c25", "auto", ""","channel_id":"25""""), item("c5", "auto", ""","channel_id":"5""""),
            item("c4", "auto", ""","channel_id":"4""""),
            item("cx", "auto", ""","channel_id":"x""""))
        // The scores read {"x":50,"4":0,"5":5,…,"25":25}. Only c25 is posted among the channel
        // items, which shows that watched_ids held 25 but not 5, 4 or x. The us item is dropped by
        // country, while in matches IN.
        flutterPrefs.edit().putString("flutter.velatv_guest_country", "IN")
            .putString("flutter.velatv_local_watch_scores_v1", (5..25).joinToString(",", "{\"x\":50,\"4\":0,", "}") { "\"$it\":$it" }).apply()
        poll()
        // Only the 20 best-scored ids go out: 25 does, 5 (the 21st) does not.
        assertEquals(listOf("c25", "in"), posted())
    }

    @Test
    fun noRequestWithoutPermissionOrWithBothAlertsOff() {
        serve(0, item("5", "admin"))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Nothing is posted while the permission is denied.
        poll()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        flutterPrefs.edit().putBoolean("flutter.velatv_pref_event_alerts", false)
            .putBoolean("flutter.velatv_pref_auto_alerts", false).apply()
        poll()
        assertEquals(emptyList<String>(), posted())
        assertEquals(0, state.getInt("last_admin_id", 0))
    }

    @Test
    fun failedRepliesChangeNothing() {
        serve(0, item("5", "admin"))
        // The /missing path gets a 404, and "not json" makes the backend answer ok false.
        System.setProperty("alerts.poll_base", backend.base + "/missing")
        poll()
        System.setProperty("alerts.poll_base", backend.pollBase)
        data.writeText("not json")
        poll()
        assertEquals(emptyList<String>(), posted())
        assertEquals(0, state.getInt("last_admin_id", 0))
    }

    @Test
    fun dailyCapQuietHoursAndRepeatCheckHoldAutoItemsOnly() {
        serve(1, item("a1", "auto"), item("a2", "auto"), item("7", "admin"))
        poll()
        // With a cap of 1, only a1 of the two auto items is posted; the admin item 7 passes and is
        // not counted in auto_count.
        assertEquals(listOf("7", "a1"), posted())
        assertEquals(1, state.getInt("auto_count", 0))
        serve(1, item("a3", "auto"), item("8", "event"), quietEnd = 24)
        // Quiet all day holds back the auto item a3, while the event item 8 still posts.
        poll()
        assertEquals(listOf("7", "8", "a1"), posted())
        poll(force = true)
        assertEquals(listOf("7", "8", "a1", "a3"), posted())
        serve(0, item("a3", "auto"), item("a4", "auto"))
        // a3 repeats the last auto item posted and is skipped; a4 posts, bringing auto_count to 3
        // (a1, a3, a4).
        poll()
        assertEquals(listOf("7", "8", "a1", "a3", "a4"), posted())
        assertEquals("a4", state.getString("last_auto_key", ""))
        assertEquals(3, state.getInt("auto_count", 0))
    }

    @Test
    fun itemsWithoutTitleOrBodyAreSkipped() {
        serve(0, """{"id":"1","kind":"admin","title":" ","body":"B"}""", """{"id":"2","kind":"admin","title":"T"}""",
            item("3", "admin"))
        poll()
        assertEquals(listOf("3"), posted())
        // last_admin_id still reaches 3: the backend's latest_admin_id counts every non-auto id
        // served, including the skipped items 1 and 2.
        assertEquals(3, state.getInt("last_admin_id", 0))
    }
}
