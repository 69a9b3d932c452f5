/*
 * Gives the Robolectric tests one harness: before each test it resets KtDanhGia's static flag and
 * starts StubServer, and after it stops the server. Tests change the served data with serve, start
 * the home screen with launch or relaunch, and then run the main looper through waitFor or click,
 * because answers to background requests reach the screen only as main-looper tasks.
 */
package com.lorrolin.arsenalnews

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/** Starts the app as Android does, against the stub news server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<out Activity>
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        newProcess()
        StubServer.start()
    }

    /** KtDanhGia's once-per-process prompt flag outlives a test in Robolectric's sandbox. */
    fun newProcess() = KtDanhGia::class.java.getDeclaredField("hoi").apply { isAccessible = true }.setBoolean(null, false)

    @After
    fun stopStub() = StubServer.stop()

    /** Serves stubs/news.json as changed by change. */
    fun serve(change: (JSONObject) -> Unit) {
        // Each call rereads the base file, so changes from an earlier serve don't add up; the copy
        // goes to a temp file because StubServer.start reads a file, and start stops the running
        // servers first.
        val data = JSONObject(File("stubs/news.json").readText())
        change(data)
        val file = File.createTempFile("news", ".json")
        file.deleteOnExit()
        file.writeText(data.toString())
        StubServer.start(file)
    }

    /** Launches the manifest's launcher activity and waits for the feed's first answer. */
    fun launch(): MhHome {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives create, start and resume, so the first feed request is already sent;
        // waitFor then runs the looper until its answer hides the progress bar.
        controller = Robolectric.buildActivity(home, intent).setup()
        val activity = controller.get() as MhHome
        waitFor { progress(activity) == View.GONE }
        return activity
    }

    /** The feed's progress bar: GONE once its request has answered. */
    fun progress(home: MhHome) = home.findViewById<ProgressBar>(R.id.pDangTai).visibility

    /** A launch as in a new process. */
    fun relaunch(): MhHome {
        newProcess()
        return launch()
    }

    /** Runs the main looper until done, for at most about ten seconds. */
    fun waitFor(done: () -> Boolean) {
        // 1000 rounds with a 10 ms sleep give the bound; idle runs every task queued on the main
        // looper, such as AsyncTask results, before done is checked.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun row(home: MhHome, position: Int): View {
        val list = home.findViewById<ListView>(R.id.lvTin)
        // getView with no convertView binds a fresh row on every call, and binding runs the
        // adapter's own logic, which JobsTest shows can ask for the next page.
        return list.adapter.getView(position, null, list)
    }

    /** The Ids stored under key, in their stored order. */
    fun stored(key: String) = AppData.jaToAl(AppData.layDl(app, key)).map { it.getLong("Id") }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
