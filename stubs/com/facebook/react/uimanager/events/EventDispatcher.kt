// Stand-in for React Native's event dispatcher: the host's sink for UI events.
package com.facebook.react.uimanager.events

interface EventDispatcher {
  fun dispatchEvent(event: Event<*>)
}
