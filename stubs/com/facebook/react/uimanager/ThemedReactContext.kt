// Stand-in for React Native's ThemedReactContext: the context views of a React surface get.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper

open class ThemedReactContext(base: Context) : ContextWrapper(base)
