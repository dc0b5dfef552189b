package expo.modules.poskiosklockdown

import android.app.Activity
import android.os.Bundle

/**
 * Policy-compliance step of provisioning: always reports success and finishes.
 */
class PosKioskPolicyComplianceActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // No checks run here, and the result must be set before finish() to reach the caller.
    setResult(RESULT_OK)
    finish()
  }
}
