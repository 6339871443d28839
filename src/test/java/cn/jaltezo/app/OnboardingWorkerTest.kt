package cn.jaltezo.app

import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.ui.MainActivity
import cn.jaltezo.app.ui.OnboardingActivity
import cn.jaltezo.app.work.SyncWorker
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OnboardingWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Test
    fun onboardingRowRefreshesAndContinueOpensMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)

        val ctl = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup()
        val a = ctl.get()
        val overlay = a.findViewById<TextView>(R.id.overlayState)
        assertEquals(app.getColor(R.color.stamp), overlay.currentTextColor)
        // 用户在系统设置里授权后回到引导页
        ShadowSettings.setCanDrawOverlays(true)
        ctl.pause().resume()
        assertEquals("悬浮窗权限已开启", overlay.text)
        assertEquals(app.getColor(R.color.forest), overlay.currentTextColor)

        a.findViewById<TextView>(R.id.btnContinue).performClick()
        assertTrue(prefs.onboardingDone)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun periodicSyncEnqueuedAndRuns() {
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("action-studio-sync").get().size)
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()

        // 未配对：不发任何请求，直接成功
        MockWebServer().use { mock ->
            prefs.serverUrl = mock.url("/").toString()
            assertEquals(Result.success(), runBlocking { worker.doWork() })
            assertEquals(0, mock.requestCount)
        }

        val dir = Files.createTempDirectory("stub").toFile()
        File(dir, "flow.json").writeText("""{"id":"f1","name":"签到","version":3,"flow":{"steps":[{"type":"back"}]}}""")
        StubServer(dir, "C1").use { s ->
            prefs.serverUrl = s.url
            prefs.deviceToken = ApiClient(prefs).pair(s.url, "C1", "测试机").deviceToken
            assertEquals(Result.success(), runBlocking { worker.doWork() })
            assertEquals("f1", prefs.assignedFlowId)
            assertEquals(3, prefs.assignedFlowVersion)
            assertTrue(prefs.lastSyncAt > 0)
        }
    }
}
