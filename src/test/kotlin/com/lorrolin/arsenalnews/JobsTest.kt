/*
 * Checks, one test per feature, what a user sees and what the app stores, with the home screen
 * launched against StubServer's data. Tests reach the app only through its views, dialogs, toasts,
 * started intents and AppData, so the helpers at the end open the side menu, pick a row, open the
 * reader or answer a dialog and then run the looper. Robolectric records started activities
 * without running them, so the reader and the category page are built from the recorded intent.
 * store seeds AppData with records whose Html is "stored before", which lets the archive test tell
 * kept records from fetched ones.
 */
package com.lorrolin.arsenalnews

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** One test for each job of the app. */
class JobsTest : AppTest() {
    @Test
    fun `start shows the latest news with their ages`() {
        // The first item's date is set 125 minutes before now, in the same pattern as the feed's
        // clock value, and is expected to read "2 hours ago".
        val twoHoursAgo = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).format(Date(Date().time - 125 * 60000L))
        serve { it.getJSONArray("Items").getJSONObject(0).put("DateCreate", twoHoursAgo) }
        val home = launch()
        assertEquals("Latest News", home.findViewById<TextView>(R.id.lTieuDe).text)
        // A page holds ten items, so the first page is 124 down to 115.
        assertEquals((124L downTo 115L).toList(), ids(home))
        assertEquals("Riverside FC win the derby 2–1 in stoppage time", row(home, 0).text(R.id.lTitle))
        assertEquals("2 hours ago", row(home, 0).text(R.id.lThoiGian))
    }

    @Test
    fun `binding the last row appends the next page once`() {
        val home = launch()
        // Binding row 9, the last of the first page, asks for the items older than 115, so the
        // list grows to 20 rows.
        row(home, 9)
        waitFor { progress(home) == View.GONE }
        assertEquals((124L downTo 105L).toList(), ids(home))
        row(home, 19)
        waitFor { progress(home) == View.GONE }
        row(home, 23)
        waitFor { progress(home) == View.GONE }
        // The third page brings only 104 to 101, so the list ends at 24 rows; once the feed has
        // run out, binding row 23 again is expected to start no request and leave the progress bar
        // hidden.
        row(home, 23)
        assertEquals(View.GONE, progress(home))
        assertEquals((124L downTo 101L).toList(), ids(home))
    }

    @Test
    fun `tapping a row opens the reader with the article`() {
        val reader = openReader(launch())
        assertEquals("Read News", reader.findViewById<TextView>(R.id.tvTieuDe).text)
        val webView = shadowOf(reader.findViewById<WebView>(R.id.webView))
        // The article comes from a separate ReadApi request, so the test waits until the WebView
        // has been given data.
        waitFor { webView.lastLoadDataWithBaseURL != null }
        assertTrue(webView.lastLoadDataWithBaseURL.data.contains("Story 124 of the stub news server."))
        assertTrue(webView.lastLoadDataWithBaseURL.baseUrl.startsWith("https://reader.example/"))
        assertTrue(StubServer.requests.any { it.startsWith("https://reader.example/ReadApi.aspx?") })
        reader.findViewById<Button>(R.id.bTroVe).performClick()
        assertTrue(reader.isFinishing)
    }

    @Test
    fun `the favourite button adds and removes the article`() {
        val favourite = openReader(launch()).findViewById<Button>(R.id.bFavo)
        // Each click toggles the selected state and the KhoaYeuThich list together, adding Id 124
        // and then removing it.
        favourite.performClick()
        assertTrue(favourite.isSelected)
        assertEquals(listOf(124L), stored(AppData.KhoaYeuThich))
        favourite.performClick()
        assertFalse(favourite.isSelected)
        assertEquals(listOf<Long>(), stored(AppData.KhoaYeuThich))
    }

    @Test
    fun `the share button shares the store link`() {
        val reader = openReader(launch())
        reader.findViewById<Button>(R.id.bChiaSe).performClick()
        // Robolectric records the started intent instead of running it, so the chooser is read
        // back from the shadow.
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolin.arsenalnews", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `the side menu lists sections, stored lists, categories and languages`() {
        val home = launch()
        val sections = listOf("Latest News", "Hot News", "Videos", "Transfer News")
        val server = listOf("Club TV", "Fixtures", "English", "Tiếng Việt", "Deutsch")
        assertEquals(sections + server, menu(home))
        // Tapping vMenu itself hides the menu as INVISIBLE rather than GONE.
        home.findViewById<RelativeLayout>(R.id.vMenu).performClick()
        assertEquals(View.INVISIBLE, home.findViewById<RelativeLayout>(R.id.vMenu).visibility)
        store(AppData.KhoaYeuThich, 124)
        // Favorite is absent while KhoaYeuThich is empty; after one Id is stored, reopening the
        // menu shows it between the sections and the server's categories and languages.
        assertEquals(sections + "Favorite" + server, menu(home))
    }

    @Test
    fun `sections reload the list and change the heading`() {
        val home = launch()
        choose(home, "Hot News")
        assertEquals("Hot News", home.findViewById<TextView>(R.id.lTieuDe).text)
        // Hot News is a filtered list, five items here, and choosing Latest News again brings back
        // the unfiltered first page.
        assertEquals(listOf(124L, 120L, 116L, 110L, 103L), ids(home))
        choose(home, "Latest News")
        assertEquals("Latest News", home.findViewById<TextView>(R.id.lTieuDe).text)
        assertEquals((124L downTo 115L).toList(), ids(home))
    }

    @Test
    fun `the download button archives the list for offline reading`() {
        // Id 123 is already archived with Html "stored before", so only nine of the ten listed
        // items are fetched, as the toast "Archiving (9/9)" and the untouched Html of the record
        // at index 1 show.
        store(AppData.KhoaTaiTin, 123)
        val home = launch()
        home.findViewById<Button>(R.id.bMore).performClick()
        val popup = home.findViewById<LinearLayout>(R.id.vCont)
        assertEquals(listOf("Top 30", "Top 60", "Top 100"), (0 until popup.childCount).map { (popup.getChildAt(it) as TextView).text })
        popup.getChildAt(0).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Archive complete" }
        assertTrue(ShadowToast.showedToast("Archiving (9/9)"))
        assertEquals((124L downTo 115L).toList(), stored(AppData.KhoaTaiTin))
        val archived = AppData.layDl(app, AppData.KhoaTaiTin)
        assertTrue(archived.getJSONObject(0).getString("Html").contains("Story 124 of the stub news server."))
        assertEquals("stored before", archived.getJSONObject(1).getString("Html"))
    }

    @Test
    fun `archived news can be deleted one by one or all at once`() {
        store(AppData.KhoaTaiTin, 124, 123)
        val home = launch()
        choose(home, "Archived")
        assertEquals("Archived", home.findViewById<TextView>(R.id.lTieuDe).text)
        val delete = row(home, 0).findViewById<Button>(R.id.bXoa)
        // In the Archived list each row has a visible delete button, and one click removes the Id
        // from both AppData and the shown list with no looper run in between.
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        assertEquals(listOf(123L), stored(AppData.KhoaTaiTin))
        assertEquals(listOf(123L), ids(home))
        // While the list is shown, bMore asks to clear it; once the archive is empty the button is
        // hidden.
        clearAll(home, "Remove all archived news?")
        assertEquals(listOf<Long>(), stored(AppData.KhoaTaiTin))
        assertEquals(listOf<Long>(), ids(home))
        assertEquals(View.GONE, home.findViewById<Button>(R.id.bMore).visibility)
    }

    @Test
    fun `the favourite list reloads on resume and can be cleared`() {
        store(AppData.KhoaYeuThich, 124)
        val home = launch()
        choose(home, "Favorite")
        assertEquals(listOf(124L), ids(home))
        // A record stored behind the screen's back shows only after pause and resume reload the
        // Favorite list, newest Id first.
        store(AppData.KhoaYeuThich, 120)
        controller.pause().resume()
        assertEquals(listOf(124L, 120L), ids(home))
        clearAll(home, "Remove all favorite news?")
        assertEquals(listOf<Long>(), stored(AppData.KhoaYeuThich))
        assertEquals(listOf<Long>(), ids(home))
    }

    @Test
    fun `a server category opens its page`() {
        val home = launch()
        // Club TV has id 7 in the served categories, so its page loads datacate.aspx with that id,
        // and that screen hides the share and favourite buttons.
        choose(home, "Club TV")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MhWebNgang::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(MhWebNgang::class.java, intent).setup().get()
        assertEquals("https://feed.example/datacate.aspx?apptintuc=1&id=7", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Club TV", page.findViewById<TextView>(R.id.tvTieuDe).text)
        assertEquals(View.GONE, page.findViewById<Button>(R.id.bChiaSe).visibility)
        assertEquals(View.GONE, page.findViewById<Button>(R.id.bFavo).visibility)
        choose(home, "Fixtures")
        // Fixtures opens MhWebDoc instead, so a category can lead to either screen.
        assertEquals(MhWebDoc::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun `a language reloads the feed in it and keeps the section`() {
        val home = launch()
        choose(home, "Videos")
        // Changing the language reloads the feed but keeps the chosen section, so Videos in
        // English lists 122 down to 106.
        choose(home, "English")
        assertEquals("Videos", home.findViewById<TextView>(R.id.lTieuDe).text)
        assertEquals(listOf(122L, 119L, 114L, 108L, 106L), ids(home))
        choose(home, "Latest News")
        choose(home, "Tiếng Việt")
        // Tiếng Việt has its own items, 203 to 201, and the chosen language id reads back as vi.
        assertEquals(listOf(203L, 202L, 201L), ids(home))
        assertEquals("vi", home.layIdNgonNgu())
        // Without Categories the feed sends no Table2, yet the languages still come from Table4,
        // so English can still be chosen.
        serve { it.remove("Categories") }
        val noCategories = launch()
        choose(noCategories, "English")
        assertEquals("en", noCategories.layIdNgonNgu())
    }

    @Test
    fun `a newer version code asks to update from the store`() {
        // CodeVersion 2 in Table3 is expected to count as newer than the installed build, so the
        // update dialog shows on launch and its Yes opens the market URI.
        serve { it.getJSONArray("Table3").getJSONObject(0).put("CodeVersion", 2) }
        val home = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.ask_update), shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.lorrolin.arsenalnews", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun `after ten opens the first feed load asks for a rating`() {
        // Nine recorded opens plus the launch's own make ten, so the first feed load shows the
        // prompt; after Neutral, a relaunch still finds the same latest dialog, meaning no new
        // prompt.
        repeat(9) { KtDanhGia.moUngDung(app) }
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to rate this app?", shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_NEUTRAL)
        relaunch()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun `a feed with no news shows the no data notice`() {
        val home = launch()
        // The Deutsch feed has no items, so its answer brings the no-data notice.
        choose(home, "Deutsch")
        assertEquals(home.getString(R.string.no_data_lang), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * dsTin is MhHome's current news list; the !! fails the test when it is null.
     */
    private fun ids(home: MhHome) = home.dsTin!!.map { it.getLong("Id") }

    /**
     * Each record has an Id, a title, a date and the marker Html "stored before"; it goes through
     * AppData.themDl, so it keeps the store's ordering.
     */
    private fun store(key: String, vararg ids: Long) = ids.forEach {
        AppData.themDl(app, key, JSONObject().put("Id", it).put("TieuDe", "News $it").put("DateCreate", "2026-12-01T10:00:00").put("Html", "stored before"))
    }

    private fun menu(home: MhHome): List<String> {
        // Clicking bMenu opens the side menu, whose rows are read as text in order.
        home.findViewById<Button>(R.id.bMenu).performClick()
        val menu = home.findViewById<LinearLayout>(R.id.sMenu)
        return (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() }
    }

    /** Picks a side menu row, and waits for the feed when it reloads. */
    private fun choose(home: MhHome, title: String) {
        val menu = home.findViewById<LinearLayout>(R.id.sMenu)
        menu(home)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { (it as TextView).text == title }.performClick()
        // Waiting is harmless when the row only starts another screen, since the progress bar is
        // then already hidden.
        waitFor { progress(home) == View.GONE }
    }

    private fun openReader(home: MhHome): MhWebDoc {
        row(home, 0).performClick()
        // The tap only records an intent, so the reader is built from that intent as Android would
        // start it.
        return Robolectric.buildActivity(MhWebDoc::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun clearAll(home: MhHome, question: String) {
        home.findViewById<Button>(R.id.bMore).performClick()
        // The clear question comes as the latest dialog, and its positive button empties the list.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(question, shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
    }
}
