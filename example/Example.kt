// The example: the Expo host's part under Robolectric. It sets up the device stand-ins, creates
// the modules that expo-module.config.json names and runs the calls of the file given as
// -Dcalls=FILE, one a line: `Module function [json args]`, or a `host ...` line (see README).
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: "example/calls.txt")
    Stage(log = ::println).use { stage ->
      val names = mapOf("\${tse}" to stage.stick.dir.path, "\${seed}" to stage.seed, "\${printerPort}" to "${stage.printer.port}")
      println("TSE stick at ${stage.stick.dir} (seed ${stage.seed}), network printer at 127.0.0.1:${stage.printer.port}")
      for (raw in calls.readLines()) {
        val line = names.entries.fold(raw.trim()) { text, (name, value) -> text.replace(name, value) }
        if (line.isEmpty() || line.startsWith("#")) continue
        println("> $line")
        val words = line.split(Regex("\\s+"), limit = 3)
        if (words[0] == "host") {
          Host(stage).run(words.drop(1).joinToString(" "))
          continue
        }
        // A call that ends in & does not wait: its outcome is printed when it settles.
        val later = line.endsWith("&")
        val args = fromJson(JSONArray(words.getOrElse(2) { "[]" }.removeSuffix("&"))) as List<*>
        if (later) {
          stage.start(words[0], words[1], *args.toTypedArray()) { println("< (${words[0]} ${words[1]}) $it") }
        } else {
          println("< ${stage.call(words[0], words[1], *args.toTypedArray())}")
        }
        generateSequence { org.robolectric.Shadows.shadowOf(stage.app).nextStartedActivity }
          .forEach { println("  started activity ${it.action ?: it.component}") }
      }
    }
  }
}
