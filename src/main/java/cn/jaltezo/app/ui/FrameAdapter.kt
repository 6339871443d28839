/*
 * Feeds the photo grid from the list the activity owns. Each cell shows the title, a reformatted
 * send time and a thumbnail bounded to 400×400. A tap on a cell passes its item to the onClick
 * callback.
 */
package cn.jaltezo.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import cn.jaltezo.app.R
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.LocalFrame
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** 相框照片墙：方格，图片缩小采样放进内存，避免 OOM */
class FrameAdapter(
    private val context: Context,
    private val items: List<LocalFrame>,
    private val onClick: (LocalFrame) -> Unit,
) : BaseAdapter() {

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): LocalFrame = items[position]
    /**
     * The position doubles as the id, so ids are not stable across a refill of the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Recycled views are rebound in full, listener included, so a cell never keeps a previous
     * item. The thumbnail is decoded synchronously on every bind.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: View.inflate(context, R.layout.item_frame, null)
        val item = items[position]
        val img = view.findViewById<ImageView>(R.id.frameImage)
        val title = view.findViewById<TextView>(R.id.frameTitle)
        val time = view.findViewById<TextView>(R.id.frameTime)

        title.text = item.title
        time.text = formatSent(item.sentAt)
        img.setImageBitmap(FrameInbox.decodeSampled(item.file(FrameInbox.dir(context)), 400, 400))
        view.setOnClickListener { onClick(item) }
        return view
    }

    /**
     * Parses the first 19 characters as a UTC "yyyy-MM-dd'T'HH:mm:ss" value, so trailing fractions
     * or zone suffixes are ignored. The result is formatted to minutes in the device's default
     * time zone. Blank input gives an empty string, and unparseable input is returned unchanged.
     */
    private fun formatSent(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val d = fmt.parse(raw.take(19)) ?: return raw
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(d)
        } catch (_: Exception) { raw }
    }
}
