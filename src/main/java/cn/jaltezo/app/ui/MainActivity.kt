/*
 * Drives the home screen. It sends first-time users to onboarding, binds the status views, wires
 * each button to FlowRunnerService, the overlay, sync, update or another screen, and repaints
 * state through refreshUi. onCreate can finish early before any view is bound, so onResume and
 * onDestroy check for that case before touching views or the receiver. Sync and update checks run
 * in lifecycleScope coroutines. Network and file work goes to Dispatchers.IO, and results come
 * back on the main thread to update text and show toasts.
 */
package cn.jaltezo.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import cn.jaltezo.app.BuildConfig
import cn.jaltezo.app.R
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.net.ApiException
import cn.jaltezo.app.overlay.OverlayPermission
import cn.jaltezo.app.runner.ScreenCapture
import cn.jaltezo.app.service.ActionAccessibilityService
import cn.jaltezo.app.service.FlowRunnerService
import cn.jaltezo.app.update.AppUpdater
import cn.jaltezo.app.work.SyncWorker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：展示连接状态、运行状态，给出“检查权限 / 同步流程 / 开始运行 / 检查更新 / 设置”等操作入口。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned before the onboarding check, so onDestroy can read it even when onCreate returned
     * early; api and updater are only set past that check.
     */
    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    private lateinit var updater: AppUpdater

    /**
     * Bound only once onboarding is done; onResume tests connectionText's initialization to detect
     * the early-finish path.
     */
    private lateinit var connectionText: TextView
    private lateinit var flowText: TextView
    private lateinit var syncText: TextView
    private lateinit var accessText: TextView
    private lateinit var overlayText: TextView
    private lateinit var runnerText: TextView
    private lateinit var btnProjection: Button

    /**
     * Replaces the runner line with the broadcast's "status" extra; an intent without that extra
     * is ignored. It is registered only after runnerText is bound.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("status") ?: return
            runnerText.text = s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = Prefs(this)
        // Returning here skips the layout, view binding and receiver registration, which the
        // guards in onResume and onDestroy rely on.
        if (!prefs.onboardingDone) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        api = ApiClient(prefs)
        updater = AppUpdater(this, api)

        connectionText = findViewById(R.id.connectionText)
        flowText = findViewById(R.id.flowText)
        syncText = findViewById(R.id.syncText)
        accessText = findViewById(R.id.accessText)
        overlayText = findViewById(R.id.overlayText)
        runnerText = findViewById(R.id.runnerText)
        btnProjection = findViewById(R.id.btnProjection)

        findViewById<Button>(R.id.btnStart).setOnClickListener { startFlow() }
        findViewById<Button>(R.id.btnPause).setOnClickListener { FlowRunnerService.pause(this) }
        findViewById<Button>(R.id.btnStop).setOnClickListener { FlowRunnerService.stop(this) }
        findViewById<Button>(R.id.btnOverlay).setOnClickListener { requestOverlayAndShow() }
        findViewById<Button>(R.id.btnFrame).setOnClickListener {
            startActivity(Intent(this, FrameActivity::class.java))
        }
        findViewById<Button>(R.id.btnSync).setOnClickListener { sync(toastOnError = true) }
        findViewById<Button>(R.id.btnUpdate).setOnClickListener { checkUpdate() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnOnboarding).setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        // 仅 Android 10 及以下显示截屏授权入口（用于识字）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            btnProjection.visibility = View.VISIBLE
            btnProjection.setOnClickListener {
                startActivity(ProjectionPermissionActivity.intent(this))
            }
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(
            this, statusReceiver, IntentFilter("cn.jaltezo.app.STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        // Mirrors the early return in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        if (prefs.onboardingDone) unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!::connectionText.isInitialized) return
        refreshUi()
        if (OverlayPermission.isGranted(this)) FlowRunnerService.showOverlay(this)
        // A silent sync on every resume while paired; errors show no toast because toastOnError is
        // false.
        if (prefs.isPaired) sync(toastOnError = false)
    }

    /**
     * Re-reads permission state and prefs on every call, so returning from a settings screen shows
     * the current values; forest marks a granted item, stamp a missing one.
     */
    private fun refreshUi() {
        val access = ActionAccessibilityService.isEnabled(this)
        accessText.text = if (access) "无障碍服务已开启" else "无障碍服务未开启，无法运行流程"
        accessText.setTextColor(ContextCompat.getColor(this,
            if (access) R.color.forest else R.color.stamp))

        val overlay = OverlayPermission.isGranted(this)
        overlayText.text = if (overlay) "悬浮窗权限已开启，可在其他应用上层使用开始 / 暂停 / 停止"
        else "悬浮窗权限未开启，无法显示悬浮球"
        overlayText.setTextColor(ContextCompat.getColor(this,
            if (overlay) R.color.forest else R.color.stamp))

        if (!prefs.isPaired) {
            connectionText.text = "尚未配对服务器"
            flowText.text = "请先在设置里填写服务器地址和配对码"
        } else {
            connectionText.text = "已连接：${prefs.serverUrl}"
            flowText.text = if (prefs.assignedFlowName.isBlank()) "还没有分配已发布的流程"
            else "当前流程：${prefs.assignedFlowName}  v${prefs.assignedFlowVersion}"
        }
        // A lastSyncAt of 0 means no sync has finished yet, and only in that case is the version
        // code appended.
        syncText.text = if (prefs.lastSyncAt == 0L) {
            "尚未同步 · 本机应用 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        } else {
            "上次同步 ${formatTime(prefs.lastSyncAt)} · 本机应用 ${BuildConfig.VERSION_NAME}"
        }
        // Overwrites whatever text the status receiver last set with the service's current status.
        runnerText.text = FlowRunnerService.currentStatus
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            btnProjection.text = if (ScreenCapture.hasPermission()) "截屏已授权（用于识字）"
            else "授权截屏（用于识字，Android 10 及以下）"
        }
    }

    /**
     * Checks run in a fixed order (accessibility, then overlay, then a synced flow), and the first
     * failing check returns before anything is started.
     */
    private fun startFlow() {
        if (!ActionAccessibilityService.isEnabled(this)) {
            Toast.makeText(this, "请先开启无障碍服务", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, OnboardingActivity::class.java))
            return
        }
        // 没有悬浮窗权限时先引导去授权
        if (!OverlayPermission.isGranted(this)) {
            // With startAfter, requestOverlayAndShow calls startFlow again only when permission is
            // already granted, so there is no loop; otherwise the user must tap Start again after
            // granting.
            requestOverlayAndShow(startAfter = true)
            return
        }
        if (prefs.assignedFlowJson.isBlank()) {
            Toast.makeText(this, "还没有已同步的已发布流程", Toast.LENGTH_LONG).show()
            return
        }
        FlowRunnerService.showOverlay(this)
        // Resume is chosen only when the service is both running and paused; every other
        // combination calls start.
        if (FlowRunnerService.running.get() && FlowRunnerService.paused.get()) {
            FlowRunnerService.resume(this)
            runnerText.text = "继续执行"
        } else {
            FlowRunnerService.start(this)
            runnerText.text = "正在启动…"
        }
    }

    /**
     * If permission is missing and prompt is true, a dialog offers the system overlay settings.
     * The overlay is not shown then, and the flow does not start.
     */
    private fun requestOverlayAndShow(prompt: Boolean = true, startAfter: Boolean = false) {
        if (OverlayPermission.isGranted(this)) {
            FlowRunnerService.showOverlay(this)
            if (startAfter) startFlow()
            else Toast.makeText(this, "已显示悬浮球", Toast.LENGTH_SHORT).show()
        } else if (prompt) {
            AlertDialog.Builder(this)
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton("去设置") { _, _ ->
                    startActivity(OverlayPermission.settingsIntent(this))
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * 上报给服务器的当前运行状态，取值：running / paused / idle。
     */
    private fun currentSyncStatus(): String = when (FlowRunnerService.state()) {
        FlowRunnerService.RunState.RUNNING -> "running"
        FlowRunnerService.RunState.PAUSED -> "paused"
        FlowRunnerService.RunState.IDLE -> "idle"
    }

    /**
     * Without pairing this returns at once, and a toast appears only for manual syncs.
     */
    private fun sync(toastOnError: Boolean) {
        if (!prefs.isPaired) {
            if (toastOnError) Toast.makeText(this, "请先配对", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                // The block returns the number of new frame images. A failing frame-inbox download
                // counts as 0 so the flow sync still succeeds, while a failing syncFlow jumps to
                // the outer catch.
                val framesReceived = withContext(Dispatchers.IO) {
                    val r = SyncWorker.syncFlow(this@MainActivity, prefs, api, currentSyncStatus())
                    // 相框：按同步结果拉取新图片，返回新收到的张数
                    try { FrameInbox.sync(this@MainActivity, api, r.frameInbox) } catch (_: Exception) { 0 }
                }
                refreshUi()
                if (toastOnError) {
                    // For a manual sync that received 3 images the toast reads "同步完成，相框新收到 3 张图片";
                    // with 0 images it reads just "同步完成".
                    val frame = if (framesReceived > 0) "，相框新收到 $framesReceived 张图片" else ""
                    Toast.makeText(this@MainActivity, "同步完成$frame", Toast.LENGTH_SHORT).show()
                } else if (framesReceived > 0) {
                    Toast.makeText(this@MainActivity, "相框新收到 $framesReceived 张图片", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (toastOnError) {
                    // ApiException messages are shown as they are; any other exception gets the
                    // sync-failed prefix before its own message.
                    val msg = (e as? ApiException)?.message ?: "同步失败：${e.message}"
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 检查更新：复用同步接口返回的更新信息，下载并校验后交给系统安装。 */
    private fun checkUpdate() {
        if (!prefs.isPaired) {
            Toast.makeText(this, "请先配对后再检查更新", Toast.LENGTH_SHORT).show()
            return
        }
        runnerText.text = "正在检查应用更新…"
        lifecycleScope.launch {
            try {
                // Calls api.sync directly rather than SyncWorker.syncFlow, so only the appUpdate
                // field of the response is used here.
                val r = withContext(Dispatchers.IO) { api.sync(currentSyncStatus()) }
                val upd = r.appUpdate
                // A null appUpdate means the server offers no package; each early exit below calls
                // refreshUi to replace the "checking" text in runnerText.
                if (upd == null) {
                    Toast.makeText(this@MainActivity, "服务器还没有托管新的安装包", Toast.LENGTH_LONG).show()
                    refreshUi(); return@launch
                }
                if (!updater.needsUpdate(upd)) {
                    Toast.makeText(this@MainActivity,
                        "已是最新版（${upd.versionName}）", Toast.LENGTH_LONG).show()
                    refreshUi(); return@launch
                }
                // Without install permission the user is sent to settings and must start the check
                // again; nothing is downloaded.
                if (!updater.canInstall()) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("需要允许安装更新")
                        .setMessage("请允许动作工坊安装来自此应用的更新，然后再检查一次。")
                        .setPositiveButton("去设置") { _, _ -> startActivity(updater.installPermissionIntent()) }
                        .setNegativeButton("取消", null)
                        .show()
                    refreshUi(); return@launch
                }
                runnerText.text = "正在下载 ${upd.versionName}…"
                // Downloading and verification run on IO, and any failure, including a failed
                // verification, lands in the catch below.
                val file = withContext(Dispatchers.IO) { updater.downloadAndVerify(upd) }
                // Opens the system installer, and the user must confirm there for the update to
                // finish.
                startActivity(updater.installIntent(file))
                Toast.makeText(this@MainActivity, "请在系统安装页确认升级", Toast.LENGTH_LONG).show()
                refreshUi()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "检查更新失败：${e.message}", Toast.LENGTH_LONG).show()
                refreshUi()
            }
        }
    }

    /**
     * Formats a millisecond timestamp as year-month-day and 24-hour time, building a fresh
     * SimpleDateFormat on each call.
     */
    private fun formatTime(ts: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(ts))
}
