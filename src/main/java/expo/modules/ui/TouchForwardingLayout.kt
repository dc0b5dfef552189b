/*
 * Acts as a React Native root view that sends touch, hover and pointer events to JS through
 * JSTouchDispatcher, and also through JSPointerDispatcher when its flag is set. Events go to JS
 * only after an EventDispatcher has been set. The view takes part in nested scrolling on both
 * sides: as a parent it accepts vertical scrolls from children, and through a
 * NestedScrollingChildHelper it relays pre-scroll, scroll and fling to its own parent.
 * nestedScrolled and flingDispatched are reset on each ACTION_DOWN; they record whether a parent
 * moved during the gesture, so that a zero-velocity fling is sent at stop if no real fling came.
 * While a parent moves this view, dispatchTouchEvent shifts events by the window offset since the
 * gesture began.
 */
package expo.modules.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import androidx.core.view.NestedScrollingParent
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.uimanager.JSPointerDispatcher
import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher

internal class TouchForwardingLayout(
  context: Context
) : FrameLayout(context), RootView, NestedScrollingParent {

  /**
   * Null until setEventDispatcher is called; until then no touch or pointer events reach JS, and
   * native gesture starts and ends are not reported.
   */
  private var eventDispatcher: EventDispatcher? = null
  private val touchEventHandler = JSTouchDispatcher(this)
  private val nestedScrollHelper = NestedScrollingChildHelper(this)
  private var touchInProgress = false
  /**
   * Window positions at ACTION_DOWN and at each later event; the difference of their y values is
   * the shift applied in dispatchTouchEvent.
   */
  private val startWindowLocation = IntArray(2)
  private val currentWindowLocation = IntArray(2)

  // Whether the current gesture's nested scroll moved a parent, and whether a fling
  // has already been reported for it.
  private var nestedScrolled = false
  private var flingDispatched = false

  private var pointerEventHandler: JSPointerDispatcher? = null

  init {
    if (ReactFeatureFlags.dispatchPointerEvents) {
      // Pointer events are wired only if the flag is set when the view is constructed; a later
      // change to the flag does not affect this instance.
      pointerEventHandler = JSPointerDispatcher(this)
    }
    // Enabled at construction so the helper's dispatch calls can reach a parent;
    // setNestedScrollingEnabled can turn this off.
    nestedScrollHelper.setNestedScrollingEnabled(true)
  }

  private val themedContext: ThemedReactContext
    get() = context as ThemedReactContext

  // Reports a zero-velocity fling once when a nested scroll moved a parent but no fling followed.
  private fun dispatchPendingFling() {
    if (nestedScrolled && !flingDispatched) {
      flingDispatched = true
      dispatchNestedFling(0f, 0f, false)
    }
  }

  /**
   * Unlike the overridden dispatchNestedScroll, this passes a scroll type and a consumed array, so
   * the parent can report how much distance it took; onNestedScroll calls it.
   */
  fun forwardNestedScroll(
    dxConsumed: Int,
    dyConsumed: Int,
    dxUnconsumed: Int,
    dyUnconsumed: Int,
    offsetInWindow: IntArray?,
    type: Int,
    consumed: IntArray
  ) {
    nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed)
  }

  override fun onChildStartedNativeGesture(view: View?, ev: MotionEvent) {
    // With no dispatcher, the start of the gesture is not reported at all.
    val dispatcher = eventDispatcher ?: return

    touchEventHandler.onChildStartedNativeGesture(ev, dispatcher, themedContext)

    pointerEventHandler?.apply {
      onChildStartedNativeGesture(view, ev, dispatcher)
    }
  }

  fun setEventDispatcher(dispatcher: EventDispatcher?) {
    eventDispatcher = dispatcher
  }

  /**
   * These overrides route this view's nested-scrolling child calls through the helper, so they act
   * on this view's own parent.
   */
  override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
    nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed)

  override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
    nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY)

  override fun dispatchNestedPreScroll(
    dx: Int,
    dy: Int,
    consumed: IntArray?,
    offsetInWindow: IntArray?
  ): Boolean = nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

  override fun dispatchNestedScroll(
    dxConsumed: Int,
    dyConsumed: Int,
    dxUnconsumed: Int,
    dyUnconsumed: Int,
    offsetInWindow: IntArray?
  ): Boolean = nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Each new gesture records its start position and clears both fling flags.
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
      getLocationInWindow(startWindowLocation)
      touchInProgress = true
      nestedScrolled = false
      flingDispatched = false
    }

    // Keep the event in the coordinates of the gesture start while a nested scroll moves this view.
    val handled = if (touchInProgress && hasNestedScrollingParent()) {
      getLocationInWindow(currentWindowLocation)
      // Example: the view started at window y 300 and a parent has moved it to 250, so the offset
      // is -50 and an event at local y 100 is shifted to 50, its position relative to where the
      // gesture began.
      val offset = currentWindowLocation[1] - startWindowLocation[1]
      if (offset != 0) {
        ev.offsetLocation(0f, offset.toFloat())
        super.dispatchTouchEvent(ev).also {
          // Undoes the shift after dispatch, so the caller gets the event back with its original
          // coordinates.
          ev.offsetLocation(0f, -offset.toFloat())
        }
      } else {
        super.dispatchTouchEvent(ev)
      }
    } else {
      super.dispatchTouchEvent(ev)
    }

    // touchInProgress is cleared only after dispatch, so the final UP or CANCEL event is still
    // shifted.
    if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
      touchInProgress = false
    }
    return handled
  }

  override fun onChildEndedNativeGesture(childView: View, ev: MotionEvent) {
    eventDispatcher?.let { dispatcher ->
      touchEventHandler.onChildEndedNativeGesture(ev, dispatcher)
    }
    pointerEventHandler?.apply {
      onChildEndedNativeGesture()
    }
  }

  override fun hasNestedScrollingParent(): Boolean = nestedScrollHelper.hasNestedScrollingParent()

  override fun isNestedScrollingEnabled(): Boolean = nestedScrollHelper.isNestedScrollingEnabled()

  override fun onHoverEvent(event: MotionEvent): Boolean {
    eventDispatcher?.apply {
      // Hover events go only to the pointer dispatcher; the touch dispatcher is not called.
      pointerEventHandler?.handleMotionEvent(event, this, false)
    }
    return super.onHoverEvent(event)
  }

  override fun onInterceptHoverEvent(event: MotionEvent): Boolean {
    eventDispatcher?.apply {
      pointerEventHandler?.handleMotionEvent(event, this, true)
    }
    return super.onInterceptHoverEvent(event)
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // Runs for events on their way to children, so JS sees touches even when a child handles them;
    // whether to intercept is left to FrameLayout.
    eventDispatcher?.apply {
      touchEventHandler.handleTouchEvent(event, this, themedContext)
      pointerEventHandler?.handleMotionEvent(event, this, true)
    }

    return super.onInterceptTouchEvent(event)
  }

  /**
   * Does nothing, so this view never positions its children itself.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Uses the sizes from the specs whatever their mode, without measuring any children.
    val width = View.MeasureSpec.getSize(widthMeasureSpec)
    val height = View.MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(width, height)
  }

  override fun onNestedFling(
    target: View,
    velocityX: Float,
    velocityY: Float,
    consumed: Boolean
  ): Boolean = dispatchNestedFling(velocityX, velocityY, consumed)

  override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
    // A real fling follows, so no zero-velocity fling is reported when the nested scroll stops.
    flingDispatched = true
    // Also consume the pre-fling when this gesture already scrolled a parent and the velocity is positive.
    return dispatchNestedPreFling(velocityX, velocityY) ||
      (nestedScrolled && velocityY > 0)
  }

  override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
    // The pre-scroll goes to this view's own parent first; nestedScrolled reflects only the most
    // recent pre-scroll, so a later one that the parent does not consume vertically clears it.
    dispatchNestedPreScroll(dx, dy, consumed, null)
    nestedScrolled = consumed[1] != 0
  }

  override fun onNestedScroll(
    target: View,
    dxConsumed: Int,
    dyConsumed: Int,
    dxUnconsumed: Int,
    dyUnconsumed: Int
  ) {
    // Passed as the consumed array, so index 1 receives the vertical distance the parent took; a
    // nonzero value marks the gesture as having scrolled a parent.
    val offsetInWindow = IntArray(2)
    // Always forwarded as TYPE_TOUCH, whatever scroll type the child used.
    forwardNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, ViewCompat.TYPE_TOUCH, offsetInWindow)
    if (offsetInWindow[1] != 0) {
      nestedScrolled = true
    }
  }

  override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
    super.onNestedScrollAccepted(child, target, axes)
    // Opens a nested scroll with this view's own parent on the same axes, so that later scrolls
    // and flings can be relayed upward.
    startNestedScroll(axes)
  }

  /**
   * Accepts a scroll only when it includes the vertical axis; a purely horizontal scroll is
   * refused.
   */
  override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean =
    (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0

  // Reports a pending fling, if any, before ending the nested scroll.
  override fun onStopNestedScroll(target: View) {
    dispatchPendingFling()
    super.onStopNestedScroll(target)
    // The parent chain is ended only after the pending fling has been sent, so that fling goes to
    // a parent that is still part of the nested scroll.
    stopNestedScroll()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {

    eventDispatcher?.apply {
      touchEventHandler.handleTouchEvent(event, this, themedContext)
      pointerEventHandler?.handleMotionEvent(event, this, false)
    }

    super.onTouchEvent(event)
    // Returns true whatever super returns, so this view keeps receiving the rest of the gesture.
    return true
  }

  override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    // Passes the request to the parent without recording it here, so this view's
    // onInterceptTouchEvent keeps running, and keeps reporting to JS, even after a child asks not
    // to be intercepted.
    parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
  }

  override fun setNestedScrollingEnabled(enabled: Boolean) {
    nestedScrollHelper.setNestedScrollingEnabled(enabled)
  }

  override fun startNestedScroll(axes: Int): Boolean = nestedScrollHelper.startNestedScroll(axes)

  override fun stopNestedScroll() {
    nestedScrollHelper.stopNestedScroll()
  }
}
