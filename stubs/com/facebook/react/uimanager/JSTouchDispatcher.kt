// Stand-in for React Native's JSTouchDispatcher: turns a root view's motion events into JS touch
// events, and cancels the JS touch while a child handles a native gesture.
package com.facebook.react.uimanager

import android.view.MotionEvent
import android.view.ViewGroup
import com.facebook.react.uimanager.events.EventDispatcher

class JSTouchDispatcher(private val root: ViewGroup) {
  private var childHandlesGesture = false
  private var touchActive = false
  // The root sees each event in onInterceptTouchEvent and again in onTouchEvent: it is sent once.
  private var lastEvent: List<Any>? = null

  /** Handles a touch event of the root view. */
  fun handleTouchEvent(ev: MotionEvent, dispatcher: EventDispatcher, context: ThemedReactContext) {
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) childHandlesGesture = false
    if (childHandlesGesture || eventKey(ev) == lastEvent) return
    lastEvent = eventKey(ev)
    val name = when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "topTouchStart"
      MotionEvent.ACTION_MOVE -> "topTouchMove"
      MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "topTouchEnd"
      MotionEvent.ACTION_CANCEL -> "topTouchCancel"
      else -> return
    }
    touchActive = ev.actionMasked != MotionEvent.ACTION_UP && ev.actionMasked != MotionEvent.ACTION_CANCEL
    dispatcher.dispatchEvent(UiEvent(root.id, name, ev.x, ev.y))
  }

  /** A child started a native gesture: the JS touch is cancelled once. */
  fun onChildStartedNativeGesture(ev: MotionEvent, dispatcher: EventDispatcher, context: ThemedReactContext) {
    if (childHandlesGesture) return
    childHandlesGesture = true
    if (touchActive) dispatcher.dispatchEvent(UiEvent(root.id, "topTouchCancel", ev.x, ev.y))
    touchActive = false
  }

  /** The child's native gesture ended. */
  fun onChildEndedNativeGesture(ev: MotionEvent, dispatcher: EventDispatcher) {
    childHandlesGesture = false
  }
}
