// Stand-in for React Native's feature flags: the one flag this project reads.
package com.facebook.react.config

object ReactFeatureFlags {
  /** Whether root views also send W3C pointer events. */
  @JvmField
  var dispatchPointerEvents = false
}
