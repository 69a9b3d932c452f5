/*
 * Application subclass that calls KtDanhGia.moUngDung at process start.
 */
package com.lorrolin.arsenalnews

import android.app.Application

class AppForRate : Application() {

    override fun onCreate() {
        super.onCreate()
        KtDanhGia.moUngDung(baseContext)
    }

}
