/*
 * Builds org.json objects from a lambda in which each String To value call stores one key.
 */
package com.selrinix.mapdkb3dsecure

import org.json.JSONObject

class Json(): JSONObject() {
  constructor(init: Json.() -> Unit): this() {init()}

  infix fun <T> String.To(value: T) {
    put(this, value)
  }

}
