/*
 * Wraps a caller-supplied event name, optional data map and coalescing key as an event for a view
 * tag; the companion's init reports the class to the legacy-architecture logger once, at class
 * initialization.
 */
package app.interop

import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger
import com.facebook.react.uimanager.events.Event

/**
 * Event with a caller-supplied name and optional data map.
 */
class InteropEvent(
    private val eventName: String,
    private val eventData: WritableMap?,
    viewTag: Int,
    private val coalescingKey: Int
) : Event<InteropEvent>(viewTag) {

    override fun getEventName(): String = eventName

    /**
     * toShort keeps only the low 16 bits, so a key of 65537 coalesces as 1.
     */
    override fun getCoalescingKey(): Short = coalescingKey.toShort()

    override fun getEventData(): WritableMap? = eventData

    private companion object {
        init {
            LegacyArchitectureLogger.assertWhenLegacyArchitectureMinifyingEnabled("InteropEvent")
        }
    }
}
