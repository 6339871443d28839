/*
 * Shows the photos already stored on this device in a grid, lets the user pull new ones from the
 * server, and opens any photo full screen. onCreate builds the views, shows local files at once,
 * and starts a silent sync if the device is paired. syncNow runs the network steps off the main
 * thread and then calls renderLocal again. The items list belongs to the activity and FrameAdapter
 * holds the same instance, so renderLocal has to refill it in place and then notify the adapter.
 */
package cn.jaltezo.app.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.jaltezo.app.R
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.LocalFrame
import cn.jaltezo.app.data.LogReporter
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 相框照片墙：显示本机已收到的照片，点击全屏，也可手动拉取 */
class FrameActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    /**
     * FrameAdapter keeps a reference to this exact list, so it is cleared and refilled, never
     * reassigned; a new list would leave the grid showing the old one.
     */
    private val items = mutableListOf<LocalFrame>()
    private lateinit var adapter: FrameAdapter
    private lateinit var grid: GridView
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame)
        prefs = Prefs(this)
        api = ApiClient(prefs)

        grid = findViewById(R.id.frameGrid)
        empty = findViewById(R.id.frameEmpty)
        adapter = FrameAdapter(this, items) { showFull(it) }
        grid.adapter = adapter
        findViewById<Button>(R.id.btnFrameSync).setOnClickListener { syncNow() }

        renderLocal()
        // 已配对时进来先静默同步一次，本地照片照常显示
        if (prefs.isPaired) syncNow(showToast = false)
    }

    /**
     * Called at start-up and after every successful sync. It swaps between the empty-state text
     * and the grid, so exactly one of them is visible.
     */
    private fun renderLocal() {
        items.clear()
        items.addAll(FrameInbox.list(this))
        adapter.notifyDataSetChanged()
        val isEmpty = items.isEmpty()
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        grid.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * With showToast false (the start-up call), an unpaired device returns quietly, failures show
     * nothing, and a toast appears only when the added count is above zero.
     */
    private fun syncNow(showToast: Boolean = true) {
        if (!prefs.isPaired) {
            if (showToast) Toast.makeText(this, "请先配对服务器", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            try {
                // The steps run in order: flush logs, sync status (sent as "idle" when the last
                // status is blank), record the sync time, then fetch the inbox from the response.
                // If api.sync throws, lastSyncAt stays unchanged; if FrameInbox.sync throws, it
                // has already been updated.
                val added = withContext(Dispatchers.IO) {
                    LogReporter.flush(this@FrameActivity, api)
                    val r = api.sync(prefs.lastStatus.ifBlank { "idle" })
                    prefs.lastSyncAt = System.currentTimeMillis()
                    FrameInbox.sync(this@FrameActivity, api, r.frameInbox)
                }
                // withContext has returned to the main thread here, so the views can be updated.
                renderLocal()
                if (showToast) {
                    Toast.makeText(this@FrameActivity,
                        if (added > 0) "相框新收到 $added 张图片" else "相框已是最新",
                        Toast.LENGTH_SHORT).show()
                } else if (added > 0) {
                    Toast.makeText(this@FrameActivity, "相框新收到 $added 张图片", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (showToast) Toast.makeText(this@FrameActivity, "同步失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showFull(item: LocalFrame) {
        val file = item.file(FrameInbox.dir(this))
        val dlg = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.adjustViewBounds = true
        val dm = resources.displayMetrics
        // The image is decoded at a size bounded by the screen's pixel size. If decoding returns
        // null, the black dialog still opens with no image, and tapping anywhere closes it.
        FrameInbox.decodeSampled(file, dm.widthPixels, dm.heightPixels)?.let { iv.setImageBitmap(it) }
        iv.setOnClickListener { dlg.dismiss() }
        dlg.setContentView(iv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dlg.show()
    }
}
