/*
 * Shows either a news article or a plain web page in a WebView, chosen by the "Type" and "Data"
 * intent extras. For "News", Data is parsed into duLieu, a JSON object with an Id and optional
 * Html. Stored Html is rendered at once; otherwise it is fetched by Id, written back into duLieu
 * and rendered through loadWebView. Any other Type treats Data as a URL to load directly. duLieu
 * is shared by the setup code, the button listeners and loadWebView, so it must be filled before
 * any of them reads it.
 */
package com.lorrolin.arsenalnews

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONException
import org.json.JSONObject

class MhWebDoc : AppCompatActivity() {

    var duLieu: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The feature request comes before setContentView, because Android only accepts window
        // features before content is added.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            supportActionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        try {
            actionBar?.hide()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        setContentView(R.layout.mh_doc)
        taiGiaoDien()
    }

    private fun taiGiaoDien() {
        // JavaScript is on so scripts in the article or page can run; the client below shows the
        // progress bar from page start until page finish.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.pDangTai).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.pDangTai).visibility = View.GONE
            }
        }
        val tvTieuDe = findViewById<TextView>(R.id.tvTieuDe)
        // Both extras are required: if either one is missing, the !! throws here.
        val type = intent.getStringExtra("Type")!!
        val data = intent.getStringExtra("Data")!!
        findViewById<Button>(R.id.bTroVe).setOnClickListener {
            // Loading empty content replaces the shown page before the activity closes.
            findViewById<WebView>(R.id.webView).loadData("", null, null)
            finish()
        }
        if (type == "News") {
            tvTieuDe.text = getString(R.string.read_news)

            findViewById<Button>(R.id.bFavo).setOnClickListener {
                // Toggle driven by ktDl: if it is true for this Id, xoaDl gets the Id, otherwise
                // themDl gets the whole object. The button's selected state is then read back from
                // a fresh ktDl call.
                if (AppData.ktDl(baseContext, "Favorite", duLieu!!.getLong("Id"))) {
                    AppData.xoaDl(baseContext, "Favorite", duLieu!!.getLong("Id"))
                } else {
                    AppData.themDl(baseContext, "Favorite", duLieu!!)
                }
                findViewById<Button>(R.id.bFavo).isSelected = AppData.ktDl(baseContext, "Favorite", duLieu!!.getLong("Id"))
            }

            findViewById<Button>(R.id.bChiaSe).setOnClickListener {
                Utilities.chiaSe(this@MhWebDoc, "https://play.google.com/store/apps/details?id=" + packageName)
            }

            try {
                duLieu = JSONObject(data)
                findViewById<Button>(R.id.bFavo).isSelected = AppData.ktDl(baseContext, "Favorite", duLieu!!.getLong("Id"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // Html that already arrives non-empty in Data is rendered straight away, and the
                // return skips the network request.
                if (duLieu!!.has("Html") && duLieu!!.getString("Html").length > 0) {
                    loadWebView()
                    return
                }
                HttpUtil().get(this, "https://reader.example/ReadApi.aspx?key=${AppData.layMaBaoMat()}&Id=${duLieu!!.getLong("Id")}", object : HttpUtil.TraVeHttp {
                    override fun traVe(value: String?) {
                        // A null or empty response is ignored, so the WebView stays as it was.
                        if (value != null && value.length > 0) {
                            try {
                                duLieu!!.put("Html", value)
                                loadWebView()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {
            findViewById<WebView>(R.id.webView).loadUrl(data)
            tvTieuDe.text = type
            findViewById<Button>(R.id.bChiaSe).visibility = View.GONE
            findViewById<Button>(R.id.bFavo).visibility = View.GONE
        }
    }

    private fun loadWebView() {
        try {
            // For example, if duLieu holds Id 42 and some Html, that markup is rendered as UTF-8
            // text/html against a base URL ending in Id=42, so relative links and images in it
            // resolve against that address.
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL("https://reader.example/ReadApi.aspx?key=${AppData.layMaBaoMat()}&Id=${duLieu!!.getLong("Id")}", duLieu!!.getString("Html"), "text/html", "utf-8", null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
