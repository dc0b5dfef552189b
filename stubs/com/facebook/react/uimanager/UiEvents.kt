// Stand-in for React Native's touch and pointer events, sent by JSTouchDispatcher and JSPointerDispatcher.
package com.facebook.react.uimanager

import android.view.MotionEvent
import com.facebook.react.uimanager.events.Event

/** A UI event of the root view: its name and where it happened, in the root view's coordinates. */
class UiEvent(viewTag: Int, private val name: String, val x: Float, val y: Float) :
  Event<UiEvent>(viewTag) {
  override fun getEventName(): String = name
}

/** What tells one motion event from the next when the same event is handed over twice. */
internal fun eventKey(ev: MotionEvent): List<Any> = listOf(ev.downTime, ev.eventTime, ev.actionMasked, ev.x, ev.y)
