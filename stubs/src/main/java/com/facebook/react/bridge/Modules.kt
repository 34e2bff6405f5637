/*
 * Stand-in for React Native, which is not served here: native modules, the methods JavaScript
 * calls on them, the promises those methods settle, and the host's lifecycle callbacks.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  protected val reactApplicationContext: ReactApplicationContext
    get() = context

  /** Constants that JavaScript reads once when it loads the module. */
  open fun getConstants(): Map<String, Any?>? = null

  override fun invalidate() = Unit
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}
