/*
 * Serializes whether the keyboard is open and its height into a JSON string keyed isKeyboardOpen
 * and keyboardHeight.
 */
package app.keyboard

import org.json.JSONObject

class KeyboardInfo(private val isKeyboardOpen: Boolean, private val keyboardHeight: Float) {

  fun toJson(): String {
    val json = JSONObject()
    json.put("isKeyboardOpen", isKeyboardOpen)
    json.put("keyboardHeight", keyboardHeight)
    return json.toString()
  }

}
