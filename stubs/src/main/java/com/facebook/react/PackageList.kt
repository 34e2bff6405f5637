/*
 * Stand-in for React Native, which is not served here: the autolinked packages. This app links
 * none, so the list starts empty.
 */
package com.facebook.react

import android.app.Application

@Suppress("UNUSED_PARAMETER")
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
