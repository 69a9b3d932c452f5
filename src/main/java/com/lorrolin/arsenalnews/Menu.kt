/*
 * Shows a popup menu on top of an activity, anchored to a given view. hienMenu inflates gd_menu as
 * a full-screen overlay, adds one TextView row per non-empty title, and attaches the overlay
 * hidden. After the first global layout it shows the overlay and calls tuDongChinhViTri, which
 * places the menu and its arrow from the anchor's measured position. The saved fields hold the
 * menu that is currently open. They are cleared together when the backdrop or an item is tapped,
 * and an item tap sends its text to TraVe.ketQua.
 */
package com.lorrolin.arsenalnews

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Class hiển thị menu popup
 */
class Menu {
    /**
     * anMenu looks up this tag in the decor view, so it also finds an overlay that another Menu
     * instance added.
     */
    private val tagMenu = "TagViewMenu"
    /**
     * The five saved fields describe the open menu: hienMenu sets them together, and every
     * dismissal resets them to null.
     */
    private var saveMh: Activity? = null
    private var saveTraVe: TraVe? = null
    private var saveButton: View? = null
    /**
     * Null means tuDongChinhViTri picks the direction itself and stores it, so later layout passes
     * keep the same side.
     */
    private var saveHuongMenu: HuongMenu? = null
    /**
     * The full-screen RelativeLayout backdrop; the menu body and both arrows are inside it.
     */
    private var viewChinh: RelativeLayout? = null
    /**
     * 2 hướng của menu, trên/dưới của button
     * 2 mũi tên lên xuống
     */
    enum class HuongMenu {
        TREN,
        DUOI
    }
    /**
     * Hàm trở về kết quả
     */
    interface TraVe {
        /**
         * Gets the tapped row's text. It is called after the overlay is already removed, and is
         * not called when the backdrop is tapped.
         */
        fun ketQua(title: String)
    }
    /**
     * Ẩn hiển thị menu dựa trên viewChinh và các pram hiện có
     */
    private fun tuDongChinhViTri() {
        // The method runs from a layout callback and returns here if the menu was dismissed first.
        if (viewChinh == null || saveMh == null || saveButton == null)
            return

        val viTri = IntArray(2)
        val vCont = viewChinh!!.findViewById<LinearLayout>(R.id.vCont)
        // The menu's size comes from vCont's parent, and it is only non-zero after layout, so this
        // must run after the overlay is laid out.
        val contentMain = vCont.parent as LinearLayout
        val contentW = contentMain.width
        val contentH = contentMain.height
        saveButton!!.getLocationInWindow(viTri)
        val x = viTri[0]
        // The status bar height is taken off the window y, e.g. window y 300 with a 72 px bar
        // gives y 228.
        val y = viTri[1] - layChieuCaoSb(saveMh!!)
        val ws = saveButton!!.width
        val hs = saveButton!!.height

        if (saveHuongMenu == null) {
            val height: Int
            val wm = saveMh!!.windowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            height = size.y
            // For example, a screen height of 1920 and y 400 (less than 960) gives DUOI, so the
            // menu opens below the button.
            saveHuongMenu = if (y < height / 2) HuongMenu.DUOI else HuongMenu.TREN
        }

        val mLen = viewChinh!!.findViewById<ImageView>(R.id.imgLen)
        val mXuong = viewChinh!!.findViewById<ImageView>(R.id.imgXuong)
        // TREN shows imgLen and DUOI shows imgXuong; mHien is whichever arrow is visible.
        if (saveHuongMenu == HuongMenu.TREN) {
            mLen.visibility = View.VISIBLE
            mXuong.visibility = View.GONE
        } else {
            mLen.visibility = View.GONE
            mXuong.visibility = View.VISIBLE
        }
        val mHien = if (saveHuongMenu == HuongMenu.DUOI) mXuong else mLen

        // Below: the menu's top is at the button's vertical middle. Above: the menu's bottom is
        // there, hence minus the menu height contentH.
        var yT = y + hs / 2
        if (saveHuongMenu != HuongMenu.DUOI)
            yT = y + hs / 2 - contentH
        // Centring would go past the left edge, e.g. contentW 340 and button centre 100 < 170. The
        // menu is pinned to x 0 and the arrow moves to the button centre.
        if (contentW / 2 > x + ws / 2) {  //LEFT
            val layoutMuiTen = mHien.layoutParams as LinearLayout.LayoutParams
            layoutMuiTen.leftMargin = x + ws / 2 - 5
            mXuong.layoutParams = layoutMuiTen
            val layoutMenu = contentMain.layoutParams as RelativeLayout.LayoutParams
            layoutMenu.leftMargin = 0
            layoutMenu.topMargin = yT
            contentMain.layoutParams = layoutMenu
        } else if (viewChinh!!.width - contentW / 2 > x + ws / 2) { //CENTER
            val layoutMuiTen = mHien.layoutParams as LinearLayout.LayoutParams
            layoutMuiTen.leftMargin = contentW / 2 - 5
            mXuong.layoutParams = layoutMuiTen

            val layoutMenu = contentMain.layoutParams as RelativeLayout.LayoutParams
            layoutMenu.leftMargin = x + ws / 2 - contentW / 2
            layoutMenu.topMargin = yT
            contentMain.layoutParams = layoutMenu
        } else { //RIGHT
            val layoutMuiTen = mHien.layoutParams as LinearLayout.LayoutParams
            layoutMuiTen.leftMargin = x + ws / 2 - (viewChinh!!.width - contentW) - 5
            mXuong.layoutParams = layoutMuiTen
            val layoutMenu = contentMain.layoutParams as RelativeLayout.LayoutParams
            layoutMenu.leftMargin = viewChinh!!.width - contentW
            layoutMenu.topMargin = yT
            contentMain.layoutParams = layoutMenu
        }
    }
    /**
     * Uses the system status_bar_height dimen if it exists. Otherwise it uses 24 dp on API 23+ or
     * 25 dp before that, rounded up, e.g. 24 × 3.0 gives 72 px.
     */
    private fun layChieuCaoSb(context: Context): Int {
        val res = context.resources
        val nId = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (nId > 0)
            res.getDimensionPixelSize(nId)
        else
            ceil(((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24f else 25f) * res.displayMetrics.density).toDouble()).toInt()
    }
    /**
     * Hiển thị popup menu tại một vị trí view (Button hoặc View) khác
     * Tự động đẩy menu lên hoặc xuống.
     */
    fun hienMenu(activity: Activity, fromView: View, buttonTitles: Array<String>, traVe: TraVe) {
        // Removes this instance's earlier overlay and resets its state before a new one is built.
        if (viewChinh != null) {
            val parent = viewChinh!!.parent as ViewGroup
            parent.removeView(viewChinh)
            viewChinh = null
            saveMh = null
            saveButton = null
            saveHuongMenu = null
            saveTraVe = null
        }
        // Also removes a menu already present in the activity, such as one from another Menu
        // instance, with its backdrop.
        anMenu(activity)

        viewChinh = activity.layoutInflater.inflate(R.layout.gd_menu, null) as RelativeLayout
        viewChinh!!.tag = tagMenu
        saveMh = activity
        saveButton = fromView
        saveHuongMenu = null
        saveTraVe = traVe
        // A tap on the backdrop outside the rows closes the menu and does not call traVe.
        viewChinh!!.setOnClickListener {
            viewChinh!!.removeAllViews()
            val parent = viewChinh!!.parent as ViewGroup
            parent.removeView(viewChinh)
            viewChinh = null
            saveMh = null
            saveButton = null
            saveHuongMenu = null
            saveTraVe = null
        }

        val density = activity.resources.displayMetrics.density
        var tvCuoi: TextView? = null
        val viewPopMain = viewChinh!!.findViewById<LinearLayout>(R.id.vCont)

        for (item in buttonTitles) {
            // Empty titles are skipped and get no row.
            if (item.isEmpty())
                continue

            val tv = TextView(activity)
            tvCuoi = tv
            tv.text = item
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                tv.setBackgroundColor(activity.resources.getColor(R.color.mauNenTieuDe, activity.theme))
            else
                tv.setBackgroundColor(activity.resources.getColor(R.color.mauNenTieuDe))

            // The padding is 10 dp on every side, e.g. 20 px at density 2.
            val padSize = 10 * density
            tv.setPadding(padSize.roundToInt(), padSize.roundToInt(), padSize.roundToInt(), padSize.roundToInt())
            tv.setTextColor(Color.parseColor("#FFFFFF"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.gravity = Gravity.CENTER
                tv.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            }

            // The overlay is removed and the state cleared first, and only then is the text
            // reported. saveTraVe is read just before it is nulled.
            tv.setOnClickListener { v ->
                viewChinh!!.removeAllViews()
                val parent = viewChinh!!.parent as ViewGroup
                parent.removeView(viewChinh)
                viewChinh = null
                saveMh = null
                saveButton = null
                saveHuongMenu = null
                saveTraVe!!.ketQua((v as TextView).text.toString())
                saveTraVe = null
            }

            // Each row gets 2 dp margins on the left, top and right but none at the bottom; the
            // last row is given a bottom margin after the loop.
            val caiDatLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val marginSize = 2 * density
            caiDatLayout.setMargins(marginSize.roundToInt(), marginSize.roundToInt(), marginSize.roundToInt(), 0)
            tv.layoutParams = caiDatLayout

            viewPopMain.addView(tv)
        }
        if (tvCuoi != null) {
            val caiDatLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val marginSize = 2 * density
            caiDatLayout.setMargins(marginSize.roundToInt(), marginSize.roundToInt(), marginSize.roundToInt(), marginSize.roundToInt())
            tvCuoi.layoutParams = caiDatLayout
        }
        val params = viewPopMain.layoutParams as LinearLayout.LayoutParams
        // The menu width is fixed at 170 dp, which is the contentW used when placing it.
        params.width = (170 * density).roundToInt()
        viewPopMain.layoutParams = params

        val caiDatNen = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The overlay covers the whole content area and stays invisible until its position is
        // known, so it never appears at its unplaced spot.
        activity.addContentView(viewChinh, caiDatNen)
        viewChinh!!.visibility = View.INVISIBLE
        viewPopMain.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        // Layout can fire after the menu was already dismissed.
                        if (viewChinh == null)
                            return

                        // On API 16+ the listener removes itself, so placement runs once. On older
                        // versions it stays and re-places the menu on every layout pass.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            viewPopMain.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        viewChinh!!.visibility = View.VISIBLE
                        tuDongChinhViTri()
                    }
                })
    }
    /**
     * Hàm ẩn menu nếu menu đang hiển thị.
     */
    private fun anMenu(activity: Activity) {
        // Finds any overlay carrying the menu tag in the window and detaches it.
        val vCu = activity.window.decorView.findViewWithTag<View>(tagMenu)
        if (vCu != null && vCu.parent != null) {
            val parent = vCu.parent as ViewGroup
            parent.removeView(vCu)
        }
    }
}
