package cn.jaltezo.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import cn.jaltezo.app.JalteZoApp
import cn.jaltezo.app.R
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.databinding.OverlayControlsBinding
import cn.jaltezo.app.overlay.OverlayPermission
import cn.jaltezo.app.runner.FlowParser
import cn.jaltezo.app.runner.StepExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * 前台服务：在后台线程逐步运行已分配的流程，通知栏和悬浮球显示状态并可暂停 / 继续 / 停止。
 */
class FlowRunnerService : Service() {

    enum class RunState { RUNNING, PAUSED, IDLE }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> pause(this)
            ACTION_RESUME -> resume(this)
            ACTION_STOP -> stop(this)
            else -> {
                // Android 14+ 只按 dataSync 进前台（mediaProjection 类型要先有截屏授权）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFY_ID, notification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(NOTIFY_ID, notification(this))
                }
                // 已在运行时不重复启动
                if (running.compareAndSet(false, true)) launch() else publish(this, currentStatus)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor?.cancelled = true
        super.onDestroy()
    }

    private fun launch() {
        val app = applicationContext
        paused.set(false)
        val exec = StepExecutor(app, paused) { publish(app, it) }
        executor = exec
        publish(app, "正在启动…")
        Thread({
            val end = try {
                val json = Prefs(app).assignedFlowJson
                if (json.isBlank()) error("还没有已同步的已发布流程")
                exec.run(FlowParser.parse(json).steps)
                "流程已完成"
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            running.set(false)
            paused.set(false)
            publish(app, end)
            Handler(Looper.getMainLooper()).post {
                // 结束后留下空闲通知，服务退出
                if (!running.get()) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                    stopSelf()
                }
            }
        }, "flow-runner").start()
    }

    companion object {
        private const val ACTION_STATUS = "cn.jaltezo.app.STATUS"
        private const val ACTION_START = "cn.jaltezo.app.action.START"
        private const val ACTION_PAUSE = "cn.jaltezo.app.action.PAUSE"
        private const val ACTION_RESUME = "cn.jaltezo.app.action.RESUME"
        private const val ACTION_STOP = "cn.jaltezo.app.action.STOP"
        private const val NOTIFY_ID = 1001

        val running = AtomicBoolean(false)
        val paused = AtomicBoolean(false)

        @Volatile
        var currentStatus: String = "未运行"
            private set

        @Volatile
        private var executor: StepExecutor? = null
        private var overlay: OverlayControlsBinding? = null

        fun state(): RunState = when {
            !running.get() -> RunState.IDLE
            paused.get() -> RunState.PAUSED
            else -> RunState.RUNNING
        }

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, intent(ctx, ACTION_START))
        }

        fun pause(ctx: Context) {
            if (running.get() && paused.compareAndSet(false, true)) publish(ctx, currentStatus)
        }

        fun resume(ctx: Context) {
            if (running.get() && paused.compareAndSet(true, false)) publish(ctx, currentStatus)
        }

        fun stop(ctx: Context) {
            if (!running.get()) return
            executor?.cancelled = true
            paused.set(false)
        }

        private fun intent(ctx: Context, action: String) =
            Intent(ctx, FlowRunnerService::class.java).setAction(action)

        /** 状态变化：广播给主界面，更新 Prefs、通知和悬浮球 */
        private fun publish(ctx: Context, status: String) {
            val app = ctx.applicationContext
            currentStatus = status
            Prefs(app).lastStatus = state().name.lowercase()
            app.sendBroadcast(Intent(ACTION_STATUS).putExtra("status", status).setPackage(app.packageName))
            app.getSystemService(NotificationManager::class.java).notify(NOTIFY_ID, notification(app))
            Handler(Looper.getMainLooper()).post { overlay?.let { render(it, app) } }
        }

        private fun notification(ctx: Context): Notification {
            val st = state()
            val text = ctx.getString(when (st) {
                RunState.RUNNING -> R.string.notification_running
                RunState.PAUSED -> R.string.notification_paused
                RunState.IDLE -> R.string.notification_idle
            }, currentStatus)
            val b = NotificationCompat.Builder(ctx, JalteZoApp.CHANNEL_RUNNING)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(st != RunState.IDLE)
                .setOnlyAlertOnce(true)
            if (st == RunState.RUNNING) b.addAction(0, ctx.getString(R.string.action_pause), action(ctx, ACTION_PAUSE))
            if (st == RunState.PAUSED) b.addAction(0, ctx.getString(R.string.action_start), action(ctx, ACTION_RESUME))
            if (st != RunState.IDLE) b.addAction(0, ctx.getString(R.string.notification_stop), action(ctx, ACTION_STOP))
            return b.build()
        }

        private fun action(ctx: Context, action: String): PendingIntent = PendingIntent.getService(
            ctx, action.hashCode(), intent(ctx, action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /** 显示悬浮球（需悬浮窗权限，只添加一次）；主线程调用 */
        fun showOverlay(ctx: Context) {
            if (overlay != null || !OverlayPermission.isGranted(ctx)) return
            val app = ctx.applicationContext
            val prefs = Prefs(app)
            val wm = app.getSystemService(WindowManager::class.java)
            val b = OverlayControlsBinding.inflate(LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_JalteZo)))
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // 没保存过位置时放在左侧上方
                x = prefs.getOverlayX().takeIf { it != Prefs.OVERLAY_POS_UNSET } ?: 0
                y = prefs.getOverlayY().takeIf { it != Prefs.OVERLAY_POS_UNSET } ?: (app.resources.displayMetrics.heightPixels / 4)
            }
            // 点悬浮球展开，点状态栏收起；按住这两处可拖动
            val toggle = View.OnClickListener {
                prefs.setOverlayCollapsed(!prefs.getOverlayCollapsed())
                render(b, app)
            }
            val drag = dragger(wm, b.root, lp, prefs)
            for (v in listOf(b.overlayCollapsed, b.overlayStatus)) {
                v.setOnClickListener(toggle)
                v.setOnTouchListener(drag)
            }
            b.overlayStart.setOnClickListener { if (running.get() && paused.get()) resume(app) else start(app) }
            b.overlayPause.setOnClickListener { pause(app) }
            b.overlayStop.setOnClickListener { stop(app) }
            wm.addView(b.root, lp)
            overlay = b
            render(b, app)
        }

        private fun dragger(wm: WindowManager, root: View, lp: WindowManager.LayoutParams, prefs: Prefs): View.OnTouchListener {
            val slop = ViewConfiguration.get(root.context).scaledTouchSlop
            var sx = 0f
            var sy = 0f
            var ox = 0
            var oy = 0
            var moved = false
            return View.OnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; ox = lp.x; oy = lp.y; moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (e.rawX - sx).toInt()
                        val dy = (e.rawY - sy).toInt()
                        if (moved || abs(dx) > slop || abs(dy) > slop) {
                            moved = true
                            lp.x = ox + dx
                            lp.y = oy + dy
                            wm.updateViewLayout(root, lp)
                        }
                    }
                    MotionEvent.ACTION_UP -> if (moved) {
                        prefs.setOverlayX(lp.x)
                        prefs.setOverlayY(lp.y)
                    } else {
                        v.performClick()
                    }
                }
                true
            }
        }

        private fun render(b: OverlayControlsBinding, ctx: Context) {
            val collapsed = Prefs(ctx).getOverlayCollapsed()
            b.overlayCollapsed.visibility = if (collapsed) View.VISIBLE else View.GONE
            b.overlayExpanded.visibility = if (collapsed) View.GONE else View.VISIBLE
            b.overlayStatus.text = currentStatus
            val st = state()
            button(b.overlayStart, st != RunState.RUNNING, R.drawable.overlay_btn_start)
            button(b.overlayPause, st == RunState.RUNNING, R.drawable.overlay_btn_pause)
            button(b.overlayStop, st != RunState.IDLE, R.drawable.overlay_btn_stop)
        }

        /** 不适用的按钮显示为灰色且不可点 */
        private fun button(v: TextView, on: Boolean, bg: Int) {
            v.isEnabled = on
            v.setBackgroundResource(if (on) bg else R.drawable.overlay_btn_disabled)
        }
    }
}
