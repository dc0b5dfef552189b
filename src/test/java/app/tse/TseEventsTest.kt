/*
 * Checks how PosTse reacts to the USB devices, storage volumes and permissions that Stage
 * simulates. Scan lists devices and volumes, and the storage and USB permission requests report
 * their outcome as values. Attach, detach and unmount broadcasts become onTseEvent events. The
 * last test destroys the host first and expects no events, so broadcast listening ends with the
 * module.
 */
package app.tse

import android.provider.Settings
import example.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TseEventsTest {
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("PosTse", function, *args)

  @Test
  @Suppress("UNCHECKED_CAST")
  fun scanListsSticksDevicesAndVolumes() {
    // The 0x1370/0x0505 pair is the one scan flags as knownTse; the second device is not
    // recognised.
    stage.attachUsb("stick", 0x1370, 0x0505)
    stage.attachUsb("other", 0x1234, 0x5678)
    val status = call("scan").value as Map<String, Any?>
    val usb = (status["usb"] as List<Map<String, Any?>>).associate { it["deviceName"] to listOf(it["knownTse"], it["hasPermission"]) }
    assertEquals(mapOf("stick" to listOf(true, true), "other" to listOf(false, false)), usb)
    val volumes = (status["volumes"] as List<Map<String, Any?>>).map { it["path"] to it["tse"] }
    // Only the stick's volume carries a tse flag; the SD card's entry is null, not false.
    assertEquals(listOf(stage.stick.dir.path to true, stage.sdCard.path to null), volumes)
  }

  @Test
  fun storageAccessOpensTheSettingsOnlyWhenMissing() {
    stage.setAllFilesAccess(false)
    // Without all-files access the call answers "denied" and starts the settings screen for that
    // permission. Until access is given, opening a volume is refused with PERMISSION_REQUIRED.
    assertEquals("denied", call("requestStorageAccess").value)
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(stage.app).nextStartedActivity.action)
    assertEquals("PERMISSION_REQUIRED", call("open", mapOf("kind" to "volume", "path" to stage.stick.dir.path)).code)
    stage.setAllFilesAccess(true)
    // Once access is granted, no settings screen is needed and the answer becomes
    // "already_granted".
    assertEquals("already_granted", call("requestStorageAccess").value)
  }

  @Test
  fun usbPermissionWaitsForTheBroadcast() {
    // An unknown device name resolves "not_found" rather than rejecting.
    assertEquals("not_found", call("requestUsbPermission", "none").value)
    stage.attachUsb("dev", 0x1234, 0x5678)
    // Two requests for the same device start before any answer. Both are still unresolved after
    // idle, and both resolve from the single broadcast.
    val first = stage.start("PosTse", "requestUsbPermission", "dev")
    val second = stage.start("PosTse", "requestUsbPermission", "dev")
    stage.idle()
    assertEquals(null, first[0])
    stage.answerUsbPermission("dev", true)
    assertEquals(listOf("granted", "granted"), listOf(first[0]?.value, second[0]?.value))
    stage.attachUsb("refused", 0x1234, 0x9999)
    val refused = stage.start("PosTse", "requestUsbPermission", "refused")
    // A refusing broadcast resolves the request with "denied", not a rejection.
    stage.answerUsbPermission("refused", false)
    assertEquals("denied", refused[0]?.value)
  }

  @Test
  fun devicesAndVolumesSendEventsAndARemovedStickDetaches() {
    stage.attachUsb("stick", 0x1370, 0x0505)
    stage.detachUsb("stick")
    // The open result is not checked here; the info call at the end expects DETACHED once the
    // stick's volume has been unmounted.
    call("open", mapOf("kind" to "usb", "deviceName" to "stick"))
    stage.unmount(stage.sdCard.path)
    stage.unmount(stage.stick.dir.path)
    // Each event carries a stick flag: true for the known vendor/product pair and for the stick's
    // volume path, false for the SD card.
    assertEquals(
      listOf(
        mapOf("type" to "usb_device_attached", "deviceName" to "stick", "vendorId" to 0x1370, "productId" to 0x0505, "stick" to true),
        mapOf("type" to "usb_device_detached", "deviceName" to "stick", "vendorId" to 0x1370, "productId" to 0x0505, "stick" to true),
        mapOf("type" to "media_unmounted", "path" to stage.sdCard.path, "stick" to false),
        mapOf("type" to "media_unmounted", "path" to stage.stick.dir.path, "stick" to true),
      ),
      stage.events.filter { it.first == "onTseEvent" }.map { it.second },
    )
    assertEquals("DETACHED", call("info").code)
  }

  @Test
  fun aDestroyedModuleHearsNoBroadcasts() {
    stage.host.destroy()
    stage.attachUsb("stick", 0x1370, 0x0505)
    stage.unmount(stage.stick.dir.path)
    assertEquals(emptyList<Any>(), stage.events.filter { it.first == "onTseEvent" })
  }
}
