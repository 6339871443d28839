/*
 * Exception with the fixed message 已停止 and no cause.
 */
package cn.jaltezo.app.runner

class FlowCancelException : Exception("已停止")
