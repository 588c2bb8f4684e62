/*
 * Checks that a counted scan on ScanObjectView with a maximum of 3 reports its end on the third
 * empty frame, and only once, over two rounds. Each round installs an analyzer that counts frames
 * before handing them to a CountedFrameAnalyzer. Each end is recorded together with the frame
 * count at that moment. The test then waits for at least six frames so that a repeated end would
 * be noticed.
 */
package com.obreno.ocr.view

import app.analyzer.CountedFrameAnalyzer
import app.ocr.CameraFeed
import app.result.OcrResult
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanObjectViewTest {
    @Test
    fun countedScanEndsOnTheMaxthEmptyFrameOnce() {
        CameraFeed.show(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = ScanObjectView(activity).also { activity.setContentView(it) }
        view.bindToLifecycle(activity)
        CameraFeed.waitFor("the camera") { view.cameraXManager != null }
        view.setMaxParseCount(3)
        val frames = AtomicInteger()
        val ends = CopyOnWriteArrayList<Pair<OcrResult?, Int>>()
        repeat(2) { round ->
            System.clearProperty("camera.image")
            Thread.sleep(300)
            frames.set(0)
            view.startScan { ends.add(it to frames.get()) }
            // The same counted analyzer startScan sets, with the frames it gets counted.
            val counted = CountedFrameAnalyzer(view) { ends.add(it to frames.get()) }
            view.cameraXManager!!.setAnalyzer { frames.incrementAndGet(); counted.analyze(it) }
            CameraFeed.show(null)
            CameraFeed.waitFor("the end of scan $round") { ends.size > round }
            // Six or more frames is at least three past the end, so a second end in this round
            // would raise ends.size.
            CameraFeed.waitFor("more frames") { frames.get() >= 6 }
            assertEquals(round + 1, ends.size)
            assertEquals(3, ends[round].second)
            // Frames without a code end with a result that has no barcodes but does have a bitmap.
            assertNull(ends[round].first!!.barcodes)
            assertNotNull(ends[round].first!!.bitmap)
        }
    }
}
