package cn.jaltezo.app.runner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract.RIL_TEXTLINE
import org.bytedeco.tesseract.global.tesseract.RIL_WORD
import org.bytedeco.tesseract.global.tesseract.TessDeleteText
import org.bytedeco.tesseract.global.tesseract.TessResultIteratorDelete
import java.io.File
import java.nio.ByteBuffer

/**
 * 识字：截一张屏，用 Tesseract（中文 + 英文）识别，按文字找出它在屏幕上的位置。
 */
object OcrReader {
    private const val LANG = "chi_sim+eng"

    private class Word(val text: String, val box: Rect)

    private var api: TessBaseAPI? = null

    /**
     * 第 index 个与 text 匹配（match 为 "equals" 或 "contains"）的文字框，屏幕坐标；没有则为 null。
     * 空白一律去掉再比，中文被拆成几个词也能按整行连起来找到。
     */
    fun findText(context: Context, text: String, match: String, index: Int): Rect? {
        val want = text.filterNot { it.isWhitespace() }
        if (want.isEmpty()) return null
        val shot = ScreenCapture.capture(context) ?: return null
        var n = 0
        for (words in recognize(context, shot)) {
            val line = words.joinToString("") { it.text }
            // 每个词在整行里的起始位置（最后一项是行长）
            val starts = words.runningFold(0) { acc, w -> acc + w.text.length }
            var from = line.indexOf(want)
            while (from >= 0) {
                val end = from + want.length
                // equals：必须正好是完整的一个或几个词
                if ((match != "equals" || (from in starts && end in starts)) && n++ == index) {
                    val hit = words.indices.filter { starts[it] < end && starts[it + 1] > from }
                    return Rect(words[hit[0]].box).apply { hit.forEach { union(words[it].box) } }
                }
                from = line.indexOf(want, from + 1)
            }
        }
        return null
    }

    /** 识别一张 ARGB_8888 截图，按行返回词和它们的框。 */
    @Synchronized
    private fun recognize(context: Context, bmp: Bitmap): List<List<Word>> {
        val tess = api ?: TessBaseAPI().also {
            if (it.Init(modelDir(context).path, LANG) != 0) {
                it.close()
                throw IllegalStateException("识字模型加载失败")
            }
            api = it
        }
        // ARGB_8888 的内存顺序就是 RGBA
        val pixels = ByteArray(bmp.byteCount)
        bmp.copyPixelsToBuffer(ByteBuffer.wrap(pixels))
        tess.SetImage(pixels, bmp.width, bmp.height, 4, bmp.rowBytes)
        tess.Recognize(null)
        val lines = ArrayList<MutableList<Word>>()
        val it = tess.GetIterator() ?: return lines
        try {
            val l = IntArray(1); val t = IntArray(1); val r = IntArray(1); val b = IntArray(1)
            do {
                if (lines.isEmpty() || it.IsAtBeginningOf(RIL_TEXTLINE)) lines.add(ArrayList())
                val p = it.GetUTF8Text(RIL_WORD) ?: continue
                val word = p.getString(Charsets.UTF_8).filterNot { c -> c.isWhitespace() }
                TessDeleteText(p)
                if (word.isNotEmpty() && it.BoundingBox(RIL_WORD, l, t, r, b)) {
                    lines.last().add(Word(word, Rect(l[0], t[0], r[0], b[0])))
                }
            } while (it.Next(RIL_WORD))
        } finally {
            TessResultIteratorDelete(it)
            tess.Clear()
        }
        return lines
    }

    /** 模型随 APK 放在 assets/tessdata；Tesseract 只认目录，首次使用时拷到 filesDir/tessdata。 */
    private fun modelDir(context: Context): File {
        val dir = File(context.filesDir, "tessdata").apply { mkdirs() }
        for (lang in LANG.split('+')) {
            val f = File(dir, "$lang.traineddata")
            if (f.exists()) continue
            val tmp = File(dir, "${f.name}.tmp")
            context.assets.open("tessdata/${f.name}").use { i -> tmp.outputStream().use { i.copyTo(it) } }
            tmp.renameTo(f)
        }
        return dir
    }
}
