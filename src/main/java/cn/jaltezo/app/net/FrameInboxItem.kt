/*
 * Holds the delivery and asset details of one inbox entry; only receivedAt may be null.
 */
package cn.jaltezo.app.net

data class FrameInboxItem(
  val deliveryId: String,
  val assetId: String,
  val title: String,
  val contentType: String,
  val sha256: String,
  val size: Long,
  val sentAt: String,
  val receivedAt: String?,
  val downloadPath: String
)
