/*
 * Keeps local copies of server-sent image frames: the image files live in a frames folder under
 * filesDir, alongside an index.json with one JSON object per delivery. sync takes the item list
 * (passed in or fetched), downloads missing or mismatched files, verifies SHA-256, upserts and
 * saves the index, then acks each item. list reads the index back, drops entries whose file is
 * gone, and sorts newest first. decodeSampled loads a frame downscaled for display.
 */
package cn.jaltezo.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.net.FrameInboxItem
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** 把服务端推来的图片帧拉到本地 */
object FrameInbox {

    /**
     * Creates the folder on every call, so callers can write into it without checking first.
     */
    fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "frames").apply { mkdirs() }

    fun list(context: Context): List<LocalFrame> =
        load(context).let { arr ->
            val d = dir(context)
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it))?.takeIf { f -> f.file(d).isFile } }
        }.sortedByDescending { it.sentAt }

    /** 拉取未收到的帧(SHA256 校验),返回本次新增数 */
    fun sync(context: Context, api: ApiClient, inbox: List<FrameInboxItem>? = null): Int {
        val items = inbox ?: api.listFrames()
        if (items.isEmpty()) return 0
        var added = 0
        val arr = load(context)
        val d = dir(context)
        for (item in items) {
            val existing = findByDelivery(arr, item.deliveryId)
            val file = File(d, fileNameFor(item))
            // A file name that resolves outside the frames folder, such as a deliveryId with
            // "../", skips the item, which is then neither indexed nor acked.
            if (!isInside(d, file)) continue
            // Downloads when there is no index entry, the file is missing, or its hash differs
            // from the server's; a recorded file that matches is kept and not counted.
            val needDownload = existing == null || !file.isFile || !sha256(file).equals(item.sha256, ignoreCase = true)
            if (needDownload) {
                api.downloadFrame(item.downloadPath, file)
                // A download that fails the hash check is deleted and gets no index entry and no
                // ack, so the next sync tries it again.
                if (!sha256(file).equals(item.sha256, ignoreCase = true)) {
                    file.delete()
                    continue
                }
                // Counts only newly verified downloads; refreshing the index entry of an existing
                // file adds nothing.
                added++
            }
            upsert(arr, LocalFrame(item.deliveryId, item.assetId, item.title, item.contentType, item.sha256, item.size, item.sentAt, file.name))
            // The index is written before the ack, so a frame the server counts as delivered stays
            // listed even when a later item throws.
            save(context, arr)
            // Ack failures are swallowed; on the next sync the entry and file already match, so
            // the item is only acked again, not downloaded.
            try {
                api.ackFrame(item.deliveryId)
            } catch (e: Exception) {
            }
        }
        return added
    }

    /**
     * Uses two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two sample size. It returns null when decoding fails.
     */
    fun decodeSampled(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight)
        }
        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.outHeight to options.outWidth
        var size = 1
        if (height > reqHeight || width > reqWidth) {
            val halfH = height / 2
            val halfW = width / 2
            // Example: a 4000x3000 image with a 1000x750 request gives half sizes 2000x1500; size
            // goes 1→2→4, then 375<750 stops it, so the result is 1000x750.
            while (halfH / size >= reqHeight && halfW / size >= reqWidth) size *= 2
        }
        // If the bounds pass failed, the dimensions are not positive, the branch is skipped and
        // size stays 1.
        return size.coerceAtLeast(1)
    }

    private fun fileNameFor(item: FrameInboxItem): String {
        val ext = when {
            // Matched by substring, so "image/png" maps to png; an unmatched or empty type becomes
            // jpg.
            item.contentType.contains("png") -> "png"
            item.contentType.contains("gif") -> "gif"
            item.contentType.contains("webp") -> "webp"
            else -> "jpg"
        }
        return "${item.deliveryId}.$ext"
    }

    private fun isInside(dir: File, file: File): Boolean {
        // The trailing separator keeps a sibling such as "frames2" from passing the prefix test;
        // the folder itself fails it too.
        val base = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    private fun indexFile(context: Context): File = File(dir(context), "index.json")

    private fun load(context: Context): JSONArray {
        val f = indexFile(context)
        if (!f.isFile) return JSONArray()
        // A malformed index is treated as empty, and the next save overwrites it.
        return try {
            JSONArray(f.readText())
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun save(context: Context, arr: JSONArray) {
        indexFile(context).writeText(arr.toString())
    }

    private fun findByDelivery(arr: JSONArray, deliveryId: String): JSONObject? {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("deliveryId") == deliveryId) return o
        }
        return null
    }

    private fun upsert(arr: JSONArray, item: LocalFrame) {
        val existing = findByDelivery(arr, item.deliveryId)
        val obj = JSONObject()
            .put("deliveryId", item.deliveryId)
            .put("assetId", item.assetId)
            .put("title", item.title)
            .put("contentType", item.contentType)
            .put("sha256", item.sha256)
            .put("size", item.size)
            .put("sentAt", item.sentAt)
            .put("fileName", item.fileName)
        // The existing object is cleared and refilled in place, so its position in the array is
        // kept; a new delivery is appended.
        if (existing != null) {
            val keys = existing.keys().asSequence().toList()
            keys.forEach { existing.remove(it) }
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                existing.put(k, obj.get(k))
            }
        } else {
            arr.put(obj)
        }
    }

    private fun fromJson(obj: JSONObject): LocalFrame? {
        val deliveryId = obj.optString("deliveryId")
        val fileName = obj.optString("fileName")
        // Entries without a deliveryId or a fileName are dropped.
        if (deliveryId.isBlank() || fileName.isBlank()) return null
        return LocalFrame(
            deliveryId = deliveryId,
            assetId = obj.optString("assetId"),
            title = obj.optString("title", "未命名图片"),
            contentType = obj.optString("contentType"),
            sha256 = obj.optString("sha256"),
            size = obj.optLong("size"),
            sentAt = obj.optString("sentAt"),
            fileName = fileName,
        )
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Produces 64 lowercase hex characters; sync compares the result case-insensitively.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
