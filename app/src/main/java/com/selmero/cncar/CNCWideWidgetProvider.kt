/*
 * The wide featured-car widget: the same data as CNCWidgetProvider in its own layout.
 */
package com.selmero.cncar

class CNCWideWidgetProvider : CNCWidgetProvider()
