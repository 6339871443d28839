/*
 * One index entry for a downloaded frame; file resolves its stored name inside a given folder.
 */
package cn.jaltezo.app.data

import java.io.File

data class LocalFrame(
    val deliveryId: String,
    val assetId: String,
    val title: String,
    val contentType: String,
    val sha256: String,
    val size: Long,
    val sentAt: String,
    val fileName: String,
) {
    fun file(dir: File): File = File(dir, fileName)
}
