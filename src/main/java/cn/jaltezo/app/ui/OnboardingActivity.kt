package cn.jaltezo.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.jaltezo.app.R
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.databinding.ActivityOnboardingBinding
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.overlay.OverlayPermission
import cn.jaltezo.app.service.ActionAccessibilityService
import cn.jaltezo.app.update.AppUpdater

/** 首次启动引导：逐项检查并引导开启所需权限。 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var b: ActivityOnboardingBinding
    private lateinit var prefs: Prefs
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)
        updater = AppUpdater(this, ApiClient(prefs))

        b.btnAccess.setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        b.btnOverlay.setOnClickListener { startActivity(OverlayPermission.settingsIntent(this)) }
        b.btnNotify.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        b.btnInstall.setOnClickListener { startActivity(updater.installPermissionIntent()) }
        b.btnContinue.setOnClickListener {
            prefs.onboardingDone = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // Settings pages and the permission dialog all return through onResume.
    override fun onResume() {
        super.onResume()
        show(b.accessState, ActionAccessibilityService.isEnabled(this), "无障碍服务已开启", "无障碍服务未开启，无法运行流程")
        show(b.overlayState, OverlayPermission.isGranted(this), "悬浮窗权限已开启", "悬浮窗权限未开启，无法显示悬浮球")
        // 通知权限仅 Android 13 及以上需要申请
        val notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        show(b.notifyState, notify, "通知权限已开启", "通知权限未开启，运行状态无法显示在通知栏")
        show(b.installState, updater.canInstall(), "已允许安装更新", "未允许安装更新，无法自动升级")
    }

    private fun show(v: TextView, ok: Boolean, yes: String, no: String) {
        v.text = if (ok) yes else no
        v.setTextColor(ContextCompat.getColor(this, if (ok) R.color.forest else R.color.stamp))
    }
}
