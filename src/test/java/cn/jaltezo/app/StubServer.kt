/*
 * Runs a Python stub server in a child process for tests: the constructor picks a port, starts the
 * process and blocks until the port accepts connections, and close() stops the process.
 */
package cn.jaltezo.app

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** 测试用：在子进程里启动 stubs/server.py（服务器替身），close 时结束它 */
class StubServer(val dataDir: File, vararg codes: String) : java.io.Closeable {
    /**
     * Binding port 0 lets the OS choose a free port, and the socket is released at once so Python
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val proc: Process = ProcessBuilder(
        "python3", "stubs/server.py", "--port", "$port",
        "--data", dataDir.absolutePath, "--codes", codes.joinToString(","),
    ).directory(File(System.getProperty("user.dir")))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    /**
     * Retries a connection every 50 ms for up to 10 s and stops early if the process has died. It
     * calls close() before throwing so no child process is left running.
     */
    init {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            try { Socket("127.0.0.1", port).close(); break } catch (e: Exception) {
                if (!proc.isAlive || System.currentTimeMillis() > end) { close(); throw IllegalStateException("stub server did not start", e) }
                Thread.sleep(50)
            }
        }
    }

    override fun close() {
        proc.destroy()
        // Waiting for exit means the stub is stopped before the next test starts.
        proc.waitFor()
    }
}
