package cn.jaltezo.app

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Application
import android.graphics.RectF
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.databinding.OverlayControlsBinding
import cn.jaltezo.app.service.ActionAccessibilityService
import cn.jaltezo.app.service.FlowRunnerService
import cn.jaltezo.app.service.FlowRunnerService.RunState
import cn.jaltezo.app.ui.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** 运行流程和悬浮控件：Robolectric 的无障碍影子充当其他应用的屏幕 */
@RunWith(RobolectricTestRunner::class)
class RunnerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var svc: ActionAccessibilityService
    private lateinit var main: MainActivity
    private val root = AccessibilityNodeInfo.obtain()
    private val edit = node("ab", root) { isEditable = true; isFocused = true }

    init {
        node("确定", root) // 不可点击：点到它可点击的父级 root
    }

    private fun node(text: String, parent: AccessibilityNodeInfo, init: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply { this.text = text; init(); shadowOf(parent).addChild(this) }

    private val actions get() = shadowOf(svc).globalActionsPerformed.toList()
    private val status get() = main.findViewById<TextView>(R.id.runnerText).text.toString()

    @Before
    fun setUp() {
        // 上一个测试留下的静态状态
        FlowRunnerService.running.set(false)
        dropOverlay()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "cn.jaltezo.app/.service.ActionAccessibilityService")
        ShadowSettings.setCanDrawOverlays(true)
        Prefs(app).onboardingDone = true
        svc = Robolectric.setupService(ActionAccessibilityService::class.java).also { it.onServiceConnected() }
        root.isClickable = true
        shadowOf(svc).setRootInActiveWindow(root)
    }

    private fun dropOverlay() =
        FlowRunnerService::class.java.getDeclaredField("overlay").apply { isAccessible = true }.set(null, null)

    /** 主界面点开始，再替系统启动服务 */
    private fun start(steps: String) {
        Prefs(app).saveAssignedFlow("f1", "测试流程", 1, JSONObject("""{"steps":$steps}"""))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(R.id.btnStart)
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == FlowRunnerService::class.java.name }
        Robolectric.buildService(FlowRunnerService::class.java, intent).create().startCommand(0, 1)
    }

    private fun click(id: Int) = main.findViewById<Button>(id).performClick()

    private fun until(cond: () -> Boolean) {
        assertTrue("超时：$status", idleUntil(15000, cond))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun flowRunsEveryStepToTheEnd() {
        start("""[
            {"type":"accessibility_click","value":"确定","match":"equals"},
            {"type":"click","x":0.5,"y":0.5},
            {"type":"swipe","unit":"px","x1":10,"y1":20,"x2":30,"y2":40,"duration_ms":100},
            {"type":"back"},
            {"type":"input","text":"你好","mode":"append"},
            {"type":"if_text","value":"确定","timeout_ms":200,"then":[{"type":"home"}],"else":[{"type":"back"}]},
            {"type":"if_text","value":"没有","timeout_ms":200,"then":[{"type":"home"}],"else":[{"type":"back"}]},
            {"type":"loop","count":2,"steps":[{"type":"wait","ms":10},{"type":"back"}]},
            {"type":"wait","ms":50}]""")
        until { status == "流程已完成" }
        assertEquals(RunState.IDLE, FlowRunnerService.state())
        assertEquals("idle", Prefs(app).lastStatus)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(root).performedActions)
        val set = shadowOf(edit).performedActionsWithArgs.single()
        assertEquals("ab你好", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), actions)
        // 屏幕 320x470：归一化 0.5 点在中心；滑动按像素
        val bounds = shadowOf(svc).gesturesDispatched.map { g ->
            RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }
        }
        assertEquals(listOf(RectF(160f, 235f, 160f, 235f), RectF(10f, 20f, 30f, 40f)), bounds)
    }

    @Test
    fun pauseHoldsResumeContinuesStopEnds() {
        start("""[{"type":"wait","ms":1000},{"type":"back"},{"type":"wait","ms":20000},{"type":"home"}]""")
        until { status == "等待 1000ms" }
        click(R.id.btnPause)
        Thread.sleep(1500)
        until { FlowRunnerService.state() == RunState.PAUSED }
        assertEquals(emptyList<Int>(), actions)
        assertEquals("paused", Prefs(app).lastStatus)
        click(R.id.btnStart)
        until { status == "等待 20000ms" }
        assertEquals(listOf(GLOBAL_ACTION_BACK), actions)
        click(R.id.btnStop)
        until { status == "已停止" }
        assertEquals(RunState.IDLE, FlowRunnerService.state())
        assertEquals(listOf(GLOBAL_ACTION_BACK), actions)
    }

    @Test
    fun onErrorStopEndsOtherValuesGoOn() {
        start("""[{"type":"accessibility_click","value":"无此控件","timeout_ms":100,"on_error":"skip"},
            {"type":"back"},
            {"type":"accessibility_exists","value":"无此控件","timeout_ms":100},
            {"type":"home"}]""")
        until { status == "没有找到控件「无此控件」" && FlowRunnerService.state() == RunState.IDLE }
        assertEquals(listOf(GLOBAL_ACTION_BACK), actions)
        assertEquals(2, JSONArray(File(app.filesDir, "pending_logs.json").readText()).length())
    }

    @Test
    fun overlayShowsTogglesAndKeepsItsPlace() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views }
        val view = views().single { it.id == R.id.overlayRoot }
        val b = OverlayControlsBinding.bind(view)
        val lp = view.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        assertEquals(View.GONE, b.overlayExpanded.visibility)
        b.overlayCollapsed.performClick()
        assertEquals(View.VISIBLE, b.overlayExpanded.visibility)
        assertFalse(Prefs(app).getOverlayCollapsed())
        assertTrue(b.overlayStart.isEnabled)
        assertFalse(b.overlayPause.isEnabled || b.overlayStop.isEnabled)
        // 拖动状态栏
        val (x0, y0) = lp.x to lp.y
        for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 50f, 50f), Triple(MotionEvent.ACTION_MOVE, 150f, 250f),
                Triple(MotionEvent.ACTION_UP, 150f, 250f))) {
            b.overlayStatus.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        }
        assertEquals(x0 + 100 to y0 + 200, Prefs(app).getOverlayX() to Prefs(app).getOverlayY())
        b.overlayStatus.performClick()
        assertEquals(View.VISIBLE, b.overlayCollapsed.visibility)
        // 再次显示（如进程重启）时用保存的位置
        dropOverlay()
        FlowRunnerService.showOverlay(app)
        val again = views().last { it.id == R.id.overlayRoot }.layoutParams as WindowManager.LayoutParams
        assertEquals(x0 + 100 to y0 + 200, again.x to again.y)
    }
}
