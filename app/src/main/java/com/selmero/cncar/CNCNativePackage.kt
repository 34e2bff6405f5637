/*
 * Gives React Native seven native modules and one web view manager, each created with the same
 * application context.
 */
package com.selmero.cncar

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CNCNativePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(
    CNCAppearance(context),
    CNCImageActions(context),
    CNCImageCache(context),
    CNCPush(context),
    CNCStartupTrace(context),
    CNCWidgets(context),
    CNCStore(context)
  )

  /**
   * Only one view manager is registered; every other entry is a module without views.
   */
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CNCWebViewManager())
}
