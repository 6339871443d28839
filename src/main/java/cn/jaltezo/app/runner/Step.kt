/*
 * Defines a closed set of immutable step records, one data class per kind of action, each carrying
 * the shared id, optional note and onError string. Because the class is sealed, a `when` over a
 * Step can be exhaustive. IfText and Loop hold nested step lists, so steps form a tree rather than
 * a flat list.
 */
package cn.jaltezo.app.runner

/**
 * The three abstract properties let code read id, note and onError from any Step without casting
 * to a subclass.
 */
sealed class Step {
    abstract val id: String
    abstract val note: String?
    abstract val onError: String

    /**
     * Coordinates are stored as Double next to a unit string, and this type neither interprets nor
     * range-checks them.
     */
    data class Click(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val unit: String,
        val x: Double,
        val y: Double,
    ) : Step()

    data class Swipe(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val unit: String,
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val durationMs: Long,
    ) : Step()

    data class Stop(
        override val id: String,
        override val note: String?,
        override val onError: String,
    ) : Step()

    data class Back(
        override val id: String,
        override val note: String?,
        override val onError: String,
    ) : Step()

    data class Home(
        override val id: String,
        override val note: String?,
        override val onError: String,
    ) : Step()

    data class Wait(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val ms: Long,
    ) : Step()

    data class Input(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val text: String,
        val mode: String,
    ) : Step()

    /**
     * OcrFind and OcrClick have identical fields, but data-class equality also compares the class,
     * so one never equals the other.
     */
    data class OcrFind(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val text: String,
        val match: String,
        val timeoutMs: Long,
        val matchIndex: Int,
    ) : Step()

    data class OcrClick(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val text: String,
        val match: String,
        val timeoutMs: Long,
        val matchIndex: Int,
    ) : Step()

    /**
     * thenSteps and elseSteps may each be empty, and may hold further IfText or Loop entries to
     * any depth.
     */
    data class IfText(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val source: String,
        val by: String,
        val value: String,
        val match: String,
        val timeoutMs: Long,
        val thenSteps: List<Step>,
        val elseSteps: List<Step>,
    ) : Step()

    /**
     * count and untilText are nullable while maxIterations is not, so every Loop carries a bound
     * even when neither of the others is set.
     */
    data class Loop(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val count: Int?,
        val untilText: String?,
        val source: String,
        val by: String,
        val match: String,
        val maxIterations: Int,
        val steps: List<Step>,
    ) : Step()

    data class AccessibilityExists(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val by: String,
        val value: String,
        val match: String,
        val timeoutMs: Long,
        val matchIndex: Int,
    ) : Step()

    /**
     * AccessibilityClick repeats the fields of AccessibilityExists one for one, differing only in
     * its class.
     */
    data class AccessibilityClick(
        override val id: String,
        override val note: String?,
        override val onError: String,
        val by: String,
        val value: String,
        val match: String,
        val timeoutMs: Long,
        val matchIndex: Int,
    ) : Step()
}
