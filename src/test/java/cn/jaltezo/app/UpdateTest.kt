/*
 * Robolectric tests that press the update button in MainActivity and check the resulting toast.
 * The first test uses StubServer to cover both an install prompt and the "already up to date"
 * path. The second uses MockWebServer to serve a download that fails the hash check. Both tests
 * need a server URL and device token in Prefs before the activity is built, and must allow package
 * installs on the shadow package manager.
 */
package cn.jaltezo.app

import android.content.Intent
import android.widget.Button
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.ui.MainActivity
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app).apply { onboardingDone = true }

    // The shadow's flag outlives the test
    @After fun tearDown() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    @Test
    fun updateButtonInstallsNewerAndReportsLatest() {
        val dir = Files.createTempDirectory("stub").toFile()
        File(dir, "apk").mkdirs()
        // The 40,000 bytes repeat the values of i modulo 256, stored as signed bytes.
        File(dir, "apk/app.apk").writeBytes(ByteArray(40_000) { it.toByte() })
        // The assertions below need version code 5 to count as newer than the installed app, and
        // code 4 not to.
        File(dir, "apk/version.json").writeText("""{"version_code":5,"version_name":"1.0.4"}""")
        // Without this grant, the flow is not expected to reach the install intent. tearDown
        // resets the grant.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        StubServer(dir, "C1").use { s ->
            prefs.serverUrl = s.url
            // Pairs with code "C1", the code the stub was started with, and stores the returned
            // token before the activity exists.
            prefs.deviceToken = ApiClient(prefs).pair(s.url, "C1", "测试机").deviceToken
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            assertEquals("请在系统安装页确认升级", clickUpdate(main))
            // The install request must be a VIEW intent for a FileProvider content URI with the
            // APK MIME type and a read grant.
            val i = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("content://cn.jaltezo.app.fileprovider", "${i.data!!.scheme}://${i.data!!.authority}")
            assertEquals("application/vnd.android.package-archive", i.type)
            assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            // The running stub now reports code 4 with no restart.
            File(dir, "apk/version.json").writeText("""{"version_code":4,"version_name":"1.0.3"}""")
            assertEquals("已是最新版（1.0.3）", clickUpdate(main))
        }
    }

    @Test
    fun hashMismatchDeletesApk() {
        MockWebServer().use { mock ->
            mock.dispatcher = object : Dispatcher() {
                // Every path except sync, including the download path, returns this short text, so
                // the downloaded file cannot match the advertised sha256.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/device/sync" -> MockResponse().setBody("""{"app_update":{"version_name":"1.0.4",
                        "version_code":5,"sha256":"${"0".repeat(64)}","download_path":"/api/apk/download"}}""")
                    else -> MockResponse().setBody("not the hashed apk")
                }
            }
            prefs.serverUrl = mock.url("/").toString()
            prefs.deviceToken = "t"
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            assertEquals("检查更新失败：安装包校验失败，请重试", clickUpdate(main))
            // A failed check must delete the cached update-5.apk and start no install activity.
            assertFalse(File(app.cacheDir, "updates/update-5.apk").exists())
            assertEquals(null, shadowOf(main).nextStartedActivity)
        }
    }

    private fun clickUpdate(main: MainActivity): String? {
        // Resetting first keeps a toast from an earlier click from being read as this click's
        // result.
        ShadowToast.reset()
        main.findViewById<Button>(R.id.btnUpdate).performClick()
        // Waits until a toast appears. The result is null if none shows within the limit.
        idleUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }
}
