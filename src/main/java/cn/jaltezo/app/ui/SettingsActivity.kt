/*
 * Lets the user enter a server address, pairing code and device name, saves them through Prefs,
 * and redeems the code with the server. onCreate fills the fields from Prefs and wires the two
 * buttons. pair() checks the input, saves it, then calls ApiClient on the IO dispatcher inside
 * lifecycleScope and stores the returned device id, token and name. Unpairing clears only the
 * stored pairing, and every outcome is shown in the one status view.
 */
package cn.jaltezo.app.ui

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.jaltezo.app.R
import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.net.ApiClient
import cn.jaltezo.app.net.ApiException
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: server URL, pairing-code redemption and unpair.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * This is set in onCreate, so any earlier access throws UninitializedPropertyAccessException.
     */
    internal lateinit var prefs: Prefs
    private lateinit var inputServer: TextInputEditText
    private lateinit var inputCode: TextInputEditText
    private lateinit var inputName: TextInputEditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)

        inputServer = findViewById(R.id.inputServer)
        inputCode = findViewById(R.id.inputCode)
        inputName = findViewById(R.id.inputName)
        status = findViewById(R.id.settingsStatus)

        inputServer.setText(prefs.serverUrl)
        inputCode.setText(prefs.pairingCode)
        // A blank stored name is shown as the default name built from the device model.
        inputName.setText(prefs.deviceName.ifBlank { defaultName() })

        if (prefs.isPaired) {
            status.text = "已配对（设备 ${prefs.deviceName}）。更换服务器或设备请先解除配对。"
        }

        findViewById<Button>(R.id.btnPair).setOnClickListener { pair() }
        findViewById<Button>(R.id.btnUnpair).setOnClickListener {
            prefs.clearPairing()
            status.text = "已解除配对。流程不会再同步，需要重新输入配对码。"
        }
    }

    /**
     * The literal fallback is used if Build.MODEL is null.
     */
    private fun defaultName(): String = "动作工坊 · ${Build.MODEL ?: "设备"}"

    private fun pair() {
        val server = inputServer.text?.toString()?.trim().orEmpty().trimEnd('/')
        val code = inputCode.text?.toString()?.trim().orEmpty()
        val name = inputName.text?.toString()?.trim().orEmpty().ifBlank { defaultName() }
        if (server.isBlank() || code.isBlank()) {
            status.text = "请填写服务器地址和配对码"
            return
        }
        // Inputs are saved before the request, so they stay filled in even when pairing fails. A
        // new server address first drops the old pairing, whose token belongs to the old server.
        if (server != prefs.serverUrl) prefs.clearPairing()
        prefs.serverUrl = server
        prefs.pairingCode = code
        prefs.deviceName = name
        status.text = "正在配对…"
        lifecycleScope.launch {
            try {
                // Only the request runs on IO; the coroutine resumes on the main thread to update
                // status, and it is cancelled when the activity is destroyed.
                val r = withContext(Dispatchers.IO) { ApiClient(prefs).pair(server, code, name) }
                prefs.deviceId = r.deviceId
                prefs.deviceToken = r.deviceToken
                // The name the server returns replaces the one the user typed.
                prefs.deviceName = r.name
                status.text = "配对成功。返回首页后可同步已发布的流程。"
            } catch (e: ApiException) {
                status.text = e.message
            } catch (e: Exception) {
                status.text = "无法连接服务器：${e.message}"
            }
        }
    }
}
