/*
 * Stand-in for React Native, which is not served here: the maps and arrays that cross between
 * JavaScript and native code, over plain maps and lists.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()

  @JvmStatic
  fun createArray() = WritableArray()

  @JvmStatic
  fun fromList(list: List<Any?>) = WritableArray().also { it.values.addAll(list) }
}

open class ReadableMap {
  internal val values = LinkedHashMap<String, Any?>()

  fun getString(name: String): String? = values[name] as String?

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

class WritableMap : ReadableMap() {
  fun putString(name: String, value: String?) {
    values[name] = value
  }

  fun putBoolean(name: String, value: Boolean) {
    values[name] = value
  }

  fun putInt(name: String, value: Int) {
    values[name] = value
  }
}

open class ReadableArray {
  internal val values = ArrayList<Any?>()

  fun size(): Int = values.size

  fun getString(index: Int): String? = values[index] as String?

  fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

class WritableArray : ReadableArray() {
  fun pushMap(map: ReadableMap?) {
    values.add(map)
  }
}
