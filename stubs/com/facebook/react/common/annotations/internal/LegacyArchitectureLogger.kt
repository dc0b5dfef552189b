// Stand-in for React Native's LegacyArchitectureLogger, which InteropEvent reports itself to once:
// it records the names of the legacy classes in use.
package com.facebook.react.common.annotations.internal

object LegacyArchitectureLogger {
  val names: MutableSet<String> = mutableSetOf()

  fun assertWhenLegacyArchitectureMinifyingEnabled(name: String) {
    names.add(name)
  }
}
