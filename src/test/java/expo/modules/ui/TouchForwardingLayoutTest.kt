/*
 * Tests TouchForwardingLayout inside a Parent that takes part in nested scrolling. build places a
 * 100×100 layout at the top of a 100×200 parent. touch sends a motion event at x 50 through
 * dispatchTouchEvent and returns it, and the dispatcher records event names. The tests cover when
 * touches become touch and pointer events, how a child's native gesture cancels them, and how
 * nested scroll reaches the parent, whose scrolling shifts touch coordinates.
 */
package expo.modules.ui

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchForwardingLayoutTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val events = mutableListOf<String>()
  private val dispatcher = object : EventDispatcher {
    override fun dispatchEvent(event: Event<*>) {
      events.add(event.getEventName())
    }
  }

  /** A scrolling parent that takes all vertical scroll and records flings. */
  private class Parent(context: Context) : FrameLayout(context) {
    /**
     * Velocities passed to onNestedFling, checked after the layout stops its nested scroll.
     */
    val flings = mutableListOf<Float>()

    override fun onStartNestedScroll(child: View, target: View, axes: Int) = true

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
      consumed[1] = dy
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
      flings.add(velocityY)
      return true
    }
  }

  private val parent = Parent(activity)
  private lateinit var layout: TouchForwardingLayout

  private fun build() {
    layout = TouchForwardingLayout(ThemedReactContext(activity))
    parent.addView(layout, FrameLayout.LayoutParams(100, 100))
    activity.setContentView(parent)
    // Layout is done by hand, so hit testing and coordinates work without a measure pass.
    parent.layout(0, 0, 100, 200)
    layout.layout(0, 0, 100, 100)
  }

  /**
   * The event is dispatched before it is returned. Callers can then hand it on, as to
   * onChildStartedNativeGesture, or inspect it after the layout has handled it.
   */
  private fun touch(action: Int, y: Float = 50f): MotionEvent =
    MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50f, y, 0).also { layout.dispatchTouchEvent(it) }

  @After
  fun tearDown() {
    // The flag is global, so it is reset after each test to keep pointer events out of the others.
    ReactFeatureFlags.dispatchPointerEvents = false
  }

  @Test
  fun touchesReachTheDispatcherOnlyOnceItIsSet() {
    build()
    touch(MotionEvent.ACTION_DOWN)
    touch(MotionEvent.ACTION_UP)
    // Nothing is sent before setEventDispatcher, and these touches are not replayed once it is
    // set.
    assertEquals(emptyList<String>(), events)
    layout.setEventDispatcher(dispatcher)
    touch(MotionEvent.ACTION_DOWN)
    // A child's native gesture cancels the JS touch until it ends.
    layout.onChildStartedNativeGesture(null, touch(MotionEvent.ACTION_MOVE, 60f))
    // This move falls inside the cancelled gesture and sends nothing; the UP ends the native
    // gesture, and the next DOWN starts a fresh touch.
    touch(MotionEvent.ACTION_MOVE, 70f)
    layout.onChildEndedNativeGesture(layout, touch(MotionEvent.ACTION_UP))
    touch(MotionEvent.ACTION_DOWN)
    assertEquals(listOf("topTouchStart", "topTouchMove", "topTouchCancel", "topTouchStart"), events)
  }

  @Test
  fun pointerEventsFollowTheFeatureFlag() {
    ReactFeatureFlags.dispatchPointerEvents = true
    build()
    layout.setEventDispatcher(dispatcher)
    touch(MotionEvent.ACTION_DOWN)
    // With the flag on, a touch sends both the touch event and its pointer counterpart, the touch
    // event first.
    assertEquals(listOf("topTouchStart", "topPointerDown"), events)
  }

  @Test
  fun nestedScrollIsVerticalShiftsEventsAndReportsAMissingFling() {
    build()
    val seen = mutableListOf<Float>()
    val child = object : View(activity) {
      override fun onTouchEvent(event: MotionEvent): Boolean = seen.add(event.y)
    }
    layout.addView(child)
    child.layout(0, 0, 100, 100)
    // Only vertical nested scroll is accepted.
    assertFalse(layout.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_HORIZONTAL))
    assertTrue(layout.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_VERTICAL))

    touch(MotionEvent.ACTION_DOWN)
    // Accepting the child's scroll starts nested scroll with the Parent, whose onStartNestedScroll
    // always agrees.
    layout.onNestedScrollAccepted(child, child, ViewCompat.SCROLL_AXIS_VERTICAL)
    assertTrue(layout.hasNestedScrollingParent())
    // Scrolling the parent by 30 moves the layout up on screen in the middle of the gesture.
    parent.scrollTo(0, 30)
    val move = touch(MotionEvent.ACTION_MOVE, 50f)
    // The parent moved the layout up 30 px: the child sees the gesture's own coordinates.
    assertEquals(listOf(50f, 20f), seen)
    // The event object keeps y 50 after dispatch, so the offset applied for the child is undone
    // afterwards.
    assertEquals(50f, move.y)

    // The pre-scroll goes to the Parent, which takes all of it. Stopping then reports a fling of
    // velocity 0, since the child sent none.
    layout.onNestedPreScroll(child, 0, 10, IntArray(2))
    layout.onStopNestedScroll(child)
    assertEquals(listOf(0f), parent.flings)
    assertFalse(layout.hasNestedScrollingParent())
  }
}
