/*
 * Launches the app under Robolectric and prints the visible view tree of the screen it reaches.
 * LaunchApp starts the splash activity and idles the main looper until that activity has started
 * another one. It then builds the next activity from the captured intent and dumps its decor view.
 * RunApp runs this one test through JUnitCore and exits with its status.
 */
package com.welvobex.watermark

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvobex.watermark.ui.MainActivity
import com.welvobex.watermark.ui.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** Starts the app's launcher under Robolectric against the stub server; no "Test" in the name, so surefire skips it. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        // Reading the property starts the stub server before any activity makes requests.
        TestSupport.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        TestSupport.waitFor {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            next = next ?: shadowOf(splash).nextStartedActivity
            next != null
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        TestSupport.waitFor { true }
        println("== " + main.javaClass.simpleName)
        dump(main.window.decorView, 0)
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Only ids whose package byte falls in 0x01..0x7f get a name lookup; a failed lookup just
        // leaves the id out.
        val id = if ((v.id ushr 24) in 1..0x7f) try { " #" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        if (text.isNotEmpty() || id.isNotEmpty()) println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The exit code is 0 only when the test passed, so a calling script can check the run.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
