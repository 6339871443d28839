package cn.jaltezo.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import cn.jaltezo.app.runner.ScreenCapture

/**
 * 透明页：向系统申请截屏授权（Android 10 及以下识字用），结果交给 ScreenCapture 后关闭。
 */
class ProjectionPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建时系统授权页已经打开，不再重复申请
        if (savedInstanceState == null) {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            @Suppress("DEPRECATION")
            startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CAPTURE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE) {
            // 拒绝时什么都不做，保持未授权
            if (resultCode == RESULT_OK && data != null) ScreenCapture.setConsent(resultCode, data)
            finish()
        }
    }

    companion object {
        private const val REQUEST_CAPTURE = 1

        fun intent(context: Context): Intent = Intent(context, ProjectionPermissionActivity::class.java)
    }
}
