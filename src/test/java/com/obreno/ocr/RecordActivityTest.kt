/*
 * Runs RecordActivity with RECORD_AUDIO granted and the virtual camera showing a QR picture, then
 * waits until the preview has a bitmap. A 300 ms press followed by 500 ms of idling must leave the
 * activity running. A 1500 ms press must finish it with RESULT_OK and a result intent whose video
 * extra names a non-empty file.
 */
package com.obreno.ocr

import android.Manifest
import android.app.Activity
import androidx.camera.view.PreviewView
import app.ocr.CameraFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordActivityTest {
    @Test
    fun holdingTheButtonFinishesWithTheVideo() {
        CameraFeed.show("V-1")
        // Granted before the activity is built, so the permission is already in place when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        CameraFeed.waitFor("the preview") { activity.requireViewById<PreviewView>(R.id.preview).bitmap != null }

        CameraFeed.press(activity.requireViewById(R.id.recordBtn), 300)
        CameraFeed.idle(500)
        assertFalse("a short press records nothing to return", activity.isFinishing)

        CameraFeed.press(activity.requireViewById(R.id.recordBtn), 1500)
        CameraFeed.waitFor("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(File(shadowOf(activity).resultIntent.getStringExtra("video")!!).length() > 0)
    }
}
