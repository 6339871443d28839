/*
 * Wraps the device's HTTP API in one shared OkHttp client: pairing, sync, log upload, listing and
 * acknowledging frame images, and streamed file downloads. pair takes the server URL as an
 * argument and returns the device id and token. Every other call builds its URL from
 * prefs.serverUrl and sends prefs.deviceToken as a Bearer header, so both must be set in prefs
 * before those calls. Each call blocks the calling thread and throws ApiException on a non-2xx
 * status, using the server's "detail" text or a fallback message. JSON replies are parsed into
 * result types.
 */
package cn.jaltezo.app.net

import cn.jaltezo.app.BuildConfig
import cn.jaltezo.app.data.Prefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class ApiClient(private val prefs: Prefs) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * All calls reuse this one client, so connections are pooled. The 15 s connect timeout and 30
     * s read and write timeouts bound each blocking execute().
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** POST /api/device/pair */
    fun pair(serverUrl: String, code: String, deviceName: String): PairResult {
        val body = JSONObject()
            .put("code", code)
            .put("device_name", deviceName)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .toString()
        val request = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/api/device/pair")
            .post(body.toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(errorMessage(text, "配对失败（${resp.code}）"))
            // A successful reply that is not JSON, or that lacks device_id or device_token, throws
            // JSONException rather than ApiException.
            val json = JSONObject(text)
            return PairResult(
                deviceId = json.getString("device_id"),
                deviceToken = json.getString("device_token"),
                name = json.optString("name", deviceName),
            )
        }
    }

    /** POST /api/device/sync */
    fun sync(status: String? = null): SyncResult {
        val body = JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
        // status is added only when it is non-null, so sync() with no argument sends just the two
        // version fields.
        status?.let { body.put("status", it) }
        val request = Request.Builder()
            .url(prefs.serverUrl + "/api/device/sync")
            .addHeader("Authorization", "Bearer ${prefs.deviceToken}")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(errorMessage(text, "同步失败（${resp.code}）"))
            return parseSync(JSONObject(text))
        }
    }

    /** 下载 APK 到 dest，并通过 onProgress(已下载, 总大小) 回传进度；流式写入。 */
    fun downloadApk(downloadPath: String, dest: File, onProgress: ((Long, Long) -> Unit)? = null) {
        // A relative path such as "/api/apk/download" gets the server URL in front of it. A value
        // starting with "http" is used as it is, and the token header is sent in both cases.
        val url = if (downloadPath.startsWith("http")) downloadPath else prefs.serverUrl + downloadPath
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${prefs.deviceToken}")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("下载安装包失败（${resp.code}）")
            val body = resp.body ?: throw ApiException("安装包为空")
            // OkHttp returns -1 when the length is unknown, so onProgress can receive total = -1.
            val total = body.contentLength()
            // Creates any missing parent directories. outputStream replaces an existing file.
            dest.parentFile?.mkdirs()
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    var written = 0L
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream. The loop also stops on 0.
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        written += n
                        // Reports the running total after each chunk on the calling thread. With
                        // full 16 KiB reads, a 40 KiB file reports 16384, 32768 and then 40960.
                        onProgress?.invoke(written, total)
                    }
                }
            }
        }
    }

    /**
     * Each section is optional. A missing assigned_flow or app_update gives null, and a missing
     * frame_inbox gives an empty list. If an object is present, though, its getString, getInt or
     * getJSONObject keys throw JSONException when they are absent.
     */
    private fun parseSync(json: JSONObject): SyncResult {
        val flowObj = json.optJSONObject("assigned_flow")
        val flow = flowObj?.let {
            AssignedFlow(
                id = it.getString("id"),
                name = it.getString("name"),
                version = it.getInt("version"),
                flowJson = it.getJSONObject("flow").toString(),
            )
        }
        val updateObj = json.optJSONObject("app_update")
        val update = updateObj?.let {
            AppUpdateInfo(
                versionName = it.getString("version_name"),
                versionCode = it.getInt("version_code"),
                sha256 = it.getString("sha256"),
                size = it.optLong("size"),
                downloadPath = it.optString("download_path", "/api/apk/download"),
            )
        }
        val frames = mutableListOf<FrameInboxItem>()
        val frameArr = json.optJSONArray("frame_inbox")
        if (frameArr != null) {
            for (i in 0 until frameArr.length()) {
                // Entries that are not objects, or that have no delivery_id, are skipped.
                parseFrameItem(frameArr.optJSONObject(i))?.let { frames.add(it) }
            }
        }
        // server_time becomes "" when absent.
        return SyncResult(flow, update, json.optString("server_time"), frames)
    }

    /** POST /api/device/logs —— 把日志上报到服务端 */
    fun uploadLogs(logs: JSONArray): Int {
        val body = JSONObject().put("logs", logs).toString()
        val request = Request.Builder()
            .url(prefs.serverUrl + "/api/device/logs")
            .addHeader("Authorization", "Bearer ${prefs.deviceToken}")
            .post(body.toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(errorMessage(text, "日志上报失败（${resp.code}）"))
            // If the reply has no "accepted" field, the number of logs sent is returned.
            return JSONObject(text).optInt("accepted", logs.length())
        }
    }

    /** GET /api/device/frames —— 拉取相框图片列表 */
    fun listFrames(): List<FrameInboxItem> {
        val request = Request.Builder()
            .url(prefs.serverUrl + "/api/device/frames")
            .addHeader("Authorization", "Bearer ${prefs.deviceToken}")
            .get()
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(errorMessage(text, "获取相框失败（${resp.code}）"))
            // A reply without "items" gives an empty list.
            val arr = JSONObject(text).optJSONArray("items") ?: JSONArray()
            return (0 until arr.length()).mapNotNull { parseFrameItem(arr.optJSONObject(it)) }
        }
    }

    /** 下载一张相框图片到 dest。 */
    fun downloadFrame(downloadPath: String, dest: File) = downloadApk(downloadPath, dest)

    /** POST /api/device/frames/<id>/ack —— 确认该图片。 */
    fun ackFrame(deliveryId: String) {
        val request = Request.Builder()
            .url(prefs.serverUrl + "/api/device/frames/$deliveryId/ack")
            .addHeader("Authorization", "Bearer ${prefs.deviceToken}")
            .post("{}".toRequestBody(jsonType))
            .build()
        // On success the body is not read. It is read only to build the error message.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                throw ApiException(errorMessage(text, "确认图片失败（${resp.code}）"))
            }
        }
    }

    private fun parseFrameItem(obj: JSONObject?): FrameInboxItem? {
        obj ?: return null
        val deliveryId = obj.optString("delivery_id")
        // A missing or blank delivery_id drops the item, because the default download path and
        // ackFrame both depend on it.
        if (deliveryId.isBlank()) return null
        return FrameInboxItem(
            deliveryId = deliveryId,
            assetId = obj.optString("asset_id"),
            title = obj.optString("title", "未命名图片"),
            contentType = obj.optString("content_type"),
            sha256 = obj.optString("sha256"),
            size = obj.optLong("size"),
            sentAt = obj.optString("sent_at"),
            receivedAt = obj.optString("received_at").ifBlank { null },
            downloadPath = obj.optString("download_path", "/api/device/frames/$deliveryId/file"),
        )
    }

    private fun errorMessage(body: String, fallback: String): String {
        // If the body is JSON with "detail", that text is used. An empty or non-JSON body, or one
        // without detail, gives fallback.
        return try {
            JSONObject(body).optString("detail", fallback)
        } catch (_: Exception) {
            fallback
        }
    }
}
