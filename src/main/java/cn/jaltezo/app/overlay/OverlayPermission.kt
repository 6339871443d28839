/*
 * Checks whether this app may draw over other apps, and builds the system settings intent for
 * granting that permission.
 */
package cn.jaltezo.app.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OverlayPermission {
  fun isGranted(context: Context): Boolean = Settings.canDrawOverlays(context)

  /**
   * The package URI targets this app's own overlay setting.
   */
  fun settingsIntent(context: Context): Intent {
    return Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${context.packageName}")
    )
  }
}
