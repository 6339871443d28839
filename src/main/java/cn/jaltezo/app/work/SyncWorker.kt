package cn.jaltezo.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.LogReporter
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.service.FlowRunnerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 后台同步：与主界面的同步相同，只是没有界面。未配对时什么也不做。 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        if (!prefs.isPaired) return@withContext Result.success()
        val api = ApiClient(prefs)
        // 先上传本地日志，失败不影响同步
        try { LogReporter.flush(applicationContext, api) } catch (_: Exception) {}
        try {
            // The runner's in-process state, reported as running / paused / idle like MainActivity.
            val r = api.sync(FlowRunnerService.state().name.lowercase())
            prefs.lastSyncAt = System.currentTimeMillis()
            val flow = r.assignedFlow
            if (flow != null) {
                prefs.saveAssignedFlow(flow.id, flow.name, flow.version, JSONObject(flow.flowJson))
            } else {
                prefs.saveAssignedFlow("", "", 0, null)
            }
            FrameInbox.sync(applicationContext, api, r.frameInbox)
            Result.success()
        } catch (_: Exception) {
            // 服务器调用失败时交给 WorkManager 按退避策略重试
            Result.retry()
        }
    }
}
