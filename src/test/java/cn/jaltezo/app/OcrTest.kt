package cn.jaltezo.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.HardwareBuffer
import android.os.Build
import android.provider.Settings
import android.widget.Button
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.runner.ScreenCapture
import cn.jaltezo.app.service.ActionAccessibilityService
import cn.jaltezo.app.service.FlowRunnerService
import cn.jaltezo.app.ui.MainActivity
import cn.jaltezo.app.ui.ProjectionPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [OcrTest.ShadowScreen::class])
class OcrTest {
    /** 屏幕像素归宿主：无障碍截图的 HardwareBuffer 转成 Bitmap 时换成测试画好的屏幕 */
    @Implements(value = Bitmap::class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    class ShadowScreen : ShadowNativeBitmap() {
        companion object {
            var screen: Bitmap? = null

            @JvmStatic
            @Implementation
            fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = screen?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }

    /** 在 (x, y) 处画字，返回它的外框 */
    private fun Canvas.word(s: String, x: Float, y: Float) = Rect().also {
        paint.getTextBounds(s, 0, s.length, it)
        it.offset(x.toInt(), y.toInt())
        drawText(s, x, y, paint)
    }

    @Test
    fun ocrStepsTapRecognisedWords() {
        val shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        val c = Canvas(shot).apply { drawColor(Color.WHITE) }
        c.word("开始", 80f, 200f)
        val task = c.word("任务", 80f + paint.measureText("开始"), 200f)
        val sign = c.word("Sign in", 420f, 200f)
        val settings = c.word("设置", 80f, 600f)
        ShadowScreen.screen = shot
        // 用户在系统设置里开启无障碍服务和悬浮窗
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, ActionAccessibilityService::class.java).flattenToString())
        ShadowSettings.setCanDrawOverlays(true)
        val svc = Robolectric.setupService(ActionAccessibilityService::class.java).apply { onServiceConnected() }
        Prefs(app).apply {
            onboardingDone = true
            assignedFlowJson = """{"steps":[
              {"type":"ocr_find","text":"开始任务","timeout_ms":3000},
              {"type":"ocr_click","text":"Sign in","match":"equals","timeout_ms":3000},
              {"type":"if_text","source":"ocr","value":"退出登录","timeout_ms":100,
               "then":[{"type":"click","unit":"px","x":1,"y":1}],"else":[{"type":"ocr_click","text":"设置"}]},
              {"type":"ocr_click","text":"退出登录","timeout_ms":100,"on_error":"continue"},
              {"type":"ocr_click","text":"任务","match":"equals"}]}"""
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnStart).performClick()
        Robolectric.buildService(FlowRunnerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil(120_000) { !FlowRunnerService.running.get() }
        assertEquals("流程已完成", FlowRunnerService.currentStatus)
        val taps = shadowOf(svc).gesturesDispatched.map { g ->
            RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }
        }
        assertEquals(3, taps.size)
        listOf(sign, settings, task).zip(taps).forEach { (box, t) ->
            assertTrue("$t in $box", box.contains(t.centerX().toInt(), t.centerY().toInt()))
        }
    }

    @Test
    fun projectionConsentFromMainScreen() {
        Prefs(app).onboardingDone = true
        // 装在 Android 10 上：授权入口只在这时显示；应用自己的签名权限安装时即授予
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        shadowOf(app).grantPermissions("${app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            val btn = main.get().findViewById<Button>(R.id.btnProjection)
            for (granted in listOf(false, true)) {
                btn.performClick()
                val a = Robolectric.buildActivity(ProjectionPermissionActivity::class.java,
                    shadowOf(app).nextStartedActivity).setup().get()
                shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent,
                    if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
                assertTrue(a.isFinishing)
                assertEquals(granted, ScreenCapture.hasPermission())
                main.pause().resume()
            }
            assertEquals("截屏已授权（用于识字）", btn.text)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
