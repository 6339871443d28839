package cn.jaltezo.app.net

/**
 * App update offer parsed from the app_update object of a sync reply.
 */
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val sha256: String,
    val size: Long,
    val downloadPath: String,
)
