/*
 * Turns flow JSON, given as text or as a JSONObject, into a FlowDocument of Step variants.
 * parse(String) wraps the text in a JSONObject and delegates to parse(JSONObject), which reads
 * top-level fields with defaults and passes the steps array to parseSteps. parseStep recurses back
 * into parseSteps for the nested then, else and loop steps arrays. Optional keys fall back to
 * defaults, while keys read with getString or getDouble throw JSONException when missing. The
 * object keeps no state.
 */
package cn.jaltezo.app.runner

import org.json.JSONArray
import org.json.JSONObject

/**
 * 流程 JSON 解析器。
 */
object FlowParser {

    /**
     * Malformed text or a non-object top level makes the JSONObject constructor throw
     * JSONException.
     */
    fun parse(json: String): FlowDocument = parse(JSONObject(json))

    /**
     * An absent schema_version gives 1, and an absent name gives 未命名流程.
     */
    fun parse(obj: JSONObject): FlowDocument = FlowDocument(
        schemaVersion = obj.optInt("schema_version", 1),
        name = obj.optString("name", "未命名流程"),
        steps = parseSteps(obj.optJSONArray("steps")),
    )

    private fun parseSteps(arr: JSONArray?): List<Step> {
        // optJSONArray yields null for a missing or non-array key, so omitted step lists become
        // empty instead of failing.
        if (arr == null) return emptyList()
        // Keeps source order; an element that is not an object throws JSONException.
        return (0 until arr.length()).map { parseStep(arr.getJSONObject(it)) }
    }

    private fun parseStep(o: JSONObject): Step {
        val id = o.optString("id", "")
        // An absent or blank note becomes null.
        val note = o.optString("note").takeIf { it.isNotBlank() }
        // A blank on_error, such as "", is replaced by "stop" as well.
        val onError = o.optString("on_error", "stop").takeIf { it.isNotBlank() } ?: "stop"
        // type is required, and an unknown value throws IllegalArgumentException. ocr_find and
        // ocr_click fall back from text to value. A loop count is null when the key is missing or
        // JSON null.
        return when (o.getString("type")) {
            "wait" -> Step.Wait(id, note, onError, o.optLong("ms", 1000))
            "click" -> Step.Click(
                id, note, onError,
                o.optString("unit", "normalized"),
                o.getDouble("x"), o.getDouble("y"),
            )
            "swipe" -> Step.Swipe(
                id, note, onError,
                o.optString("unit", "normalized"),
                o.getDouble("x1"), o.getDouble("y1"),
                o.getDouble("x2"), o.getDouble("y2"),
                o.optLong("duration_ms", 400),
            )
            "back" -> Step.Back(id, note, onError)
            "home" -> Step.Home(id, note, onError)
            "stop" -> Step.Stop(id, note, onError)
            "input" -> Step.Input(
                id, note, onError,
                o.optString("text"),
                o.optString("mode", "set"),
            )
            "accessibility_click" -> Step.AccessibilityClick(
                id, note, onError,
                o.optString("by", "text"),
                o.getString("value"),
                o.optString("match", "contains"),
                o.optLong("timeout_ms", 5000),
                o.optInt("match_index", 0),
            )
            "accessibility_exists" -> Step.AccessibilityExists(
                id, note, onError,
                o.optString("by", "text"),
                o.getString("value"),
                o.optString("match", "contains"),
                o.optLong("timeout_ms", 5000),
                o.optInt("match_index", 0),
            )
            "ocr_find" -> Step.OcrFind(
                id, note, onError,
                o.optString("text", o.optString("value")),
                o.optString("match", "contains"),
                o.optLong("timeout_ms", 8000),
                o.optInt("match_index", 0),
            )
            "ocr_click" -> Step.OcrClick(
                id, note, onError,
                o.optString("text", o.optString("value")),
                o.optString("match", "contains"),
                o.optLong("timeout_ms", 8000),
                o.optInt("match_index", 0),
            )
            "if_text" -> Step.IfText(
                id, note, onError,
                o.optString("source", "accessibility"),
                o.optString("by", "text"),
                o.getString("value"),
                o.optString("match", "contains"),
                o.optLong("timeout_ms", 2000),
                parseSteps(o.optJSONArray("then")),
                parseSteps(o.optJSONArray("else")),
            )
            "loop" -> Step.Loop(
                id, note, onError,
                if (o.has("count") && !o.isNull("count")) o.getInt("count") else null,
                o.optString("until_text").takeIf { it.isNotBlank() },
                o.optString("source", "accessibility"),
                o.optString("by", "text"),
                o.optString("match", "contains"),
                o.optInt("max_iterations", 100),
                parseSteps(o.optJSONArray("steps")),
            )
            else -> throw IllegalArgumentException("未知步骤类型：${o.optString("type")}")
        }
    }
}
