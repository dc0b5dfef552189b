/*
 * A Validation chain carries a value through named steps. A Boolean step checks the value and a
 * non-Boolean step replaces it. A failed check is logged in LOG mode or thrown in STRICT mode. The
 * other tests read back what an InteropEvent, an introspection accessor and a package report.
 */
package app.validation

import app.interop.InteropEvent
import app.validation.Validation.Companion.create
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import components.PosTerminalDnsComponent
import expo.modules.posterminaldns.PosTerminalDnsPackage
import expo.modules.splashscreen.SplashScreenOptions
import meta.Introspected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Validation chains, InteropEvent, SplashScreenOptions' introspection and PosTerminalDnsPackage. */
@RunWith(RobolectricTestRunner::class)
class InteropPartsTest {
  /**
   * Collects each Logger call as "tag: message", so the LOG-mode failure can be compared as text.
   */
  private val logged = mutableListOf<String>()
  private val logger = object : Logger {
    override fun log(tag: String, message: String) {
      logged.add("$tag: $message")
    }
  }

  @Test
  fun aChainPassesMapsAndFailsByMode() {
    // 5 passes positive, doubled makes it 10, and odd fails on 10. In LOG mode the failure is only
    // recorded, tagged doubled, the step that last produced the value, and getValue still gives
    // 10.
    val chain = 5.create("amount", VerificationMode.LOG, logger)
      .reconfigure("positive") { (this as Int) > 0 }
      .reconfigure("doubled") { (this as Int) * 2 }
      .reconfigure("odd") { (this as Int) % 2 == 1 }
    assertEquals(10, chain.getValue())
    assertEquals(listOf("doubled: odd failed value: 10"), logged)
    // In STRICT mode a failing check throws, with the message "odd failed value: 4".
    val strict = runCatching { 4.create("amount", VerificationMode.STRICT, logger).reconfigure("odd") { (this as Int) % 2 == 1 } }
    assertEquals("odd failed value: 4", strict.exceptionOrNull()?.message)
    assertEquals(VerificationMode.LOG, VerificationModes.defaultMode())
  }

  @Test
  fun anInteropEventIsDispatchedWithItsNameAndData() {
    val data = object : WritableMap {}
    val dispatched = mutableListOf<Event<*>>()
    val dispatcher = object : EventDispatcher {
      override fun dispatchEvent(event: Event<*>) {
        dispatched.add(event)
      }
    }
    dispatcher.dispatchEvent(InteropEvent("topChange", data, 7, 3))
    val event = dispatched.single()
    // The constructor's 7 becomes the view tag and 3 the coalescing key, returned as a Short.
    assertEquals(listOf("topChange", 7, 3.toShort()), listOf(event.getEventName(), event.viewTag, event.getCoalescingKey()))
    assertSame(data, event.getEventData())
    // Constructing an InteropEvent records its name with LegacyArchitectureLogger.
    assertTrue("InteropEvent" in LegacyArchitectureLogger.names)
  }

  @Test
  fun splashOptionsAreReadAndWrittenByTheirIndex() {
    val options = SplashScreenOptions()
    val data = options.introspectionData
    assertEquals(Introspected::class.java, data.annotations.single().type)
    val duration = data.properties.single { it.name == "duration" }
    val fade = data.properties.single { it.name == "fade" }
    // Accessors set and get by property index. A value of the wrong boxed type, Int 900 for a
    // Long, throws ClassCastException, and index 2 is out of range.
    duration.accessor.setProperty(options, duration.index, 900L)
    fade.accessor.setProperty(options, fade.index, false)
    assertEquals(listOf(900L, false), listOf(options.duration, options.fade))
    assertEquals(900L, duration.accessor.getProperty(options, duration.index))
    assertTrue(runCatching { duration.accessor.setProperty(options, duration.index, 900) }.exceptionOrNull() is ClassCastException)
    assertTrue(runCatching { fade.accessor.getProperty(options, 2) }.exceptionOrNull() is IndexOutOfBoundsException)
  }

  @Test
  fun theDnsPackageRegistersItsComponent() {
    val components = PosTerminalDnsPackage().createComponents(RuntimeEnvironment.getApplication())
    assertTrue(components.single() is PosTerminalDnsComponent)
  }
}
