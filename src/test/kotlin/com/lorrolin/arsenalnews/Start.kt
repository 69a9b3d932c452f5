/*
 * Launches the home screen and prints its heading, then each loaded item's title and age label.
 * Every row is bound through AppTest.row, so printing the last one also starts the next page
 * request.
 */
package com.lorrolin.arsenalnews

import android.view.View
import android.widget.TextView
import org.junit.Test

/** The start, not a test of the suite: launches the app and prints what its first screen shows. */
class Start : AppTest() {
    @Test
    fun start() {
        val home = launch()
        println(home.findViewById<TextView>(R.id.lTieuDe).text)
        for (position in 0 until home.dsTin!!.size) {
            val row = row(home, position)
            println("  " + row.text(R.id.lTitle) + "  (" + row.text(R.id.lThoiGian) + ")")
        }
        // Binding the last row asked for the next page: let it answer before the stub stops.
        waitFor { progress(home) == View.GONE }
    }
}
