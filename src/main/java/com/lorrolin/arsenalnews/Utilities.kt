/*
 * Collects stateless helpers that act only on the Context or Activity passed in: package lookups
 * through PackageManager, alert dialogs built with AlertDialog.Builder, and intents for the store,
 * for other apps and for sharing. Nothing is kept between calls, so any screen can use them in any
 * order.
 */
package com.lorrolin.arsenalnews

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View

class Utilities {

    companion object {

        fun layTenPhienBan(context: Context): String {
            // A null versionName becomes the empty string, so callers always get a String;
            // RulesTest builds a preference key from this value.
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

        /**
         * Thông báo với một nút OK, nút gọi listener nếu có
         */
        fun thongBao(activity: Activity, tieuDe: String, noiDung: String, listener: DialogInterface.OnClickListener?) {
            // With a null listener the OK button still works and only dismisses the dialog.
            AlertDialog.Builder(activity)
                .setTitle(tieuDe)
                .setMessage(noiDung)
                .setPositiveButton(android.R.string.ok, listener)
                .show()
        }

        /**
         * Hỏi xác nhận: Yes gọi listener, No chỉ đóng hộp thoại
         */
        fun yeuCauXacNhan(activity: Activity, tieuDe: String, noiDung: String, listener: DialogInterface.OnClickListener) {
            AlertDialog.Builder(activity)
                .setTitle(tieuDe)
                .setMessage(noiDung)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .show()
        }

        /**
         * Mở trang của gói trên Google Play, hoặc trang web của nó khi máy không có Google Play
         */
        fun denChPlay(context: Context, tenGoi: String) {
            try {
                // Only ActivityNotFoundException leads to the web page, and tenGoi goes into both
                // URIs without escaping.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$tenGoi")))
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$tenGoi")))
            }
        }

        fun daCaiDat(context: Context, tenGoi: String): Boolean {
            // getPackageInfo is called only for its exception: an unknown package throws
            // NameNotFoundException, which maps to false.
            return try {
                context.packageManager.getPackageInfo(tenGoi, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun moUngDung(context: Context, tenGoi: String) {
            // A package with no launcher activity gives null, and then nothing is started;
            // RulesTest registers a launcher activity before expecting another app to open.
            val ttin = context.packageManager.getLaunchIntentForPackage(tenGoi) ?: return
            context.startActivity(ttin)
        }

        fun chiaSe(activity: Activity, noiDung: String) {
            val ttin = Intent(Intent.ACTION_SEND)
            ttin.type = "text/plain"
            ttin.putExtra(Intent.EXTRA_TEXT, noiDung)
            // The chooser wraps the ACTION_SEND intent, so the started intent carries it under
            // EXTRA_INTENT, which JobsTest unwraps to read the text.
            activity.startActivity(Intent.createChooser(ttin, activity.getString(R.string.app_name)))
        }

        fun hienMenu(activity: Activity, view: View, tieuDe: Array<String>, traVe: Menu.TraVe) {
            // A new Menu is made on every call, so no menu state is kept here.
            Menu().hienMenu(activity, view, tieuDe, traVe)
        }
    }
}
