// Stand-in for React Native's UI event: a named event for a view, with an optional data map.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  constructor(viewTag: Int) : this(-1, viewTag)

  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun getCoalescingKey(): Short = 0
}
