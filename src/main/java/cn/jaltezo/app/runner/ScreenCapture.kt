package cn.jaltezo.app.runner

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import cn.jaltezo.app.service.ActionAccessibilityService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 截屏：API 30+ 用无障碍服务截图，API 29 及以下用 MediaProjection。
 * capture 会阻塞调用线程（只在后台线程调用）。
 */
object ScreenCapture {
    private const val WAIT_MS = 5000L

    /** 用户同意截屏时系统交回的结果 */
    @Volatile
    private var consent: Intent? = null
    private var consentCode = 0
    private var projection: MediaProjection? = null

    /** 截屏授权（MediaProjection）是否已拿到。 */
    fun hasPermission(): Boolean = consent != null

    /** ProjectionPermissionActivity 拿到用户同意后交给这里。 */
    fun setConsent(resultCode: Int, data: Intent) {
        consentCode = resultCode
        consent = data
    }

    /** 当前屏幕的 ARGB_8888 截图；拿不到时为 null。 */
    fun capture(context: Context): Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) captureByService() else captureByProjection(context)

    @SuppressLint("NewApi")
    private fun captureByService(): Bitmap? {
        val svc = ActionAccessibilityService.instance ?: return null
        val result = LinkedBlockingQueue<Any>(1)
        // 回调直接在投递它的线程上执行，不依赖主线程
        svc.takeScreenshot(Display.DEFAULT_DISPLAY, { it.run() },
            object : AccessibilityService.TakeScreenshotCallback {
                override fun onSuccess(shot: AccessibilityService.ScreenshotResult) {
                    val buffer = shot.hardwareBuffer
                    val hw = Bitmap.wrapHardwareBuffer(buffer, shot.colorSpace)
                    buffer.close()
                    result.offer(hw?.copy(Bitmap.Config.ARGB_8888, false) ?: Unit)
                    hw?.recycle()
                }

                override fun onFailure(errorCode: Int) {
                    result.offer(Unit)
                }
            })
        return result.poll(WAIT_MS, TimeUnit.MILLISECONDS) as? Bitmap
    }

    @Suppress("DEPRECATION")
    @Synchronized
    private fun captureByProjection(context: Context): Bitmap? {
        // Android 10 起创建 MediaProjection 时须有 mediaProjection 类型的前台服务，所以等流程运行时才创建
        val data = consent ?: return null
        val mp = projection ?: context.getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(consentCode, data)?.also { projection = it } ?: return null
        val dm = DisplayMetrics()
        context.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
        val w = dm.widthPixels
        val h = dm.heightPixels
        val thread = HandlerThread("screen-capture").apply { start() }
        val handler = Handler(thread.looper)
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val result = LinkedBlockingQueue<Bitmap>(1)
        reader.setOnImageAvailableListener({ r ->
            val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // 行宽可能带填充：先按整行宽度拷贝，再裁到屏幕宽
                val plane = img.planes[0]
                val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
                full.copyPixelsFromBuffer(plane.buffer)
                result.offer(if (full.width == w) full else Bitmap.createBitmap(full, 0, 0, w, h))
            } finally {
                img.close()
            }
        }, handler)
        val vd = mp.createVirtualDisplay("jaltezo-capture", w, h, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler)
        try {
            return result.poll(WAIT_MS, TimeUnit.MILLISECONDS)
        } finally {
            vd?.release()
            reader.close()
            thread.quitSafely()
        }
    }
}
