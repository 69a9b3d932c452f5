/*
 * Filters a list of JSON items in the background, dropping those whose Id also appears in
 * archived, and passes the remaining items to the TraVeTin callback when done. The constructor
 * starts the task itself, so creating an instance is enough to run it.
 */
package com.lorrolin.arsenalnews

import android.os.AsyncTask

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class XoaTinDeTai : AsyncTask<Void, Void, JSONArray> {

	private var archived: JSONArray? = null

	private var traVe: TraVeTin? = null

	interface TraVeTin {

		fun traVe(arr: JSONArray)
	}

	private var list: ArrayList<JSONObject>? = null

	constructor(archived: JSONArray, list: ArrayList<JSONObject>, traVe: TraVeTin) {
		this.archived = archived
		this.list = list
		this.traVe = traVe

		this.execute()
	}

	// Keeps only the items whose Id is not found in archived
	override fun doInBackground(vararg params: Void?): JSONArray {
		val ketQua  = JSONArray()
		for (i in 0 .. list!!.size-1) {
			var chuaLuu = true
			try {
				val id = list!![i].getLong("Id")
				for (j in 0 .. archived!!.length()-1) {
					if (archived!!.getJSONObject(j).getLong("Id") == id) {
						chuaLuu = false
						break
					}
				}
			} catch (e: JSONException) {
				// An item whose Id cannot be read keeps chuaLuu true and is therefore kept.
				e.printStackTrace()
			}

			if (chuaLuu) ketQua.put(list!![i])
		}
		return ketQua
	}

	override fun onPostExecute(result: JSONArray) {
		super.onPostExecute(result)
		traVe!!.traVe(result)
	}
}
