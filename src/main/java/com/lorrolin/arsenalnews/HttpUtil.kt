/*
 * Runs one HTTP GET per call on an AsyncTask: Tai's doInBackground opens the connection and reads
 * the whole body as UTF-8 text off the main thread, and onPostExecute hands the result to the
 * TraVeHttp callback passed to get. Each call builds a fresh Tai because an AsyncTask can be
 * executed only once.
 */
package com.lorrolin.arsenalnews

import android.content.Context
import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * GET of a URL off the main thread. traVe gets the body on the main thread, or null when the
 * request fails.
 */
class HttpUtil {

	interface TraVeHttp {

		fun traVe(value: String?)
	}

	fun get(context: Context, url: String, traVe: TraVeHttp) {
		Tai(traVe).execute(url)
	}

	private class Tai(private val traVe: TraVeHttp) : AsyncTask<String, Void, String?>() {

		override fun doInBackground(vararg urls: String): String? {
			var ketNoi: HttpURLConnection? = null
			try {
				ketNoi = URL(urls[0]).openConnection() as HttpURLConnection
				// Any status other than 200 returns null before the body is read, and the finally
				// block still disconnects.
				if (ketNoi.responseCode != HttpURLConnection.HTTP_OK) return null
				return ketNoi.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
			} catch (e: IOException) {
				e.printStackTrace()
			} finally {
				ketNoi?.disconnect()
			}
			return null
		}

		override fun onPostExecute(result: String?) {
			super.onPostExecute(result)
			traVe.traVe(result)
		}
	}
}
