// Stand-in for React Native's WritableMap (not served by any registry): an event's data map.
package com.facebook.react.bridge

interface WritableMap
