// Stand-in for the devices and servers the start feeds: the server stand-ins on loopback, and the
// camera, PDA scanner, location and web page steps of the start's script.
package start

import android.app.Activity

object Devices {
    fun start() {
    }

    fun stop() {
    }

    /** A device step of the script; false when [verb] is not one. */
    fun step(verb: String, rest: String, activity: Activity): Boolean = when (verb) {
        else -> false
    }
}
