/*
 * Tests the rules that the features rest on, including the edges: order and size limit of AppData,
 * how ages are labelled, the rating count, failing or cancelled requests, and the update dialogs.
 * Where the order of answers matters, the archive test holds AsyncTask work in a list and runs it
 * by hand, so the test decides which request answers first.
 */
package com.lorrolin.arsenalnews

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    @Test
    fun `the store keeps Ids highest first, each once, and at most 150`() {
        fun add(key: String, id: Long, text: String = "") = AppData.themDl(app, key, JSONObject().put("Id", id).put("TieuDe", text))
        listOf(7L, 9L, 3L, 5L).forEach { add("A", it) }
        // Adding Id 7 again with another title keeps the first record: the list stays 9, 7, 5, 3
        // and the record at index 1 keeps its empty title.
        add("A", 7, "again")
        assertEquals(listOf(9L, 7L, 5L, 3L), stored("A"))
        assertEquals("", AppData.layDl(app, "A").getJSONObject(1).getString("TieuDe"))
        (1L..150L).forEach { add("B", it * 2) }
        // The 150 even Ids from 2 to 300 fill the store; Id 1 is lower than all of them, so it is
        // left out and the list is unchanged.
        add("B", 1)
        assertEquals((300L downTo 2L step 2).toList(), stored("B"))
        // 151 falls between 152 and 150, so it is kept and the lowest, 2, drops off to keep 150
        // records.
        add("B", 151)
        assertEquals((300L downTo 152L step 2) + 151L + (150L downTo 4L step 2), stored("B"))
    }

    @Test
    fun `ages are counted from the server clock`() {
        val ages = listOf(0L, 60, 300, 3600, 3 * 3600, 25 * 3600, 50 * 3600)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        serve { data ->
            val items = data.getJSONArray("Items")
            // Every date is moved a further 20 seconds back, so ages land just past each boundary:
            // 20 seconds reads "Just now", 80 seconds "1 minute ago", and 25 hours and 20 seconds
            // "1 day ago".
            ages.forEachIndexed { i, age -> items.getJSONObject(i).put("DateCreate", format.format(Date(Date().time - age * 1000 - 20000))) }
            // The eighth item's date can't be parsed, and its label is expected to be empty.
            items.getJSONObject(ages.size).put("DateCreate", "yesterday")
        }
        val home = launch()
        assertEquals(
            listOf("Just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "1 day ago", "2 days ago", ""),
            (0..ages.size).map { row(home, it).text(R.id.lThoiGian) })
    }

    @Test
    fun `the rating prompt needs ten opens, and No asks again in a later process`() {
        repeat(8) { KtDanhGia.moUngDung(app) }
        // Eight recorded opens plus this launch make nine, one short of the prompt.
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        KtDanhGia.moUngDung(app)
        // One more open and a relaunch pass ten, so the prompt shows; after No, the next process
        // prompts again with a new dialog.
        relaunch()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        click(first, AlertDialog.BUTTON_NEGATIVE)
        relaunch()
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        // The 24 direct calls alone are more than 20, so the stored count is expected to stop at
        // 20 under a key that includes the version name.
        repeat(15) { KtDanhGia.moUngDung(app) }
        val prefs = app.getSharedPreferences("MySharedPreference", 0)
        assertEquals(20, prefs.getInt("KhoaLuuSoLan" + Utilities.layTenPhienBan(app), 0))
    }

    @Test
    fun `the download button turns into cancel while archiving, and cancel stops the queue`() {
        val home = launch()
        val more = home.findViewById<Button>(R.id.bMore)
        // createdFromResId tells which drawable the button shows: i_tai while idle, i_huy while
        // archiving.
        assertEquals(R.drawable.i_tai, shadowOf(more.background).createdFromResId)
        // Background work waits here, so the test decides when each request answers.
        val held = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        fun answer(index: Int) = held.removeAt(index).run().also { shadowOf(Looper.getMainLooper()).idle() }
        archiveTop30(home)
        // After two held tasks have run, the toast counts 1 of 10: ten items are listed and none
        // was archived before.
        repeat(2) { answer(0) }
        assertEquals("Archiving (1/10)", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.i_huy, shadowOf(more.background).createdFromResId)
        more.performClick()
        assertEquals(R.drawable.i_tai, shadowOf(more.background).createdFromResId)
        // A new queue starts before the cancelled queue's request for 123 answers.
        archiveTop30(home)
        // Index 0 still holds the cancelled queue's task, so index 1 answers the new queue first;
        // the stale answer runs later in the drain and must not change the result.
        answer(1)
        while (held.isNotEmpty()) answer(0)
        assertEquals("Archive complete", ShadowToast.getTextOfLatestToast())
        val archived = AppData.jaToAl(AppData.layDl(app, AppData.KhoaTaiTin))
        assertEquals((124L downTo 115L).toList(), archived.map { it.getLong("Id") })
        // Each record's Html must name its own Id, followed by a space so a prefix can't match,
        // showing no answer was saved under another article.
        archived.forEach { assertTrue(it.getString("Html").contains("Story ${it.getLong("Id")} ")) }
    }

    @Test
    fun `the archive queue moves on past an article it could not fetch`() {
        // The second item gets an empty Html, and the archive is expected to skip 123 alone and
        // still report completion.
        serve { it.getJSONArray("Items").getJSONObject(1).put("Html", "") }
        val home = launch()
        archiveTop30(home)
        waitFor { ShadowToast.getTextOfLatestToast() == "Archive complete" }
        assertEquals(listOf(124L) + (122L downTo 115L), stored(AppData.KhoaTaiTin))
    }

    /** The download button, then Top 30 in its popup. */
    private fun archiveTop30(home: MhHome) {
        home.findViewById<Button>(R.id.bMore).performClick()
        home.findViewById<LinearLayout>(R.id.vCont).getChildAt(0).performClick()
    }

    @Test
    fun `no answer from the feed leaves an empty list and no notice`() {
        // With no server the feed request fails; launch still returns because the progress bar is
        // hidden, and the list is expected empty with no dialog.
        StubServer.stop()
        val home = launch()
        assertEquals(View.GONE, progress(home))
        assertEquals(0, home.dsTin!!.size)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun `an archived article shows its stored page without a request`() {
        // Stopping the server makes any request fail, so the shown page must come from the Html in
        // the Data extra.
        StubServer.stop()
        val item = JSONObject().put("Id", 5).put("TieuDe", "Stored").put("Html", "<p>Stored page</p>")
        val intent = Intent(app, MhWebDoc::class.java).putExtra("Data", item.toString()).putExtra("Type", "News")
        val reader = Robolectric.buildActivity(MhWebDoc::class.java, intent).setup().get()
        assertEquals("<p>Stored page</p>", shadowOf(reader.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun `update notices offer a new app, open it when installed, and show a promotion`() {
        // PackageNew names another app; while it is not installed, the dialog offers its store
        // page.
        serve { it.getJSONArray("Table3").getJSONObject(0).put("PackageNew", "com.example.newapp") }
        var home = launch()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("We developed a new Pitchside Reader app. Please install it!", shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.newapp", shadowOf(home).nextStartedActivity.dataString)

        val launcher = ComponentName("com.example.newapp", "com.example.newapp.Main")
        // Installing a package with a launcher activity in the shadow PackageManager lets the
        // relaunch open that app directly, without a new dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = launcher.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        home = relaunch()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(launcher, shadowOf(home).nextStartedActivity.component)

        // PackageAds holds a package and a message split by !d!: the message is expected in the
        // dialog and the package in the store link.
        serve { it.getJSONArray("Table3").getJSONObject(0).put("PackageAds", "com.example.other!d!Try our other app") }
        home = relaunch()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Try our other app", shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.other", shadowOf(home).nextStartedActivity.dataString)
    }
}
