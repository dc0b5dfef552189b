package expo.modules.posappinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Result target for a silent `PackageInstaller` session. The outcome is only logged.
 *
 * If the OS asks for confirmation we abandon the session explicitly rather than letting it
 * wait for the user.
 */
class PosAppInstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra counts as a failure, so it is logged as a failed install.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // -1 marks a missing session ID; only a real ID is passed to abandonSession.
      val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
      Log.w("PosAppInstaller", "silent install asked for a confirmation; abandoned (session $sessionId)")
      if (sessionId >= 0) {
        // Abandon errors are logged and swallowed so onReceive never throws.
        runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
          .onFailure { Log.w("PosAppInstaller", "abandoning session $sessionId", it) }
      }
      return
    }

    if (status == PackageInstaller.STATUS_SUCCESS) {
      Log.i("PosAppInstaller", "silent install committed")
    } else {
      Log.w("PosAppInstaller", "silent install failed: status $status, $message")
    }
  }

  private companion object
}
