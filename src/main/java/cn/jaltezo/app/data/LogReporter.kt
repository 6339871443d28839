/*
 * Keeps client log entries in a JSON array file in the app's files directory and uploads them in
 * batches. enqueue appends an entry under the lock, drops the oldest entries beyond the cap, saves
 * the file, then calls maybeFlush. maybeFlush starts a background thread that calls flush up to
 * three times while the device is paired and entries remain. flush copies up to 80 entries from
 * the head under the lock and uploads them without holding it, then takes the lock again to remove
 * the uploaded entries. Every read and write of the file goes through the one lock object.
 */
package cn.jaltezo.app.data

import android.content.Context
import cn.jaltezo.app.net.ApiClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户端日志上报队列：本地落盘，批量上传。
 */
object LogReporter {

    /**
     * Guards each load-modify-save of the queue file, so a concurrent enqueue and flush cannot
     * overwrite each other's changes.
     */
    private val lock = Any()

    private const val FILE_NAME = "pending_logs.json"
    private const val MAX_QUEUE = 500
    /**
     * Stays true while a thread started by maybeFlush is running, and is cleared in its finally
     * block.
     */
    private val flushing = AtomicBoolean(false)

    fun enqueue(context: Context, level: String, event: String, message: String, detail: String? = null) {
        // A blank message is dropped before the file is touched, and no flush is triggered.
        if (message.isBlank()) return
        val app = context.applicationContext
        synchronized(lock) {
            val arr = loadLocked(app)
            val obj = JSONObject()
                .put("client_time", nowIso())
                .put("level", level)
                .put("event", event)
                .put("message", message.take(2000))
            if (!detail.isNullOrBlank()) {
                obj.put("detail", detail.take(4000))
            }
            arr.put(obj)
            // With 500 entries already stored, the 501st append removes index 0, the oldest entry,
            // so the newest 500 remain.
            while (arr.length() > MAX_QUEUE) {
                arr.remove(0)
            }
            saveLocked(app, arr)
        }
        // Runs outside the lock because the flush thread takes the lock itself.
        maybeFlush(app)
    }

    fun flush(context: Context, api: ApiClient): Int {
        val app = context.applicationContext
        // A null snapshot means the queue is empty, and the method returns 0 without calling the
        // API.
        val batch = synchronized(lock) { snapshotLocked(app) } ?: return 0
        if (batch.length() == 0) return 0
        // Only a count above zero changes the file, so a failed or zero upload leaves every entry
        // queued for the next attempt.
        val uploaded = api.uploadLogs(batch)
        if (uploaded > 0) {
            synchronized(lock) {
                val arr = loadLocked(app)
                // Removes the reported count of the batch's head entries from the queue, each once,
                // by content: enqueue may have trimmed some of them during the upload. Entries
                // enqueued during the upload sit at the tail and are kept.
                val sent = (0 until minOf(uploaded, batch.length())).map { batch.getJSONObject(it).toString() }.toMutableList()
                val remain = JSONArray()
                for (i in 0 until arr.length()) {
                    // The list's remove drops only the first match. With two identical entries in
                    // the batch and uploaded = 1, one copy stays queued.
                    if (!sent.remove(arr.getJSONObject(i).toString())) remain.put(arr.getJSONObject(i))
                }
                saveLocked(app, remain)
            }
        }
        return uploaded
    }

    fun maybeFlush(context: Context) {
        val app = context.applicationContext
        if (!Prefs(app).isPaired) return
        // A call made while a thread is running returns at once, and that thread's loop picks up
        // the new entries if it has attempts left.
        if (!flushing.compareAndSet(false, true)) return
        Thread({
            try {
                // One thread sends at most 3 × 80 = 240 entries, and anything left waits for a
                // later maybeFlush.
                for (attempt in 0 until 3) {
                    // Prefs is read again on each pass, so unpairing during the run stops the loop
                    // before the next upload.
                    val prefs = Prefs(app)
                    if (!prefs.isPaired) break
                    val pending = synchronized(lock) { loadLocked(app).length() }
                    if (pending == 0) break
                    flush(app, ApiClient(prefs))
                }
            } catch (_: Exception) {
            } finally {
                flushing.set(false)
            }
        }, "as-log-flush").start()
    }

    /** 取队首最多 80 条作为一批；队列为空时返回 null */
    private fun snapshotLocked(app: Context): JSONArray? {
        val arr = loadLocked(app)
        if (arr.length() == 0) return null
        val take = minOf(arr.length(), 80)
        return JSONArray().apply {
            for (i in 0 until take) put(arr.getJSONObject(i))
        }
    }

    private fun loadLocked(app: Context): JSONArray {
        val file = File(app.filesDir, FILE_NAME)
        // A missing or unparseable file reads as an empty queue, and the next save replaces it.
        if (!file.isFile) return JSONArray()
        return try {
            JSONArray(file.readText())
        } catch (_: Exception) {
            JSONArray()
        }
    }

    private fun saveLocked(app: Context, arr: JSONArray) {
        File(app.filesDir, FILE_NAME).writeText(arr.toString())
    }

    private fun nowIso(): String {
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between the calling threads.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
