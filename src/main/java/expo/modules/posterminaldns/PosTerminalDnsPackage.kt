/*
 * Registers a single PosTerminalDnsComponent; a new one is created on every createComponents call,
 * and the context is not used.
 */
package expo.modules.posterminaldns

import android.content.Context
import components.PosTerminalDnsComponent
import packages.ModulePackage

class PosTerminalDnsPackage : ModulePackage {
    override fun createComponents(context: Context) = listOf(
        PosTerminalDnsComponent()
    )
}
