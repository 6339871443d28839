/*
 * Sets up the app at process start: it keeps the Application in a companion property, creates a
 * low-importance notification channel on Android O and later, and schedules SyncWorker as periodic
 * unique work. The Configuration.Provider side supplies a default WorkManager configuration.
 */
package cn.jaltezo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cn.jaltezo.app.work.SyncWorker
import java.util.concurrent.TimeUnit

class JalteZoApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        instance = this

        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                CHANNEL_RUNNING,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_channel_desc)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(chan)
        }

        // 后台拉取(WorkManager 最小 15 分钟间隔)
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        // With KEEP, a job already scheduled under this name is left as it is, so restarting the
        // app does not reset its timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "action-studio-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            req
        )
    }

    // WorkManager initialises on demand from this, so the periodic sync is enqueued even where no
    // startup provider has run.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        const val CHANNEL_RUNNING = "flow_running"
        // Set only in onCreate, so reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var instance: JalteZoApp
            private set
    }
}
