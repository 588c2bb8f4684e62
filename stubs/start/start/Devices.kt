// Stand-in for the devices and servers the start feeds: the server stand-ins on loopback, and the
// camera, PDA scanner, location and web page steps of the start's script.
package start

import android.app.Activity
import stubs.console.ConsoleServer
import stubs.logserver.LogServer
import java.io.File
import java.nio.file.Files

object Devices {
    private lateinit var console: ConsoleServer
    private lateinit var logs: LogServer

    /** The servers, before the app starts, with the settings that point the app at them. */
    fun start() {
        val dir = Files.createTempDirectory("start").toFile()
        console = ConsoleServer(File(dir, "console").apply { mkdirs() })
        logs = LogServer(File(dir, "logs").apply { mkdirs() })
        System.setProperty("terminal.console.baseUrl", console.url)
        System.setProperty("log.upload.baseUrl", logs.url)
        println("console stand-in at ${console.url}, log server stand-in at ${logs.url}")
    }

    fun stop() {
        console.stop()
        logs.stop()
    }

    /** A device step of the script; false when [verb] is not one. */
    fun step(verb: String, rest: String, activity: Activity): Boolean = when (verb) {
        else -> false
    }
}
