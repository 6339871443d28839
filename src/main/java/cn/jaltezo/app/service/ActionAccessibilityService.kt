package cn.jaltezo.app.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 无障碍服务：替流程在其他应用里点击、滑动、返回、输入和查找控件。
 */
class ActionAccessibilityService : AccessibilityService() {

    public override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** 屏幕尺寸（像素） */
    @Suppress("DEPRECATION")
    fun screenSize(): Point {
        val dm = DisplayMetrics()
        getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
        return Point(dm.widthPixels, dm.heightPixels)
    }

    fun tap(x: Float, y: Float): Boolean = gesture(Path().apply { moveTo(x, y) }, 50)

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long): Boolean =
        gesture(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, ms.coerceAtLeast(1))

    /** 发出手势；完成回调最多等到手势时长之后 500ms，没回调时以发出成功为准 */
    private fun gesture(path: Path, ms: Long): Boolean {
        val g = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build()
        val done = CountDownLatch(1)
        var ok = true
        val cb = object : GestureResultCallback() {
            override fun onCompleted(d: GestureDescription?) = done.countDown()
            override fun onCancelled(d: GestureDescription?) { ok = false; done.countDown() }
        }
        if (!dispatchGesture(g, cb, null)) return false
        done.await(ms + 500, TimeUnit.MILLISECONDS)
        return ok
    }

    /** 向当前聚焦的输入框输入：set 替换，append 追加 */
    fun input(text: String, mode: String): Boolean {
        val node = nodes().firstOrNull { it.isFocused && it.isEditable } ?: return false
        val hint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && node.isShowingHintText
        val old = if (mode == "append" && !hint) node.text?.toString().orEmpty() else ""
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, old + text)
        }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** 按文字（text）、控件 id（id）或描述（desc）找第 index 个匹配（equals / contains）的控件 */
    fun find(by: String, value: String, match: String, index: Int): AccessibilityNodeInfo? =
        nodes().filter { n ->
            val s = when (by) {
                "id" -> n.viewIdResourceName
                "desc" -> n.contentDescription
                else -> n.text
            }?.toString() ?: return@filter false
            if (match == "equals") s == value else s.contains(value)
        }.getOrNull(index)

    /** 点击控件本身，不可点击时点最近的可点击上级 */
    fun click(node: AccessibilityNodeInfo): Boolean {
        var n: AccessibilityNodeInfo? = node
        while (n != null && !n.isClickable) n = n.parent
        return (n ?: node).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    /** 当前窗口的全部控件，先序 */
    private fun nodes(n: AccessibilityNodeInfo? = rootInActiveWindow,
                      out: MutableList<AccessibilityNodeInfo> = ArrayList()): List<AccessibilityNodeInfo> {
        if (n != null) {
            out.add(n)
            for (i in 0 until n.childCount) nodes(n.getChild(i), out)
        }
        return out
    }

    companion object {
        /** 已连接的服务实例；未连接时为 null */
        @Volatile
        var instance: ActionAccessibilityService? = null
            private set

        /** 系统设置里是否已开启本服务 */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, ActionAccessibilityService::class.java)
            val list = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return list.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
