package cn.jaltezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.LocalFrame
import cn.jaltezo.app.data.LogReporter
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.net.ApiException
import cn.jaltezo.app.ui.FrameActivity
import cn.jaltezo.app.ui.MainActivity
import cn.jaltezo.app.ui.SettingsActivity
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** 配对、同步、相框和日志队列及相关规则：经由应用自己的界面对接服务器替身 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val queue get() = JSONArray(File(app.filesDir, "pending_logs.json").readText())

    /** 后台协程在 IO 线程：反复空转主线程直到条件成立 */
    private fun waitFor(cond: () -> Boolean) = check(idleUntil(5000, cond)) { "timed out" }

    private fun pair(url: String, code: String = "C1") {
        val r = ApiClient(prefs).pair(url, code, "测试机")
        prefs.serverUrl = url; prefs.deviceId = r.deviceId; prefs.deviceToken = r.deviceToken
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).also { prefs.onboardingDone = true }.setup()

    private fun <T : View> View.v(id: Int) = findViewById<T>(id)

    @Test fun settingsPairsAndUnpairs() = StubServer(tmp.root, "C1").use { s ->
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        val status = a.v<TextView>(R.id.settingsStatus)
        fun pairUi(url: String, code: String) {
            a.v<EditText>(R.id.inputServer).setText(url); a.v<EditText>(R.id.inputCode).setText(code)
            a.v<EditText>(R.id.inputName).setText("测试机"); a.v<View>(R.id.btnPair).performClick()
        }
        pairUi(s.url, " ")
        assertEquals("请填写服务器地址和配对码", status.text.toString())
        pairUi(s.url, "C1")
        waitFor { status.text.startsWith("配对成功") }
        assertTrue(prefs.isPaired && prefs.deviceId.isNotBlank())
        assertEquals("测试机", prefs.deviceName)
        pairUi(s.url, "C1") // 已用过的码
        waitFor { status.text.toString() == "配对码无效或已使用" }
        a.v<View>(R.id.btnUnpair).performClick()
        assertFalse(prefs.isPaired || prefs.deviceId.isNotEmpty())
        val m = main().get()
        assertEquals("尚未配对服务器", m.findViewById<TextView>(R.id.connectionText).text.toString())
    }

    @Test fun settingsShowsFallbackWhenErrorIsNotJson() = MockWebServer().use { ms ->
        ms.enqueue(MockResponse().setResponseCode(502).setBody("Bad Gateway"))
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        a.v<EditText>(R.id.inputServer).setText(ms.url("/").toString()); a.v<EditText>(R.id.inputCode).setText("X")
        a.v<View>(R.id.btnPair).performClick()
        waitFor { a.v<TextView>(R.id.settingsStatus).text.toString() == "配对失败（502）" }
    }

    @Test fun syncStoresThenClearsFlow() = StubServer(tmp.root, "C1").use { s ->
        val flow = File(tmp.root, "flow.json")
        flow.writeText("""{"id":"f1","name":"签到","version":3,"flow":{"name":"签到","steps":[{"type":"back"}]}}""")
        val c = main()
        pair(s.url)
        val flowText = c.get().findViewById<TextView>(R.id.flowText)
        c.get().findViewById<View>(R.id.btnSync).performClick()
        waitFor { flowText.text.toString() == "当前流程：签到  v3" }
        assertTrue(c.get().findViewById<TextView>(R.id.syncText).text.startsWith("上次同步 "))
        assertEquals("back", JSONObject(prefs.assignedFlowJson).getJSONArray("steps").getJSONObject(0).getString("type"))
        flow.delete()
        c.pause().resume()
        waitFor { flowText.text.toString() == "还没有分配已发布的流程" }
        assertEquals("", prefs.assignedFlowJson)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // 启动方式所用的图形模式
    fun frameWallReceivesAndAcks() = StubServer(tmp.root, "C1").use { s ->
        pair(s.url)
        val a = Robolectric.buildActivity(FrameActivity::class.java).setup().get()
        waitFor { prefs.lastSyncAt != 0L }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.frameEmpty).visibility)
        File(tmp.root, "frames").mkdirs()
        File(tmp.root, "frames/海边.png").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val grid = a.findViewById<GridView>(R.id.frameGrid)
        a.findViewById<View>(R.id.btnFrameSync).performClick()
        waitFor { grid.visibility == View.VISIBLE && grid.childCount == 1 }
        val root = a.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        assertEquals(40, (grid.getChildAt(0).findViewById<ImageView>(R.id.frameImage).drawable as BitmapDrawable).bitmap.width)
        assertEquals("海边", (grid.adapter.getItem(0) as LocalFrame).title)
        assertEquals("相框新收到 1 张图片", ShadowToast.getTextOfLatestToast())
        assertTrue(ApiClient(prefs).listFrames().isEmpty())
        a.findViewById<View>(R.id.btnFrameSync).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "相框已是最新" }
        assertEquals(1, grid.adapter.count)
    }

    @Test fun queuedLogsGoUpOnSync() = StubServer(tmp.root, "C1").use { s ->
        LogReporter.enqueue(app, "error", "step_failed", "点击失败")
        LogReporter.enqueue(app, "info", "run_end", "运行结束")
        pair(s.url)
        assertEquals(2, queue.length())
        main()
        waitFor { queue.length() == 0 }
    }

    private val sha = MessageDigest.getInstance("SHA-256").digest("good".toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun badHashIsNotKeptAndRetried() = MockWebServer().use { ms ->
        val list = """{"items":[{"delivery_id":"d1","title":"坏图","content_type":"image/png","sha256":"$sha","size":4}]}"""
        repeat(2) {
            ms.enqueue(MockResponse().setBody(list)); ms.enqueue(MockResponse().setBody("evil"))
        }
        prefs.serverUrl = ms.url("").toString(); prefs.deviceToken = "t"
        repeat(2) { assertEquals(0, FrameInbox.sync(app, ApiClient(prefs))) }
        assertEquals(listOf("/api/device/frames", "/api/device/frames/d1/file").let { it + it },
            List(ms.requestCount) { ms.takeRequest().path })
        assertTrue(FrameInbox.list(app).isEmpty())
    }

    @Test fun ackedFrameStaysListedWhenLaterDownloadFails() = MockWebServer().use { ms ->
        ms.enqueue(MockResponse().setBody("""{"items":[{"delivery_id":"d1","content_type":"image/png","sha256":"$sha"},""" +
            """{"delivery_id":"d2","content_type":"image/png","sha256":"$sha"}]}"""))
        ms.enqueue(MockResponse().setBody("good")); ms.enqueue(MockResponse()); ms.enqueue(MockResponse().setResponseCode(500))
        prefs.serverUrl = ms.url("").toString(); prefs.deviceToken = "t"
        assertThrows(ApiException::class.java) { FrameInbox.sync(app, ApiClient(prefs)) }
        assertEquals("/api/device/frames/d1/ack", List(3) { ms.takeRequest().path }.last())
        assertEquals(listOf("d1"), FrameInbox.list(app).map { it.deliveryId })
    }

    @Test fun logQueueCapsAndDropsOnlyAccepted() = MockWebServer().use { ms ->
        File(app.filesDir, "pending_logs.json").writeText(JSONArray(List(499) { JSONObject().put("message", "m$it") }).toString())
        repeat(2) { LogReporter.enqueue(app, "info", "e", "m${499 + it}") }
        assertEquals(500, queue.length())
        assertEquals("m1", queue.getJSONObject(0).getString("message"))
        ms.enqueue(MockResponse().setBody("""{"accepted":30}"""))
        prefs.serverUrl = ms.url("").toString(); prefs.deviceToken = "t"
        assertEquals(30, LogReporter.flush(app, ApiClient(prefs)))
        assertEquals(80, JSONObject(ms.takeRequest().body.readUtf8()).getJSONArray("logs").length())
        assertEquals(470, queue.length())
        assertEquals("m31", queue.getJSONObject(0).getString("message"))
    }
}
