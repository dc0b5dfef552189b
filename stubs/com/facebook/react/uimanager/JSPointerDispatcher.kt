// Stand-in for React Native's JSPointerDispatcher: turns a root view's motion and hover events
// into JS pointer events, none while a child handles a native gesture.
package com.facebook.react.uimanager

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.events.EventDispatcher

class JSPointerDispatcher(private val root: ViewGroup) {
  private var childHandlesGesture = false
  // Each event arrives in the capture phase and again in the bubble phase: it is sent once.
  private var lastEvent: List<Any>? = null

  /** Handles a motion event, in the capture phase (intercept) or not. */
  fun handleMotionEvent(ev: MotionEvent, dispatcher: EventDispatcher, isCapture: Boolean) {
    if (childHandlesGesture || eventKey(ev) == lastEvent) return
    lastEvent = eventKey(ev)
    val name = when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "topPointerDown"
      MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> "topPointerMove"
      MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "topPointerUp"
      MotionEvent.ACTION_CANCEL -> "topPointerCancel"
      MotionEvent.ACTION_HOVER_ENTER -> "topPointerEnter"
      MotionEvent.ACTION_HOVER_EXIT -> "topPointerLeave"
      else -> return
    }
    dispatcher.dispatchEvent(UiEvent(root.id, name, ev.x, ev.y))
  }

  /** A child started a native gesture: the pointer is cancelled. */
  fun onChildStartedNativeGesture(view: View?, ev: MotionEvent, dispatcher: EventDispatcher) {
    if (childHandlesGesture) return
    childHandlesGesture = true
    dispatcher.dispatchEvent(UiEvent(root.id, "topPointerCancel", ev.x, ev.y))
  }

  /** The child's native gesture ended. */
  fun onChildEndedNativeGesture() {
    childHandlesGesture = false
  }
}
