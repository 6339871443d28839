package cn.jaltezo.app.net

/**
 * Flow assignment from a sync reply, with the flow kept as JSON text.
 */
data class AssignedFlow(
    val id: String,
    val name: String,
    val version: Int,
    val flowJson: String, // 原始流程 JSON
)
