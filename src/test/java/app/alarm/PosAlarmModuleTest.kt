/*
 * Drives the PosAlarm module through a fresh Stage for each test and checks its effects through
 * the stage. The checks cover chimes counted on the alarm's sound pool, the alarm stream's volume
 * and the window's keep-screen-on flag.
 */
package app.alarm

import android.media.AudioManager
import android.view.WindowManager
import example.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosAlarmModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own stage, and tearDown
   * closes it.
   */
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("PosAlarm", function, *args).value

  @Test
  fun theChimeRepeatsAtTheClampedIntervalAndPausesInTheBackground() {
    assertEquals(true, call("startAlarm", 500, 1.7))
    assertEquals(true, call("isPlaying"))
    stage.runFor(3_100)
    // 1.5 s at the least: a chime at once, after 1.5 s and after 3 s.
    assertEquals(3, stage.chimesPlayed)
    // In the background no chime plays for 6 s of looper time, and isPlaying reports false.
    stage.background()
    stage.runFor(6_000)
    assertEquals(3, stage.chimesPlayed)
    assertEquals(false, call("isPlaying"))
    // Back in the foreground, one more chime plays within 100 ms.
    stage.foreground()
    stage.runFor(100)
    assertEquals(4, stage.chimesPlayed)
    assertEquals(false, call("stopAlarm"))
    stage.runFor(6_000)
    assertEquals(4, stage.chimesPlayed)
  }

  @Test
  fun aTestChimePlaysOnceItHasLoaded() {
    // Stage.idle marks the new pool's chime as loaded, so it plays once and 6 s add no more.
    assertEquals(true, call("playTest"))
    stage.runFor(6_000)
    assertEquals(1, stage.chimesPlayed)
  }

  @Test
  fun volumesAreTheAlarmStreams() {
    // The module reports the level set here and the stream's maximum, which this device gives as
    // 7.
    stage.app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
    assertEquals(listOf(5, 7), listOf(call("getAlarmVolume"), call("getMaxAlarmVolume")))
  }

  @Test
  fun keepScreenOnSetsAndClearsTheWindowFlag() {
    fun flagged() = stage.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    assertEquals(true, call("setKeepScreenOn", true))
    assertEquals(true, flagged())
    assertEquals(false, call("setKeepScreenOn", false))
    assertEquals(false, flagged())
  }
}
