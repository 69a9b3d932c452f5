package com.lorrolin.arsenalnews

import android.app.AlertDialog
import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * Hỏi xin đánh giá app trên Google Play
 */
class KtDanhGia {
    companion object {
        /**
         * The counter key and the asked flag both end with Utilities.layTenPhienBan(context), so
         * each value it returns gets its own counter and flag.
         */
        private const val KhoaDaHoi = "KhoaDaHoi"
        private const val KhoaLuuSoLan = "KhoaLuuSoLan"
        /**
         * This lives in the companion object, so it lasts for the whole process: at most one
         * prompt attempt per process.
         */
        private var hoi = false      // Cờ kiểm tra xem trong phiên hiện tại đã hỏi đánh giá chưa
        private const val SoLanMoApp = 10
        internal var LuuContext: AppCompatActivity? = null

        /**
         * Lưu biến đếm mở ứng dụng, tối đa 20
         */
        fun moUngDung(context: Context) {
            // The stored count is capped at 20, so a stored 20 stays 20; the threshold of 10 is
            // reached after ten calls.
            var soLanBam = laySoLan(context)
            soLanBam++
            if (soLanBam > 20)
                soLanBam = 20

            val prefs = context.getSharedPreferences("MySharedPreference", AppCompatActivity.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt(KhoaLuuSoLan + Utilities.layTenPhienBan(context), soLanBam)
            editor.apply()
        }

        /**
         * Kiểm tra đoạn mã đánh giá ứng dụng
         */
        fun kiemTraDanhGia(activity: AppCompatActivity) {
            if (hoi)
                return

            // Set before the other checks, so a run that stops early, or is still under the
            // threshold, does not try again until the process restarts.
            hoi = true

            if (hoiRoi(activity.baseContext))
                return

            // The button listeners below use this stored activity rather than the parameter.
            LuuContext = activity
            val soLan = laySoLan(activity.baseContext)
            // Needs at least 10 recorded opens under the current key before the dialog appears.
            if (soLan < SoLanMoApp)
                return
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(activity.getString(R.string.app_name))
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            dialog.setMessage("Do you want to rate this app?")
            dialog.setPositiveButton(android.R.string.yes) { di, _ ->
                di.cancel()
                Utilities.denChPlay(LuuContext!!, LuuContext!!.packageName)
                val prefs = LuuContext!!.baseContext.getSharedPreferences("MySharedPreference", AppCompatActivity.MODE_PRIVATE)
                val editor = prefs.edit()
                // Both "yes" and "Don't ask me again" set the flag, so hoiRoi stops all future
                // prompts under this key.
                editor.putBoolean(KhoaDaHoi + Utilities.layTenPhienBan(LuuContext!!), true)
                editor.apply()
            }
            dialog.setNeutralButton("Don't ask me again") { di, _ ->
                di.cancel()
                val prefs = LuuContext!!.baseContext.getSharedPreferences("MySharedPreference", AppCompatActivity.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putBoolean(KhoaDaHoi + Utilities.layTenPhienBan(LuuContext!!), true)
                editor.apply()
            }
            // "No" sets no flag, so the dialog can appear again in a later process.
            dialog.setNegativeButton(android.R.string.no) { di, _ ->
                di.cancel()
            }
            val hop = dialog.create()
            hop.show()
        }

        /**
         * Lấy cờ, đánh dấu là user đã trả lời trước đây thì không hỏi nữa
         * @return True nếu user đã trả lời lần trước, False nếu chưa
         */
        private fun hoiRoi(context: Context): Boolean {
            val prefs = context.getSharedPreferences("MySharedPreference", AppCompatActivity.MODE_PRIVATE)

            return prefs.getBoolean(KhoaDaHoi + Utilities.layTenPhienBan(context), false)
        }

        private fun laySoLan(context: Context): Int {
            val prefs = context.getSharedPreferences("MySharedPreference", AppCompatActivity.MODE_PRIVATE)
            return prefs.getInt(KhoaLuuSoLan + Utilities.layTenPhienBan(context), 0)
        }
    }
}
