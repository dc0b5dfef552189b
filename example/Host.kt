// The `host ...` lines of the example: what the device and the user do between calls.
package example

import android.view.WindowManager

class Host(private val stage: Stage) {
  fun run(command: String) {
    val words = command.split(" ")
    when (words[0]) {
      "background" -> stage.background()
      "foreground" -> stage.foreground()
      "destroy" -> stage.host.destroy().also { stage.idle() }
      "wait" -> stage.runFor(words[1].toLong())
      "usb-attach" -> stage.attachUsb(words[1], words[2].toInt(), words[3].toInt(), words.getOrNull(4) == "printer")
      "usb-detach" -> stage.detachUsb(words[1])
      "usb-permission" -> stage.answerUsbPermission(words[1], words[2] == "granted", words[3])
      "unmount" -> stage.unmount(words[1])
      "all-files" -> stage.setAllFilesAccess(words[1] == "granted")
      "show" -> println("  ${show(words[1])}")
      else -> println("  unknown host command: $command")
    }
  }

  private fun show(what: String): String = when (what) {
    "window" -> "keep screen on: " +
      (stage.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    "store" -> "TSE store: " + stage.stick.dir.listFiles()!!.sorted().joinToString { "${it.name} ${it.length()}B" }
    "export" -> stage.app.cacheDir.listFiles { f -> f.name.endsWith(".tar") }!!.maxByOrNull { it.lastModified() }
      ?.let { ProcessBuilder("tar", "tvf", it.path).redirectErrorStream(true).start().inputStream.reader().readText() }
      ?: "no export"
    "printers" -> "sunmi ${stage.sunmi.bytes.size}B, network ${format(stage.printer.bytes)}"
    else -> "nothing to show as $what"
  }
}
