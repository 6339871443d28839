package cn.jaltezo.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cn.jaltezo.app.data.FrameInbox
import cn.jaltezo.app.data.LogReporter
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.net.SyncResult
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
        try {
            // The runner's in-process state, reported as running / paused / idle like MainActivity.
            val r = syncFlow(applicationContext, prefs, api, FlowRunnerService.state().name.lowercase())
            FrameInbox.sync(applicationContext, api, r.frameInbox)
            Result.success()
        } catch (_: Exception) {
            // 服务器调用失败时交给 WorkManager 按退避策略重试
            Result.retry()
        }
    }

    companion object {
        /** 主界面与后台共用的同步步骤，在 IO 线程调用；相框由调用方按各自的出错方式拉取 */
        fun syncFlow(context: Context, prefs: Prefs, api: ApiClient, status: String): SyncResult {
            // 先上传本地日志，失败不影响同步
            try { LogReporter.flush(context, api) } catch (_: Exception) {}
            val r = api.sync(status)
            // This is stamped as soon as the server answers, before the assigned flow and
            // frames are stored.
            prefs.lastSyncAt = System.currentTimeMillis()
            val flow = r.assignedFlow
            if (flow != null) {
                prefs.saveAssignedFlow(flow.id, flow.name, flow.version, JSONObject(flow.flowJson))
            } else {
                // If the server assigns no flow, the stored flow is cleared, and startFlow
                // then refuses to run.
                prefs.saveAssignedFlow("", "", 0, null)
            }
            return r
        }
    }
}
