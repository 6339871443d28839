/*
 * Wraps one private SharedPreferences store that holds the server address, pairing credentials,
 * the assigned flow and the floating overlay's position and collapsed state. Each property reads
 * the store on every access, returning an empty string, 0 or false when the key is unset. Writes
 * use apply(), which updates the in-memory values at once and writes them to disk in the
 * background. isPaired depends on the token and the server URL. clearPairing drops the token, the
 * device id and the flow data but keeps the server URL, so the device can pair again.
 */
package cn.jaltezo.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 本地偏好存储（SharedPreferences）。
 */
class Prefs(context: Context) {
    /**
     * Uses the application context, so a Prefs object does not hold on to an Activity. Every
     * instance opens the same named store, so new instances see values written by earlier ones.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("action_studio", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString(KEY_SERVER, "") ?: ""
        set(value) = sp.edit().putString(KEY_SERVER, value.trim().trimEnd('/')).apply()

    var pairingCode: String
        get() = sp.getString(KEY_CODE, "") ?: ""
        set(value) = sp.edit().putString(KEY_CODE, value.trim()).apply()

    var deviceName: String
        get() = sp.getString(KEY_NAME, "") ?: ""
        set(value) = sp.edit().putString(KEY_NAME, value.trim()).apply()

    /**
     * The id and the token are stored exactly as given, with no trimming, unlike the server URL,
     * code and name.
     */
    var deviceId: String
        get() = sp.getString(KEY_DEVICE_ID, "") ?: ""
        set(value) = sp.edit().putString(KEY_DEVICE_ID, value).apply()

    var deviceToken: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(value) = sp.edit().putString(KEY_TOKEN, value).apply()

    var lastSyncAt: Long
        get() = sp.getLong(KEY_SYNC_AT, 0)
        set(value) = sp.edit().putLong(KEY_SYNC_AT, value).apply()

    var lastStatus: String
        get() = sp.getString(KEY_STATUS, "") ?: ""
        set(value) = sp.edit().putString(KEY_STATUS, value).apply()

    /** 分配的流程 JSON（原始字符串） */
    var assignedFlowJson: String
        get() = sp.getString(KEY_FLOW, "") ?: ""
        set(value) = sp.edit().putString(KEY_FLOW, value).apply()

    var assignedFlowName: String
        get() = sp.getString(KEY_FLOW_NAME, "") ?: ""
        set(value) = sp.edit().putString(KEY_FLOW_NAME, value).apply()

    var assignedFlowVersion: Int
        get() = sp.getInt(KEY_FLOW_VER, 0)
        set(value) = sp.edit().putInt(KEY_FLOW_VER, value).apply()

    var assignedFlowId: String
        get() = sp.getString(KEY_FLOW_ID, "") ?: ""
        set(value) = sp.edit().putString(KEY_FLOW_ID, value).apply()

    var onboardingDone: Boolean
        get() = sp.getBoolean(KEY_ONBOARD, false)
        set(value) = sp.edit().putBoolean(KEY_ONBOARD, value).apply()

    /**
     * Needs both values. After clearPairing the token is blank, so this is false even though
     * serverUrl is still set.
     */
    val isPaired: Boolean
        get() = deviceToken.isNotBlank() && serverUrl.isNotBlank()

    /**
     * Each assignment is its own edit and apply. A null flowObject stores the empty string, which
     * reads the same as never assigned.
     */
    fun saveAssignedFlow(id: String, name: String, version: Int, flowObject: JSONObject?) {
        assignedFlowId = id
        assignedFlowName = name
        assignedFlowVersion = version
        assignedFlowJson = flowObject?.toString() ?: ""
    }

    /**
     * Leaves serverUrl, pairingCode, deviceName, lastSyncAt, lastStatus, onboardingDone and the
     * overlay settings as they are. The flow version is set to 0 rather than removed, which reads
     * the same as unset.
     */
    fun clearPairing() {
        sp.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_FLOW)
            .remove(KEY_FLOW_NAME)
            .remove(KEY_FLOW_ID)
            .putInt(KEY_FLOW_VER, 0)
            .apply()
    }

    /**
     * Returns OVERLAY_POS_UNSET until a coordinate has been saved.
     */
    fun getOverlayX(): Int = sp.getInt(KEY_OVERLAY_X, OVERLAY_POS_UNSET)
    fun setOverlayX(v: Int) = sp.edit().putInt(KEY_OVERLAY_X, v).apply()

    fun getOverlayY(): Int = sp.getInt(KEY_OVERLAY_Y, OVERLAY_POS_UNSET)
    fun setOverlayY(v: Int) = sp.edit().putInt(KEY_OVERLAY_Y, v).apply()

    /**
     * An overlay with no saved state starts collapsed.
     */
    fun getOverlayCollapsed(): Boolean = sp.getBoolean(KEY_OVERLAY_COLLAPSED, true)
    fun setOverlayCollapsed(v: Boolean) = sp.edit().putBoolean(KEY_OVERLAY_COLLAPSED, v).apply()

    /**
     * These strings are the names stored on the device, so renaming one makes its previously saved
     * value unreadable.
     */
    companion object {
        private const val KEY_SERVER = "server_url"
        private const val KEY_CODE = "pairing_code"
        private const val KEY_NAME = "device_name"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_SYNC_AT = "last_sync_at"
        private const val KEY_STATUS = "last_status"
        private const val KEY_FLOW = "assigned_flow_json"
        private const val KEY_FLOW_NAME = "assigned_flow_name"
        private const val KEY_FLOW_VER = "assigned_flow_version"
        private const val KEY_FLOW_ID = "assigned_flow_id"
        private const val KEY_ONBOARD = "onboarding_done"

        private const val KEY_OVERLAY_X = "overlay_x"
        private const val KEY_OVERLAY_Y = "overlay_y"
        private const val KEY_OVERLAY_COLLAPSED = "overlay_collapsed"
        /** 未保存过悬浮球坐标 */
        const val OVERLAY_POS_UNSET = -1
    }
}
