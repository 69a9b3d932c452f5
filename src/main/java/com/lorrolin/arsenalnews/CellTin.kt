/*
 * List adapter that draws its rows from the dsTin list of the shared MhHome.theHien instance.
 * getView fills in each row's title and relative time, and shows the delete button only when
 * loaiTin is "Archive" or KhoaYeuThich. In other modes, binding the last row fetches more items
 * from the server, appends new ones to the same list and refreshes the adapter. A row click stores
 * the item in chonObj and docTin opens MhWebDoc with it. The delete button removes the item from
 * preferences through AppData.xoaDl and from the list. Every path dereferences MhHome.theHien with
 * !!, so the adapter must only be used while that instance is set.
 */
package com.lorrolin.arsenalnews

import android.text.Html
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class CellTin : ArrayAdapter<JSONObject>(MhHome.theHien!!, R.layout.view_tin, MhHome.theHien!!.dsTin!!) {
    /**
     * Set by the row click just before docTin, which reads it with !!.
     */
    private var chonObj: JSONObject? = null
    /**
     * Id of the last row that started a fetch; it starts at 0.
     */
    private var curId:Long = 0
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled and listeners are attached only when a view is first inflated. The
        // listeners therefore read the position from the view's tag instead of capturing it.
        val view : View = convertView ?: run {
            val layoutInflater = MhHome.theHien!!.layoutInflater
            val layoutView= layoutInflater.inflate(R.layout.view_tin, parent, false)

            layoutView.setOnClickListener(object:View.OnClickListener {
                override fun onClick(v:View) {
                    var pos = v.tag.toString().toInt()
                    chonObj = MhHome.theHien!!.dsTin!![pos]
                    docTin()
                }
            })

            val bXoa = layoutView.findViewById<Button>(R.id.bXoa)
            bXoa.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    var pos = v.tag.toString().toInt()
                    var obj = MhHome.theHien!!.dsTin!![pos]
                    xoaTin(obj)
                }
            })
            layoutView
        }

        // Reset on every bind so a recycled view's listeners act on the row it now shows.
        view.tag = position
        val bXoa = view.findViewById<Button>(R.id.bXoa)

        bXoa.visibility = if(MhHome.theHien!!.loaiTin == "Archive") View.VISIBLE else if (MhHome.theHien!!.loaiTin == AppData.KhoaYeuThich) View.VISIBLE else View.GONE
        bXoa.tag = position

        val obj = MhHome.theHien!!.dsTin!![position]

        val labelTitle = view.findViewById<TextView>(R.id.lTitle)
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // Titles contain HTML; API 24 and later need the overload that takes a mode flag.
                labelTitle.text = Html.fromHtml(obj.getString("TieuDe"), Html.FROM_HTML_MODE_LEGACY)
            } else {
                labelTitle.text = Html.fromHtml(obj.getString("TieuDe"))
            }

            val lTime = view.findViewById<TextView>(R.id.lThoiGian)
            val timeCreate = obj.getString("DateCreate")
            lTime.text = layGio(timeCreate)

            val count = MhHome.theHien!!.dsTin!!.size
            // Paging runs only for the server-backed modes, never for the two stored lists.
            if (position == count - 1 && (MhHome.theHien!!.loaiTin != "Archive" &&  MhHome.theHien!!.loaiTin != AppData.KhoaYeuThich)) {
                var id = MhHome.theHien!!.dsTin!![position].getLong("Id")

                // Sends a fresh key from layMaBaoMat, the last item's Id, the language and a
                // category from string resources. When loaiTin is not empty, it also adds
                // loaiTin=1 as an extra parameter.
                var url = AppData.DiaChiMayChu + "key=" + AppData.layMaBaoMat() + "&Id=" + id + "&type=newsv4&Lang=" + MhHome.theHien!!.layIdNgonNgu() + "&uid=0&CateId=" + MhHome.theHien!!.getString(R.string.IdTin) + if(MhHome.theHien!!.loaiTin . length > 0) "&" + MhHome.theHien!!.loaiTin + "=1"  else ""

                // Example: if the list ends at Id 120 and that row is bound again while scrolling,
                // curId is already 120, so no second request goes out. After new items are
                // appended, the last Id changes and the next fetch is allowed. A failed request
                // leaves curId unchanged, so that same row does not retry.
                if(id != curId) {
                    curId = id
                    var pb = MhHome.theHien!!.findViewById<ProgressBar>(R.id.pDangTai)
                    pb.visibility = View.VISIBLE
                    var web = HttpUtil()
                    web.get(MhHome.theHien!!, url, object : HttpUtil.TraVeHttp {
                        // The progress bar is hidden on every reply. A null or empty reply adds
                        // nothing.
                        override fun traVe(value: String?) {
                            var pb = MhHome.theHien!!.findViewById<ProgressBar>(R.id.pDangTai)
                            pb.visibility = View.GONE
                            if (value != null && value.length > 0) {
                                try {
                                    var boTin = JSONObject(value)
                                    // The reply must be a JSON object with a "Table" array of
                                    // items.
                                    var dsBoTinAL = AppData.jaToAl(boTin.getJSONArray("Table"))
                                    // Items the list already contains, by Id, are not added again.
                                    for (tin in dsBoTinAL) {
                                        if (MhHome.theHien!!.dsTin!!.none { it.getLong("Id") == tin.getLong("Id") }) {
                                            MhHome.theHien!!.dsTin!!.add(tin)
                                        }
                                    }
                                    // Refreshes whenever the reply had items, even if they were
                                    // all duplicates.
                                    if (dsBoTinAL.size > 0) {
                                        val lv = MhHome.theHien!!.findViewById<ListView>(R.id.lvTin)
                                        var adapter = lv.adapter as CellTin
                                        adapter.notifyDataSetChanged()
                                    }
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    })
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return view
    }

    /**
     * The selected item goes to MhWebDoc as a JSON string under "Data", with "Type" set to "News".
     */
    private fun docTin() {
        val detailIntent = Intent(MhHome.theHien!!, MhWebDoc::class.java)

        detailIntent.putExtra("Data", chonObj!!.toString())
        detailIntent.putExtra("Type", "News")

        MhHome.theHien!!.startActivity(detailIntent)
    }

    /**
     * Returns an empty string when DateCreate matches neither format.
     */
    private fun layGio(dtStart: String): String {
        var date = Date()
        var instance = Calendar.getInstance()


        // Tries the pattern with fractional seconds first, then the one without.
        val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US)
        try {
            date = format1.parse(dtStart)
        } catch (e: ParseException) {
            val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            try {
                date = format2.parse(dtStart)
            } catch (e1: ParseException) {
                return ""
            }

        }

        instance.time = date
        //xử lý múi giờ
        var soGiay: Long = 0
        // When ngayMayChu is set, the current time is taken as ngayMayChu plus the time elapsed
        // since demGio, all in milliseconds. This means the server clock is used rather than the
        // device clock.
        if(MhHome.theHien!!.ngayMayChu > 0){
            soGiay = (MhHome.theHien!!.ngayMayChu + System.currentTimeMillis() - MhHome.theHien!!.demGio) - instance.timeInMillis
            soGiay /= 1000
        }else {
            var timeZone = TimeZone.getDefault()
            // Otherwise the post time is shifted by the device's raw offset in whole hours.
            // Integer division drops partial hours, so a +5:30 zone adds 5 hours; daylight saving
            // is not included.
            instance.add(Calendar.HOUR_OF_DAY, (timeZone.rawOffset / (1000 * 60 * 60)))
            soGiay = (System.currentTimeMillis() - instance.timeInMillis) / 1000
        }


        // Example: an age of 7,500 s is over 3,600 but under 86,400, so hour = 2 and the text is
        // "2 hours ago". A negative age, meaning a post time in the future, also gives "Just now".
        if (soGiay < 60) {
            return "Just now"
        } else if (soGiay < 60 * 60) {
            val minute = soGiay / 60
            return if (minute == 1L) {
                "$minute minute ago"
            } else {
                "$minute minutes ago"
            }
        } else if (soGiay < 24 * 60 * 60) {
            val hour = soGiay / (60 * 60)
            return if (hour == 1L) {
                "$hour hour ago"
            } else {
                "$hour hours ago"
            }
        } else {
            val day = soGiay / (60 * 60 * 24)
            return if (day == 1L) {
                "$day day ago"
            } else {
                "$day days ago"
            }
        }
    }

    /**
     * Chooses KhoaTaiTin when loaiTin is "Archive" and KhoaYeuThich otherwise. It deletes from
     * preferences first, then removes the item from the in-memory list.
     */
    private fun xoaTin(obj:JSONObject){
        try {
            AppData.xoaDl(MhHome.theHien!!.baseContext, if(MhHome.theHien!!.loaiTin == "Archive") AppData.KhoaTaiTin else AppData.KhoaYeuThich, obj.getLong("Id"))
            MhHome.theHien!!.dsTin!!.remove(obj)
            val lv = MhHome.theHien!!.findViewById<ListView>(R.id.lvTin)
            var adapter = lv.adapter as CellTin
            adapter.remove(obj)
            adapter.notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
