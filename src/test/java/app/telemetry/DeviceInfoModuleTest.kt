/*
 * Checks that PosDeviceInfo's getTelemetry reports the battery, memory, storage and system
 * readings that Stage's host provides. A module bound to an AppContext with no context resolves an
 * empty map instead of rejecting.
 */
package app.telemetry

import example.Stage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoModuleTest {
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  @Test
  @Suppress("UNCHECKED_CAST")
  fun telemetryReadsTheHostsReadings() {
    val telemetry = stage.call("PosDeviceInfo", "getTelemetry").value as Map<String, Any?>
    assertEquals(
      listOf(80, true, "ac", 4096L, 1536L, 35, "SUNMI"),
      listOf("battery_level", "charging", "battery_source", "ram_total_mb", "ram_free_mb", "sdk_int", "manufacturer")
        .map { telemetry[it] },
    )
    // The storage total is a Long in megabytes and is compared on its own, apart from the list
    // above.
    assertEquals(3906L, telemetry["storage_total_mb"])
  }

  @Test
  fun withoutAContextTheMapIsEmpty() {
    val module = DeviceInfoModule().apply { appContext = AppContext(null) }
    var result: Any? = null
    // The function is called directly with a Promise whose reject throws, so any rejection fails
    // the test instead of quietly leaving result null.
    module.moduleDefinition.functions.getValue("getTelemetry").call(emptyList(), object : Promise {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String, message: String?, cause: Throwable?) = error(code)
    })
    assertEquals(emptyMap<String, Any?>(), result)
  }
}
