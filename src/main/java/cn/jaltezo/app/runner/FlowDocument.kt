package cn.jaltezo.app.runner

/** 一份流程定义文档（对应 JSON 顶层）。 */
data class FlowDocument(
    val schemaVersion: Int,
    val name: String,
    val steps: List<Step>,
)
