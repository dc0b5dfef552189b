// Stand-in for React Native's RootView: a child tells its root that a native gesture started or
// ended, so JS touches stop or resume.
package com.facebook.react.uimanager

import android.view.MotionEvent
import android.view.View

interface RootView {
  fun onChildStartedNativeGesture(childView: View?, ev: MotionEvent)

  fun onChildEndedNativeGesture(childView: View, ev: MotionEvent)
}
