/*
 * Keeps JSON arrays of items as strings in one private SharedPreferences file and builds the
 * random key sent with server requests. Each list change reads the whole stored array through
 * layDl, builds a new array, and writes the full string back with luuJs. themDl inserts by
 * descending Id with a 150-item cap, xoaDl drops by Id, and ktDl tests whether an Id is present.
 * JSON errors are printed and skipped, so callers get an empty or shorter result instead of an
 * exception.
 */
package com.lorrolin.arsenalnews

import android.content.Context
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppData {

    companion object {
        /**
         * Both URLs end in a separator so query parameters can be appended directly; DcDataCate
         * expects an id value to follow.
         */
        const val DiaChiMayChu = "http://content.example/?apptintuc=1&"
        const val DcDataCate = "http://content.example/datacate.aspx?apptintuc=1&id="

        /**
         * Preference keys under which the two stored lists are saved.
         */
        const val KhoaTaiTin = "Archived"
        const val KhoaYeuThich = "Favorite"

        /**
         * SecureRandom wrapped as a Kotlin Random so IntRange.random can draw from it.
         */
        private val nguonNgauNhien = SecureRandom().asKotlinRandom()

        // Generates a random security code
        fun layMaBaoMat(): String {
            val result = StringBuilder()
            for (i in 0..15) {
                // For each of the 16 characters, one of three classes (digit, upper-case or
                // lower-case letter) is picked with equal chance, then a character within that
                // class.
                when ((0..2).random(nguonNgauNhien)) {
                    0 -> result.append(('0'.code + (0..9).random(nguonNgauNhien)).toChar())
                    1 -> result.append(('A'.code + (0..25).random(nguonNgauNhien)).toChar())
                    2 -> result.append(('a'.code + (0..25).random(nguonNgauNhien)).toChar())
                }
            }
            // Second half is derived from the first 16 characters
            for (i in 0..15) {
                // ':' comes right after '9', so this tests for a digit. A digit d becomes 9−d: '0'
                // (48) gives 105−48=57, which is '9'. A letter is mirrored through 187 and changes
                // case: 'A' (65) gives 122, 'z', and 'a' (97) gives 90, 'Z'. The result is always
                // 32 characters.
                if (result[i] < ':') {
                    result.append(('i'.code - result[i].code).toChar())
                } else {
                    result.append((187 - result[i].code).toChar())
                }
            }
            return result.toString()
        }

        /**
         * Returns an empty array when the stored value is missing, empty or not valid JSON.
         */
        fun layDl(context: Context, key: String): JSONArray {
            val sData = layJs(context, key)
            if (sData.isEmpty()) return JSONArray()
            try {
                return JSONArray(sData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return JSONArray()
        }

        /**
         * Linear scan that returns the first element whose Id equals id, or null. Elements that
         * are not objects or lack a numeric Id are skipped.
         */
        private fun layDl(context: Context, key: String, id: Long): JSONObject? {
            var obj: JSONObject? = null
            val array = layDl(context, key)
            for (i in 0..array.length() - 1) {
                try {
                    if (array.getJSONObject(i).getLong("Id") == id) {
                        obj = array.getJSONObject(i)
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return obj
        }

        fun ktDl(context: Context, key: String, id: Long): Boolean {
            return layDl(context, key, id) != null
        }

        /**
         * Assumes the stored array is ordered by Id from highest to lowest, and keeps that order.
         * Higher Ids are copied first, then obj, then the rest, stopping at 150 items, so the
         * lowest Ids fall off. Example: stored 9, 7, 3 plus obj 5 gives 9, 7, 5, 3; obj 7 leaves
         * the list unchanged. If obj has no Id, nothing is saved.
         */
        fun themDl(context: Context, key: String, obj: JSONObject) {
            try {
                val id = obj.getLong("Id")
                val array = layDl(context, key)
                var ar = JSONArray()
                var pos = 0
                while (pos < array.length() && ar.length() < 150) {
                    val objT = array.getJSONObject(pos)
                    if (objT.getLong("Id") > id) {
                        ar.put(objT)
                    } else {
                        break
                    }
                    pos++
                }
                // An equal Id means obj is already stored, so the stored copy is kept. With 150
                // higher Ids already copied, obj has the lowest Id and is dropped.
                if (pos != array.length() && id == array.getJSONObject(pos).getLong("Id")) {

                } else if (ar.length() < 150) {
                    ar.put(obj)
                }

                // Copies the remaining lower Ids until the 150 cap is reached.
                while (pos < array.length() && ar.length() < 150) {
                    ar.put(array.getJSONObject(pos))
                    pos++
                }

                val sData = ar.toString()
                luuJs(context, key, sData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * apply writes to disk in the background, but the in-memory preferences update at once, so
         * a following layDl already sees the new value.
         */
        fun luuJs(context: Context, key: String, value: String) {
            val pref = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            val editor = pref.edit()

            editor.putString(key, value)
            editor.apply()
        }

        private fun layJs(context: Context, key: String): String {
            val pref = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            // A missing key yields "[]", which parses to an empty array.
            return pref.getString(key, "[]")!!
        }

        /**
         * Elements that are not JSON objects are left out, so the list can be shorter than arr.
         */
        fun jaToAl(arr: JSONArray): ArrayList<JSONObject> {
            val arrayList = ArrayList<JSONObject>()
            for (i in 0..arr.length() - 1) {
                try {
                    arrayList.add(arr.getJSONObject(i))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return arrayList
        }

        /**
         * Saves the array without any element whose Id equals id, keeping the order of the rest.
         * An element whose Id cannot be read is also dropped from the saved result.
         */
        fun xoaDl(context: Context, key: String, id: Long) {
            val array = layDl(context, key)
            var ar = JSONArray()
            for (i in 0..array.length() - 1) {
                try {
                    val objT = array.getJSONObject(i)
                    if (objT.getLong("Id") != id) {
                        ar.put(objT)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val sData = ar.toString()
            luuJs(context, key, sData)
        }

    }
}
