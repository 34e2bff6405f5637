/*
 * Stand-in for React Native, which is not served here: marks the view manager method that sets a
 * prop of the given name.
 */
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String)
