package expo.modules.poskiosklockdown

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Answers the framework's provisioning-mode request: fully managed device on API 31+, a plain
 * RESULT_OK before that.
 */
class PosKioskProvisioningModeActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // EXTRA_PROVISIONING_MODE exists only from API 31, so earlier releases get a bare RESULT_OK.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Fully managed is the only mode ever requested, whatever the framework offers.
      val result = Intent().putExtra(
        DevicePolicyManager.EXTRA_PROVISIONING_MODE,
        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
      )
      setResult(RESULT_OK, result)
    } else {
      setResult(RESULT_OK)
    }
    finish()
  }
}
