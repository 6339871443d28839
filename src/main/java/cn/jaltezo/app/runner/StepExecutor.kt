package cn.jaltezo.app.runner

import android.accessibilityservice.AccessibilityService
import android.content.Context
import cn.jaltezo.app.data.LogReporter
import cn.jaltezo.app.service.ActionAccessibilityService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 逐步执行流程（在后台线程调用 run）。暂停时停在步骤之间和等待里；cancel 后抛 FlowCancelException。
 */
class StepExecutor(
    private val context: Context,
    private val paused: AtomicBoolean,
    private val onStatus: (String) -> Unit,
) {
    @Volatile
    var cancelled = false

    /** 结束流程的 stop 步骤 */
    private class EndFlow : Exception()

    /** on_error 为 stop 的步骤出错，整个流程结束 */
    private class FlowFailed(message: String) : Exception(message)

    /** 跑完全部步骤或遇到 stop 步骤时正常返回；出错结束时抛出带原因的异常 */
    fun run(steps: List<Step>) {
        try {
            runSteps(steps)
        } catch (_: EndFlow) {
        }
    }

    private fun runSteps(steps: List<Step>) {
        for (step in steps) {
            hold()
            onStatus(step.label())
            try {
                exec(step)
            } catch (e: Exception) {
                if (e is FlowCancelException || e is EndFlow || e is FlowFailed) throw e
                if (cancelled) throw FlowCancelException()
                val msg = e.message ?: e.toString()
                LogReporter.enqueue(context, "error", "step_failed:${step.id.ifBlank { step.label() }}", msg)
                if (step.onError == "stop") throw FlowFailed(msg)
            }
        }
    }

    private fun exec(step: Step) {
        when (step) {
            is Step.Wait -> sleep(step.ms)
            is Step.Click -> {
                val (x, y) = point(step.unit, step.x, step.y)
                if (!svc().tap(x, y)) error("点击失败")
            }
            is Step.Swipe -> {
                val (x1, y1) = point(step.unit, step.x1, step.y1)
                val (x2, y2) = point(step.unit, step.x2, step.y2)
                if (!svc().swipe(x1, y1, x2, y2, step.durationMs)) error("滑动失败")
            }
            is Step.Back -> if (!svc().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)) error("返回失败")
            is Step.Home -> if (!svc().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)) error("回到桌面失败")
            is Step.Stop -> throw EndFlow()
            is Step.Input -> if (!svc().input(step.text, step.mode)) error("输入失败：没有聚焦的输入框")
            is Step.AccessibilityExists ->
                poll(step.timeoutMs) { svc().find(step.by, step.value, step.match, step.matchIndex) }
                    ?: error("没有找到控件「${step.value}」")
            is Step.AccessibilityClick -> {
                val node = poll(step.timeoutMs) { svc().find(step.by, step.value, step.match, step.matchIndex) }
                    ?: error("没有找到控件「${step.value}」")
                if (!svc().click(node)) error("点击控件「${step.value}」失败")
            }
            is Step.OcrFind ->
                poll(step.timeoutMs) { OcrReader.findText(context, step.text, step.match, step.matchIndex) }
                    ?: error("没有识别到文字「${step.text}」")
            is Step.OcrClick -> {
                val r = poll(step.timeoutMs) { OcrReader.findText(context, step.text, step.match, step.matchIndex) }
                    ?: error("没有识别到文字「${step.text}」")
                if (!svc().tap(r.exactCenterX(), r.exactCenterY())) error("点击失败")
            }
            is Step.IfText -> {
                val hit = poll(step.timeoutMs) { seen(step.source, step.by, step.value, step.match).takeIf { it } }
                runSteps(if (hit != null) step.thenSteps else step.elseSteps)
            }
            is Step.Loop -> {
                val times = minOf(step.count ?: step.maxIterations, step.maxIterations)
                for (i in 0 until times) {
                    if (step.untilText != null && seen(step.source, step.by, step.untilText, step.match)) break
                    runSteps(step.steps)
                }
            }
        }
    }

    private fun svc() = ActionAccessibilityService.instance ?: error("无障碍服务未连接")

    /** normalized 按屏幕尺寸换算，其余按像素 */
    private fun point(unit: String, x: Double, y: Double): Pair<Float, Float> {
        if (unit != "normalized") return x.toFloat() to y.toFloat()
        val s = svc().screenSize()
        return (x * s.x).toFloat() to (y * s.y).toFloat()
    }

    private fun seen(source: String, by: String, value: String, match: String): Boolean =
        if (source == "ocr") OcrReader.findText(context, value, match, 0) != null
        else svc().find(by, value, match, 0) != null

    /** 反复查找直到找到或超时；暂停的时间不算 */
    private fun <T : Any> poll(timeoutMs: Long, probe: () -> T?): T? {
        var left = timeoutMs
        while (true) {
            hold()
            val t0 = System.nanoTime()
            probe()?.let { return it }
            left -= (System.nanoTime() - t0) / 1_000_000
            if (left <= 0) return null
            val d = minOf(left, POLL_MS)
            sleep(d)
            left -= d
        }
    }

    /** 暂停时停在这里；已取消时抛 FlowCancelException */
    private fun hold() {
        while (true) {
            if (cancelled) throw FlowCancelException()
            if (!paused.get()) return
            Thread.sleep(TICK_MS)
        }
    }

    /** 可暂停的等待 */
    private fun sleep(ms: Long) {
        var left = ms
        while (left > 0) {
            hold()
            val d = minOf(left, TICK_MS)
            Thread.sleep(d)
            left -= d
        }
        hold()
    }

    private companion object {
        const val TICK_MS = 50L
        const val POLL_MS = 300L
    }
}
