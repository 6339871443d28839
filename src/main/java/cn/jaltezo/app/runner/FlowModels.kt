package cn.jaltezo.app.runner

/** 步骤的可读标签。 */
fun Step.label(): String = when (this) {
    is Step.Wait -> "等待 ${ms}ms"
    is Step.Click -> "点击坐标"
    is Step.Swipe -> "滑动"
    is Step.Back -> "返回"
    is Step.Home -> "回到桌面"
    is Step.Stop -> "结束流程"
    is Step.Input -> "输入文字"
    is Step.AccessibilityClick -> "按控件点击「$value」"
    is Step.AccessibilityExists -> "等待控件「$value」"
    is Step.OcrFind -> "识字查找「$text」"
    is Step.OcrClick -> "识字点击「$text」"
    is Step.IfText -> "如果出现「$value」"
    is Step.Loop -> "循环"
}
