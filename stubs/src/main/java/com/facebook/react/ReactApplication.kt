/*
 * Stand-in for React Native, which is not served here: an application that owns a React host.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
