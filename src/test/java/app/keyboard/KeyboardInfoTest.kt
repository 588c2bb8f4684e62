/*
 * Round-trips KeyboardInfo through its JSON text. 291.5 is exact in both float and double, so the
 * height is compared with zero tolerance.
 */
package app.keyboard

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardInfoTest {
    @Test
    fun toJsonHoldsStateAndHeight() {
        val json = JSONObject(KeyboardInfo(true, 291.5f).toJson())
        assertEquals(true, json.getBoolean("isKeyboardOpen"))
        assertEquals(291.5, json.getDouble("keyboardHeight"), 0.0)
    }
}
