// Stand-in for React Native's root-view gesture interface: a child tells its root that a native
// gesture started (c) or ended (f), so JS touches stop or resume.
package com.facebook.react.uimanager

import android.view.MotionEvent
import android.view.View

@Suppress("ClassName")
interface M_2 {
  fun c(view: View?, ev: MotionEvent)

  fun f(childView: View, ev: MotionEvent)
}
