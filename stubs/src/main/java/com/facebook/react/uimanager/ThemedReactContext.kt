/*
 * Stand-in for React Native, which is not served here: the context of the views of one surface,
 * over the activity and sharing the application context's host.
 */
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ThemedReactContext(
  reactApplicationContext: ReactApplicationContext,
  base: Context,
  val surfaceId: Int,
) : ReactApplicationContext(base, reactApplicationContext.host)
