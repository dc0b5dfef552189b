/*
 * Exposes an Expo module function that returns a flat map of device telemetry to JavaScript.
 * getTelemetry resolves the React context and passes it to collectDeviceInfo, which fills one
 * mutable map step by step. It calls addNetworkInfo (which uses findActiveNetwork to look past a
 * VPN), getMacAddress, addBatteryInfo and isEmulator along the way. The helpers write straight
 * into that shared map, so a helper that throws partway keeps the keys it already added. No state
 * outlives a call, and each request builds a fresh map.
 */
package app.telemetry

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Collects a point-in-time device telemetry map (network, battery, memory, storage,
 * build and security posture). Every field is read inside its own try/catch, so a
 * failing read only leaves that field out.
 */
class DeviceInfoModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("PosDeviceInfo")

    /**
     * Point-in-time telemetry map with snake_case field names.
     */
    AsyncFunction("getTelemetry") {
      // Without a React context nothing can be queried, so the caller gets an empty map instead of
      // an error.
      val ctx = appContext.reactContext ?: return@AsyncFunction emptyMap<String, Any?>()
      collectDeviceInfo(ctx)
    }
  }

  /**
   * A key appears only if its read succeeded, and some keys, such as security_patch, local_ipv4 or
   * wifi_link_mbps, can be present with a null value, so both absent and null occur.
   */
  private fun collectDeviceInfo(ctx: Context): Map<String, Any?> {
    val m = mutableMapOf<String, Any?>()

    // Network
    runCatching { addNetworkInfo(ctx, m) }
    runCatching { m["mac_address"] = getMacAddress() }

    // Battery
    runCatching { addBatteryInfo(ctx, m) }

    // RAM
    runCatching {
      val mi = ActivityManager.MemoryInfo().also {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
      }
      // Integer division truncates, so 3,900,000,000 bytes divided by 1,048,576 gives 3719 MB.
      m["ram_total_mb"] = mi.totalMem / (1024 * 1024)
      m["ram_free_mb"] = mi.availMem / (1024 * 1024)
    }

    // Storage (internal /data)
    runCatching {
      // availableBytes counts only blocks usable by apps, so it can be lower than the raw free
      // space.
      val st = StatFs(Environment.getDataDirectory().path)
      m["storage_total_mb"] = st.totalBytes / (1024 * 1024)
      m["storage_free_mb"] = st.availableBytes / (1024 * 1024)
    }
    // elapsedRealtime includes deep sleep, so this is time since boot, and 90,500 ms becomes 90.
    runCatching { m["uptime_seconds"] = SystemClock.elapsedRealtime() / 1000 }

    // OS / build
    runCatching {
      m["manufacturer"] = Build.MANUFACTURER
      m["brand"] = Build.BRAND
      m["sdk_int"] = Build.VERSION.SDK_INT
      // Only a YYYY-MM-DD value is kept, and a value of any other shape stores null.
      m["security_patch"] =
        Build.VERSION.SECURITY_PATCH.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }
      m["build_tags"] = Build.TAGS
    }
    runCatching { m["emulator"] = isEmulator() }

    // Security posture
    runCatching {
      // A missing setting defaults to 0, which reads as false.
      m["developer_options"] = Settings.Global.getInt(
        ctx.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    }
    runCatching {
      m["adb_enabled"] = Settings.Global.getInt(
        ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }
    // Becomes true as soon as any single path exists, because any stops at the first hit.
    runCatching { m["su_present"] = SU_PATHS.any { File(it).exists() } }
    runCatching {
      val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      // Reports whether a PIN, pattern or password secures the device.
      m["screen_lock"] = km.isDeviceSecure
    }
    runCatching {
      val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
      val enc = dpm.storageEncryptionStatus
      // Both full-disk and per-user active encryption count as encrypted, while any other status
      // gives false.
      m["encrypted"] = (enc == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
        enc == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER)
    }
    runCatching {
      // any lock-task state other than NONE (locked or pinned)
      m["lock_task"] = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }
    runCatching {
      m["power_save"] = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    }
    return m
  }

  /** Common Build.* emulator markers. */
  private fun isEmulator(): Boolean {
    val fp = Build.FINGERPRINT
    return fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator") ||
      Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
      Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion") ||
      Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
      Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") ||
      Build.PRODUCT.contains("simulator") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
  }

  // Tries eth0, then wlan0; skips the placeholder MAC 02:00:00:00:00:00.
  private fun getMacAddress(): String? {
    // When no interface list is returned, the method reports no MAC at all.
    val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: return null
    for (name in listOf("eth0", "wlan0")) {
      val hardware = interfaces.firstOrNull { it.name == name }?.hardwareAddress ?: continue
      // Each byte becomes two upper-case hex digits, and %02X formats negative bytes unsigned, so
      // -1 becomes FF.
      val mac = hardware.joinToString(":") { "%02X".format(it) }
      if (mac != "02:00:00:00:00:00") return mac
    }
    return null
  }

  /**
   * Adds network type, local addresses, default gateway, DNS servers and Wi-Fi link data.
   */
  private fun addNetworkInfo(ctx: Context, m: MutableMap<String, Any?>) {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val active = findActiveNetwork(cm)
    // No active network leaves caps null, which maps to "none" below.
    val caps = active?.let { cm.getNetworkCapabilities(it) }
    // The order of checks matters: a network with several transports takes the first match, with
    // ethernet before Wi-Fi and Wi-Fi before cellular.
    m["network_type"] = when {
      caps == null -> "none"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      else -> "unknown"
    }
    active?.let { net ->
      cm.getLinkProperties(net)?.also { lp ->
        val addrs = lp.linkAddresses.map { it.address }
        m["local_ipv4"] = addrs.filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress
        // Link-local addresses are skipped, and any scope suffix is cut, so 2001:db8::1%wlan0
        // becomes 2001:db8::1.
        m["local_ipv6"] = addrs
          .filterIsInstance<Inet6Address>().firstOrNull { !it.isLinkLocalAddress }
          ?.hostAddress?.substringBefore('%')
        m["gateway"] = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway != null }
          ?.gateway?.hostAddress
        // At most the first four servers are kept, in the order the link properties list them.
        m["dns"] = lp.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }.take(4)
      }
    }
    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      // On Android 12 and later the Wi-Fi details come from the capabilities' transportInfo, and
      // earlier versions use WifiManager. If transportInfo is not a WifiInfo, as? gives null and
      // no Wi-Fi keys are written.
      val wifi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        caps.transportInfo as? WifiInfo
      } else {
        @Suppress("DEPRECATION")
        (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
      }
      wifi?.let {
        // An RSSI outside -127..0 counts as invalid, so neither the RSSI nor the level is stored.
        // The level falls in one of five buckets, 0..4.
        if (it.rssi in -127..0) {
          m["wifi_rssi"] = it.rssi
          m["wifi_level"] = WifiManager.calculateSignalLevel(it.rssi, 5).coerceIn(0, 4)
        }
        // A speed or frequency of zero or less is stored as null rather than left out.
        m["wifi_link_mbps"] = it.linkSpeed.takeIf { s -> s > 0 }
        m["wifi_frequency_mhz"] = it.frequency.takeIf { f -> f > 0 }
      }
    }
  }

  // When the active network is a VPN, prefers an underlying ethernet, then Wi-Fi network with IPv4.
  private fun findActiveNetwork(cm: ConnectivityManager): Network? {
    val system = cm.activeNetwork ?: return null
    val systemCaps = cm.getNetworkCapabilities(system)
    // A network with no capabilities, or one that is not a VPN, is used as is.
    if (systemCaps == null || systemCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
      return system
    }

    val candidates = mutableListOf<Network>()
    // Only networks that are not VPNs, have link properties and carry at least one IPv4 address
    // qualify.
    for (candidate in cm.allNetworks) {
      val caps = cm.getNetworkCapabilities(candidate) ?: continue
      if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
      val lp = cm.getLinkProperties(candidate) ?: continue
      val hasIpv4 = lp.linkAddresses.any { it.address is Inet4Address }
      if (hasIpv4) candidates.add(candidate)
    }

    // Ethernet wins first, then Wi-Fi, and otherwise the VPN network itself is returned. For
    // example, a VPN over Wi-Fi with no ethernet yields the Wi-Fi network.
    return candidates.firstOrNull {
      cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
    } ?: candidates.firstOrNull {
      cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } ?: system
  }

  // Reads the sticky battery broadcast; adds nothing if there is none.
  private fun addBatteryInfo(ctx: Context, m: MutableMap<String, Any?>) {
    // With a null receiver nothing stays registered, and the call just returns the last sticky
    // battery intent.
    val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
    val present = i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
    m["battery_present"] = present
    // With no battery, only battery_present=false is written.
    if (!present) return
    val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // The level is scaled to a percentage, so a level of 45 on a scale of 50 gives 90. A negative
    // level or a non-positive scale leaves the key out.
    if (level >= 0 && scale > 0) m["battery_level"] = (level * 100 / scale).coerceIn(0, 100)
    val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A full battery also counts as charging.
    m["charging"] = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
      status == BatteryManager.BATTERY_STATUS_FULL)
    // The plug value is matched exactly, so any other value, including 0, maps to "none".
    m["battery_source"] = when (i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
      BatteryManager.BATTERY_PLUGGED_AC -> "ac"; BatteryManager.BATTERY_PLUGGED_USB -> "usb"
      BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"; else -> "none"
    }
    m["battery_health"] = when (i.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
      BatteryManager.BATTERY_HEALTH_GOOD -> "good"; BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
      BatteryManager.BATTERY_HEALTH_DEAD -> "dead"; BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
      BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
      BatteryManager.BATTERY_HEALTH_COLD -> "cold"; else -> "unknown"
    }
    // The temperature comes in tenths of a degree, so 312 becomes 31.2 °C. Int.MIN_VALUE marks a
    // missing extra, which leaves the key out.
    i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
      .takeIf { it != Int.MIN_VALUE }?.let { m["battery_temperature_c"] = it / 10.0 }
  }

  companion object {
    // Common `su` binary locations (a heuristic, not proof of root).
    private val SU_PATHS = listOf(
      "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
      "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
    )
  }
}
