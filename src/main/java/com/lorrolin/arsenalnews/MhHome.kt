/*
 * Shows a news list that comes either from a feed server or from two local stores, "Archived" and
 * "Favorite", and lets the user save the top stories for offline reading. taiLaiTin fills dsTin
 * according to loaiTin. The server answer also carries side tables, which feed the side menu, the
 * language list, the transfer flag and the update prompt. hienMenu builds the side menu, and
 * daChonMenu turns a tapped title into a new loaiTin, a reload and a new title. Archiving runs as
 * a chain: the bMore menu builds dsDown, XoaTinDeTai filters it, then taiTin fetches one item per
 * callback and advances viTriDangTai until the end or until dsDown is replaced. The bMore icon and
 * action depend on dsDown, viTriDangTai and loaiTin together, so taiBtnMore is re-run after any of
 * them changes.
 */
package com.lorrolin.arsenalnews

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Home screen activity; all list, menu and archive state lives in the fields below and is changed
 * only on the callbacks that HttpUtil and the views deliver.
 */
class MhHome : AppCompatActivity() {

    /**
     * Set from Table5 when its Trans value is above zero; only when true does hienMenu offer the
     * transfer news entry.
     */
    private var coTrans = false
    /**
     * Language entries parsed from Table4, each with "Ten" as the menu title and "id" as the Lang
     * value; stays null until the server sends them.
     */
    private var duLieuNgonNgu: JSONArray? = null
    /**
     * Extra categories from Table2, each read for "Ten", "Id" and "ngang"; null until the server
     * sends them.
     */
    private var duLieuMenuMore: JSONArray? = null
    /**
     * List shown in lvTin. Every reload assigns a new instance, and pending HTTP callbacks compare
     * by identity to detect that they are stale.
     */
    var dsTin: ArrayList<JSONObject>? = null
    /**
     * "" means latest news. "IsTop", "HasVideo" and "IsTrans" are sent to the server as "&name=1".
     * "Archive" and "Favorite" are read from local storage instead.
     */
    var loaiTin: String = ""
    /**
     * Server time in milliseconds, parsed from Table1 on the first answer that can be parsed; 0
     * means not yet known.
     */
    var ngayMayChu: Long = 0
    /**
     * Device clock at the moment ngayMayChu was recorded, so the two form a pair.
     */
    var demGio: Long = 0

    /**
     * Index of the item now being archived; -1 when no archive run is active. Only the range
     * 0..size-1 counts as running.
     */
    var viTriDangTai = -1
    /**
     * Queue of items to archive. Replacing or nulling it cancels the chain, because callbacks
     * check its identity.
     */
    var dsDown: ArrayList<JSONObject>? = null
    /**
     * Kept so each new progress toast can cancel the previous one instead of stacking behind it.
     */
    var tbDown: Toast? = null

    /**
     * Becomes true once Table2 arrives; after that, requests send uid=0 instead of
     * R.string.IdCapNhat.
     */
    private var daDungUid = false

    companion object {
        /**
         * Points at the most recently created MhHome, assigned in onCreate.
         */
        var theHien: MhHome? = null
    }

