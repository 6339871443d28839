/*
 * Bundles nullable flow, update and server time; frameInbox defaults to an empty list when
 * omitted.
 */
package cn.jaltezo.app.net

data class SyncResult(
  val assignedFlow: AssignedFlow?,
  val appUpdate: AppUpdateInfo?,
  val serverTime: String?,
  val frameInbox: List<FrameInboxItem> = emptyList()
)