    /**
     * Handles the item at viTriDangTai and recurses to the next one. Items already in "Archived"
     * are skipped synchronously without a request. Each fetched item is stored with its HTML under
     * "Html", and a toast reports progress: at index 2 of a 30-item queue the text ends in
     * "3/30)". Past the end, the queue is cleared, viTriDangTai goes back to -1 and a completion
     * toast is shown.
     */
    internal fun taiTin() {
        if (dsDown != null && viTriDangTai < dsDown!!.size) {
            // Refreshes bMore so it shows the cancel icon while the run is active.
            taiBtnMore()
            val joTin = dsDown!![viTriDangTai]
            try {
                // An item that is already archived moves the index on with no network call.
                if (AppData.ktDl(baseContext, "Archived", joTin.getLong("Id"))) {
                    viTriDangTai += 1
                    taiTin()
                    return
                } else {
                    val chuoi =
                        "https://feed.example/ReadApi.aspx?key=" + AppData.layMaBaoMat() + "&Id=" + joTin.getLong(
                            "Id"
                        )
                    // Captures the queue instance so the callback can tell whether it still
                    // belongs to the current run.
                    val dsDownHienTai = dsDown
                    val luong = HttpUtil()
                    luong.get(
                        this,
                        chuoi,
                        object : HttpUtil.TraVeHttp {
                            override fun traVe(ketQua: String?) {
                                // A cancel, or a new queue started after it, replaces dsDown. The
                                // answer for the old queue is dropped and its chain ends here.
                                if (dsDown !== dsDownHienTai) return
                                // A null or empty answer stores nothing, but the chain still
                                // advances below.
                                if (ketQua != null && ketQua.length > 0) {
                                    // Same index as the request, because the identity check proved
                                    // that dsDown was not replaced meanwhile.
                                    val joTin = dsDown!![viTriDangTai]
                                    try {
                                        joTin.put("Html", ketQua)
                                        AppData.themDl(baseContext, "Archived", joTin)
                                        if (tbDown != null) {
                                            tbDown!!.cancel()
                                        }
                                        tbDown = Toast.makeText(
                                            this@MhHome,
                                            getString(R.string.archiving_) + (viTriDangTai + 1) + "/" + dsDown!!.size + ")",
                                            Toast.LENGTH_SHORT
                                        )
                                        tbDown!!.show()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                                viTriDangTai += 1
                                taiTin()
                            }

                        })
                }
            } catch (e: JSONException) {
                // An item without a numeric "Id" is skipped, and the chain goes on.
                e.printStackTrace()
                viTriDangTai += 1
                taiTin()
            }
        } else {
            // End of the queue, which is also the path taken when the run ends normally.
            if (dsDown != null) {
                dsDown!!.clear()
                dsDown = null
            }
            viTriDangTai = -1
            if (tbDown != null) {
                tbDown!!.cancel()
            }
            tbDown = Toast.makeText(this, getString(R.string.archive_complete), Toast.LENGTH_SHORT)
            tbDown!!.show()
            // Switches bMore back from the cancel icon.
            taiBtnMore()
        }
    }

    /**
     * Sets the header from loaiTin; a value outside the six cases leaves the old title in place.
     */
    private fun taiTieuDe() {
        taiBtnMore()
        when (loaiTin) {
            "" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.latest_news)
            "IsTrans" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.transfer_news)

            "IsTop" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.hot_news)
            "HasVideo" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.videos)
            "Archive" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.archived)
            "Favorite" -> findViewById<TextView>(R.id.lTieuDe).text = getString(R.string.favorite)
        }
    }

    /**
     * Picks one of four states, checked in order. An active archive run shows the cancel icon,
     * even in the Archive and Favorite views. The Archive and Favorite views show the delete icon,
     * hidden while their store is empty. Any other view shows the download icon.
     */
    internal fun taiBtnMore() {
        if (dsDown != null && dsDown!!.size > 0 && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size) {
            val bMore = findViewById<Button>(R.id.bMore)
            bMore.setBackgroundResource(R.drawable.i_huy)
            bMore.visibility = View.VISIBLE
        } else if (loaiTin == "Archive") {
            val bMore = findViewById<Button>(R.id.bMore)
            bMore.setBackgroundResource(R.drawable.i_xoa)
            bMore.visibility = if (AppData.layDl(baseContext, "Archived").length() == 0) View.GONE else View.VISIBLE
        } else if (loaiTin == "Favorite") {
            val bMore = findViewById<Button>(R.id.bMore)
            bMore.setBackgroundResource(R.drawable.i_xoa)
            bMore.visibility = if (AppData.layDl(baseContext, "Favorite").length() == 0) View.GONE else View.VISIBLE
        } else {
            val bMore = findViewById<Button>(R.id.bMore)
            bMore.setBackgroundResource(R.drawable.i_tai)
            bMore.visibility = View.VISIBLE
        }
    }

    /**
     * Saves the chosen language id under "KeyLangId" through AppData.
     */
    private fun luuIdNgonNgu(ngonNgu: String) {
        AppData.luuJs(baseContext, "KeyLangId", ngonNgu)
    }

    /**
     * Reads the language id that is put into the Lang parameter; an absent key gives "", so Lang
     * is sent empty.
     */
    fun layIdNgonNgu(): String {
        val sharedPreferences = baseContext.getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
        return sharedPreferences.getString("KeyLangId", "")!!
    }

    /**
     * Local views read their store at once and hide the spinner. Other views clear the list, show
     * the spinner and request the feed, and the callback applies the answer only if dsTin is still
     * the list created here.
     */
    internal fun taiLaiTin() {
        if (loaiTin == "Archive") {
            dsTin = AppData.jaToAl(AppData.layDl(baseContext, "Archived"))
            findViewById<ListView>(R.id.lvTin).adapter = CellTin()
            findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
        } else if (loaiTin == "Favorite") {
            dsTin = AppData.jaToAl(AppData.layDl(baseContext, "Favorite"))
            findViewById<ListView>(R.id.lvTin).adapter = CellTin()
            findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.pDangTai).visibility = View.VISIBLE
            // The fresh instance empties the view and also serves as the token that the callback
            // compares against.
            this.dsTin = ArrayList()
            findViewById<ListView>(R.id.lvTin).adapter = CellTin()
            // For example, loaiTin "IsTop" ends the query with "&IsTop=1", and the empty
            // latest-news value adds nothing.
            val chuoi =
                "https://feed.example/?apptintuc=1&key=" + AppData.layMaBaoMat() + "&Id=0&type=newsv4&Lang=" + layIdNgonNgu() + "&uid=" + (if (daDungUid) 0 else getString(
                    R.string.IdCapNhat
                )) + "&CateId=" + getString(R.string.IdTin) + if (loaiTin.length > 0) "&$loaiTin=1" else ""
            val dsTinHienTai = dsTin
            val luong = HttpUtil()
            luong.get(
                this,
                chuoi,
                object : HttpUtil.TraVeHttp {
                    override fun traVe(ketQua: String?) {
                        // The spinner is hidden even for a stale answer, before the identity
                        // check.
                        findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
                        // A later reload, or a switch to a local list, replaced the list during
                        // the request, and this answer must not overwrite it.
                        if (dsTin !== dsTinHienTai) return
                        if (ketQua != null && ketQua.length > 0) {
                            try {
                                val mangDuLieu = JSONObject(ketQua)
                                // "Table" is required; without it JSONException is thrown, and the
                                // list stays empty.
                                dsTin = AppData.jaToAl(mangDuLieu.getJSONArray("Table"))
                                // Server time is taken only once. A value with two fractional
                                // digits matches the first pattern. A value without fractions
                                // fails that pattern and matches the second.
                                if (ngayMayChu == 0L) {
                                    var ngay: Date? = null
                                    try {
                                        ngay = SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss.SS",
                                            Locale.US
                                        ).parse(
                                            mangDuLieu.getJSONArray("Table1").getJSONObject(0).getString("Column1")
                                        )
                                    } catch (e: ParseException) {
                                        try {
                                            ngay = SimpleDateFormat(
                                                "yyyy-MM-dd'T'HH:mm:ss",
                                                Locale.US
                                            ).parse(
                                                mangDuLieu.getJSONArray("Table1").getJSONObject(0).getString("Column1")
                                            )
                                        } catch (e2: ParseException) {
                                            // If both patterns fail, ngayMayChu stays 0, so the
                                            // next successful load tries again; demGio is still
                                            // updated.
                                            ngayMayChu = 0
                                        }
                                    }
                                    if (ngay != null) {
                                        ngayMayChu = ngay.time
                                    }
                                    demGio = System.currentTimeMillis()
                                }
                                // CellTin takes no arguments, so a new adapter is set after dsTin
                                // is replaced.
                                findViewById<ListView>(R.id.lvTin).adapter = CellTin()
                                KtDanhGia.kiemTraDanhGia(this@MhHome)
                                // Receiving Table2 also switches later requests to uid=0.
                                if (mangDuLieu.has("Table2")) {
                                    daDungUid = true
                                    duLieuMenuMore = mangDuLieu.getJSONArray("Table2")
                                }
                                if (mangDuLieu.has("Table3")) {
                                    // Can throw JSONException. That skips Table4, Table5 and the
                                    // empty-list message for this answer.
                                    ktCapNhatApp(mangDuLieu.getJSONArray("Table3"))
                                }
                                if (mangDuLieu.has("Table4")) {
                                    val mangNgonNgu = mangDuLieu.getJSONArray("Table4")
                                    val joNgonNgu = mangNgonNgu.getJSONObject(0)
                                    if (joNgonNgu.has("NgonNgu") && !joNgonNgu.isNull("NgonNgu")) {
                                        // "NgonNgu" holds a JSON array encoded as a string; if it
                                        // cannot be parsed, the language menu is cleared to null.
                                        duLieuNgonNgu = try {
                                            JSONArray(joNgonNgu.getString("NgonNgu"))
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            null
                                        }
                                    }
                                }
                                if (mangDuLieu.has("Table5")) {
                                    coTrans = mangDuLieu.getJSONArray("Table5").getJSONObject(0).getInt("Trans") > 0
                                }
                                // Tells the user when the chosen language or category returned no
                                // stories.
                                if (dsTin == null || dsTin!!.size == 0) {
                                    Utilities.thongBao(
                                        this@MhHome,
                                        getString(R.string.app_name),
                                        getString(R.string.no_data_lang),
                                        null
                                    )
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                }
            )
        }
    }

    /**
     * Handles only the first row, and the checks run in priority order. A non-blank PackageNew
     * either opens that package or prompts to install it, and then returns. A PackageAds value of
     * "package!d!message" prompts only when that package is missing. Otherwise the installed
     * version code is compared with CodeVersion. Missing keys throw to the caller.
     */
    @Throws(JSONException::class)
    private fun ktCapNhatApp(mangCapNhatApp: JSONArray) {
        if (mangCapNhatApp.length() > 0) {
            val joCapNhatApp = mangCapNhatApp.getJSONObject(0)
            val maPhienMoi: Long = joCapNhatApp.getLong("CodeVersion")
            val tenGoi: String = joCapNhatApp.getString("PackageNew")
            val thongBao: String = joCapNhatApp.getString("PackageAds")
            // Package name and optional message are separated by "!d!"
            if (tenGoi.trim().isNotEmpty()) {
                // For "pkg.name!d!Text", pkg.name is the package and Text is the message; without
                // the separator, the default sentence is used.
                val phanTach = tenGoi.split("!d!").toTypedArray()
                val tenGoiMoi = phanTach[0]
                val noiDung = if (phanTach.size > 1) phanTach[1] else "We developed a new " + getString(R.string.app_name) + " app. Please install it!"
                if (!Utilities.daCaiDat(this, tenGoiMoi)) {
                    Utilities.thongBao(
                        this,
                        getString(R.string.app_name),
                        noiDung,
                        DialogInterface.OnClickListener { dialogInterface, i -> Utilities.denChPlay(this, tenGoiMoi) })
                } else {
                    // When the package is already installed, it is opened every time this table
                    // arrives.
                    Utilities.moUngDung(this, tenGoiMoi)
                }
                return
            } else if (thongBao.trim().isNotEmpty()) {
                val phanTach = thongBao.split("!d!").toTypedArray()
                // Only a value with exactly one separator is acted on; any other split falls
                // through to the version check.
                if (phanTach.size == 2) {
                    val noiDung = phanTach[1]
                    val tenGoiMoi = phanTach[0]
                    if (!Utilities.daCaiDat(this, tenGoiMoi)) {
                        Utilities.yeuCauXacNhan(
                            this,
                            getString(R.string.app_name),
                            noiDung,
                            DialogInterface.OnClickListener { dialogInterface, i -> Utilities.denChPlay(this, tenGoiMoi) })
                        return
                    }
                }
            }
            try {
                val info: PackageInfo = packageManager.getPackageInfo(
                    packageName, 0
                )
                // longVersionCode on API 28 and up; before that, the int versionCode.
                val phienBanHienTai: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode
                } else {
                    info.versionCode.toLong()
                }
                // For example, an installed code of 41 against a CodeVersion of 42 asks the user
                // to update; equal or higher codes do nothing.
                if (phienBanHienTai < maPhienMoi) {
                    Utilities.yeuCauXacNhan(
                        this,
                        getString(R.string.app_name),
                        getString(R.string.ask_update),
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            Utilities.denChPlay(
                                this,
                                packageName
                            )
                        })
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Re-reads the Favorite store each time the activity resumes, so the list matches the store's
     * current contents.
     */
    override fun onResume() {
        super.onResume()
        if (loaiTin == "Favorite") {
            taiLaiTin()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is called below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            // Both the support and the platform action bar are hidden, each guarded separately.
            supportActionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        try {
            actionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        setContentView(R.layout.mh_home)
        // Assigned before taiGiaoDien, so it is already set when the first load starts.
        MhHome.theHien = this
        taiGiaoDien()
    }

    /**
     * Starts the first load and wires the menu button, the overlay and bMore. bMore's action
     * follows the same state order as taiBtnMore: cancel a run, clear Archive, clear Favorite,
     * otherwise offer a Top N archive menu.
     */
    private fun taiGiaoDien() {
        taiLaiTin()
        findViewById<Button>(R.id.bMenu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hienMenu()
            }
        })
        findViewById<RelativeLayout>(R.id.vMenu).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                anMenu()
            }
        })
        findViewById<Button>(R.id.bMore).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (dsDown != null && dsDown!!.size > 0 && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size) {
                    // Nulling dsDown cancels the chain: the pending callback in taiTin sees a
                    // different queue and returns.
                    viTriDangTai = -1
                    dsDown!!.clear()
                    dsDown = null
                    taiBtnMore()
                } else if (loaiTin == "Archive") {
                    Utilities.yeuCauXacNhan(this@MhHome, getString(R.string.app_name), getString(R.string.ask_remove_down)) { dialogInterface, i ->
                        AppData.luuJs(baseContext, "Archived", "[]")
                        // Checked again inside the dialog callback, since the view may have
                        // changed while the dialog was open.
                        if (loaiTin == "Archive") {
                            taiLaiTin()
                        }
                        taiBtnMore()
                    }
                } else if (loaiTin == "Favorite") {
                    Utilities.yeuCauXacNhan(this@MhHome, getString(R.string.app_name), getString(R.string.ask_remove_favo)) { dialogInterface, i ->
                        AppData.luuJs(baseContext, "Favorite", "[]")
                        if (loaiTin == "Favorite") {
                            taiLaiTin()
                        }
                        taiBtnMore()
                    }
                } else {
                    Utilities.hienMenu(this@MhHome, findViewById<Button>(R.id.bMore), arrayOf<String>("Top 30", "Top 60", "Top 100"), object : Menu.TraVe {
                        override fun ketQua(chon: String) {
                            // With an empty list, nothing is queued and only the button is
                            // refreshed.
                            if (dsTin != null && dsTin!!.size > 0) {
                                dsDown = ArrayList()
                                dsDown!!.addAll(dsTin!!)
                                // 30 is the default, which covers "Top 30".
                                var soLuong = 30
                                when (chon) {
                                    "Top 60" -> {
                                        soLuong = 60
                                    }
                                    "Top 100" -> {
                                        soLuong = 100
                                    }
                                }
                                val dsDaLuu = AppData.layDl(baseContext, "Archived")
                                // The archived list and the copied queue go to XoaTinDeTai, and
                                // its traVe result becomes the queue that is trimmed and
                                // downloaded.
                                XoaTinDeTai(dsDaLuu, dsDown!!, object : XoaTinDeTai.TraVeTin {
                                    override fun traVe(dsCanTai: JSONArray) {
                                        dsDown = AppData.jaToAl(dsCanTai)
                                        // Trims from the end, for example 45 remaining items with
                                        // "Top 30" leave the first 30.
                                        while (dsDown!!.size > soLuong) {
                                            dsDown!!.removeAt(dsDown!!.size - 1)
                                        }
                                        // Starting at 0 marks the run as active for taiBtnMore and
                                        // bMore.
                                        viTriDangTai = 0
                                        taiTin()
                                    }
                                })
                            }
                            taiBtnMore()
                        }
                    })
                }
            }
        })
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout space.
     */
    private fun anMenu() {
        findViewById<RelativeLayout>(R.id.vMenu).visibility = View.INVISIBLE
    }

    /**
     * Rebuilt on every open. Order: the three fixed entries, transfer news if coTrans, Archived
     * and Favorite only when their stores are non-empty, then server categories, then languages.
     */
    private fun hienMenu() {
        findViewById<LinearLayout>(R.id.sMenu).removeAllViews()
        val mangTieuDe = ArrayList<String>()
        mangTieuDe.add(getString(R.string.latest_news))
        mangTieuDe.add(getString(R.string.hot_news))
        mangTieuDe.add(getString(R.string.videos))
        if (coTrans) {
            mangTieuDe.add(getString(R.string.transfer_news))
        }
        if (AppData.layDl(baseContext, "Archived").length() > 0) {
            mangTieuDe.add(getString(R.string.archived))
        }
        if (AppData.layDl(baseContext, "Favorite").length() > 0) {
            mangTieuDe.add(getString(R.string.favorite))
        }
        if (duLieuMenuMore != null) {
            try {
                for (i in 0 until duLieuMenuMore!!.length()) {
                    val item = duLieuMenuMore!!.getJSONObject(i)
                    mangTieuDe.add(item.getString("Ten"))
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        if (duLieuNgonNgu != null) {
            try {
                for (i in 0 until duLieuNgonNgu!!.length()) {
                    val item = duLieuNgonNgu!!.getJSONObject(i)
                    mangTieuDe.add(item.getString("Ten"))
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        findViewById<RelativeLayout>(R.id.vMenu).visibility = View.VISIBLE
        // Converts dp to pixels: at density 2.0 the 8dp padding becomes 16 px and the 1dp bottom
        // margin becomes 2 px.
        val tyLe = this@MhHome.getResources().getDisplayMetrics().density
        for (tieuDe in mangTieuDe) {
            // Blank titles from the server would give empty rows, so they are skipped.
            if (tieuDe.isEmpty()) continue
            val textView = TextView(this@MhHome)
            textView.text = tieuDe
            // The theme-aware getColor exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setBackgroundColor(this@MhHome.getResources().getColor(R.color.mauChu, this@MhHome.getTheme()))
            } else {
                textView.setBackgroundColor(this@MhHome.getResources().getColor(R.color.mauChu))
            }
            textView.setPadding(
                (8 * tyLe).roundToInt(),
                (8 * tyLe).roundToInt(),
                (8 * tyLe).roundToInt(),
                (8 * tyLe).roundToInt()
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextColor(getColor(R.color.mauNenTieuDe))
            } else {
                textView.setTextColor(this@MhHome.getResources().getColor(R.color.mauNenTieuDe))
            }
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    daChonMenu(v as TextView)
                }
            })
            val caiDatLayout = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            caiDatLayout.setMargins(0, 0, 0, (1 * tyLe).roundToInt())
            textView.layoutParams = caiDatLayout
            findViewById<LinearLayout>(R.id.sMenu).addView(textView)
        }
    }

    /**
     * Matches the tapped text against English literals, so the fixed entries work only while their
     * string resources carry exactly these texts. Unmatched titles are looked up first among
     * server categories, then among languages.
     */
    private fun daChonMenu(tv: TextView) {
        val tieuDe = tv.text
        if (tieuDe == "Latest News") {
            anMenu()
            loaiTin = ""
            taiLaiTin()
        } else if (tieuDe == "Hot News") {
            anMenu()
            loaiTin = "IsTop"
            taiLaiTin()
        } else if (tieuDe == "Videos") {
            anMenu()
            loaiTin = "HasVideo"
            taiLaiTin()
        } else if (tieuDe == "Transfer News") {
            anMenu()
            loaiTin = "IsTrans"
            taiLaiTin()
        } else if (tieuDe == "Archived") {
            anMenu()
            loaiTin = "Archive"
            // Same local load as taiLaiTin's Archive branch; the bMore state is refreshed by
            // taiTieuDe at the end.
            dsTin = AppData.jaToAl(AppData.layDl(baseContext, "Archived"))
            findViewById<ListView>(R.id.lvTin).adapter = CellTin()
            findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
        } else if (tieuDe == "Favorite") {
            anMenu()
            loaiTin = "Favorite"
            dsTin = AppData.jaToAl(AppData.layDl(baseContext, "Favorite"))
            findViewById<ListView>(R.id.lvTin).adapter = CellTin()
            findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
            taiBtnMore()
        } else {
            anMenu()
            try {
                // Without a category table from the server, only the languages are searched.
                for (i in 0 until (duLieuMenuMore?.length() ?: 0)) {
                    val item = duLieuMenuMore!!.getJSONObject(i)
                    if (item.getString("Ten") == tieuDe) {
                        // "ngang" picks MhWebNgang, otherwise MhWebDoc; both receive the category
                        // URL and the title.
                        if (item.getBoolean("ngang")) {
                            val ttin = Intent(this@MhHome, MhWebNgang::class.java)
                            ttin.putExtra("Data", "https://feed.example/datacate.aspx?apptintuc=1&id=" + item.getLong("Id"))
                            ttin.putExtra("Type", tieuDe.toString())
                            startActivity(ttin)
                        } else {
                            val ttin = Intent(this@MhHome, MhWebDoc::class.java)
                            ttin.putExtra("Data", "https://feed.example/datacate.aspx?apptintuc=1&id=" + item.getLong("Id"))
                            ttin.putExtra("Type", tieuDe.toString())
                            startActivity(ttin)
                        }
                        // Returning here skips taiTieuDe, so the header of this screen is
                        // unchanged.
                        return
                    }
                }
                // A null language list throws NullPointerException here, which is caught, so the
                // tap does nothing more.
                for (i in 0 until duLieuNgonNgu!!.length()) {
                    val joNgonNgu = duLieuNgonNgu!!.getJSONObject(i)
                    if (joNgonNgu.getString("Ten") == tieuDe) {
                        val ngonNgu = joNgonNgu.getString("id")
                        // Stores the new language and reloads the current view with it.
                        luuIdNgonNgu(ngonNgu)
                        taiLaiTin()
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Updates the header and bMore for the new loaiTin.
        taiTieuDe()
    }

}
