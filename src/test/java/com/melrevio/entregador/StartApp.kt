package com.melrevio.entregador

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: launches MainActivity under Robolectric, lets the splash pass, and prints the
 * screen it reaches and its visible texts. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(main).nextStartedActivity ?: error("MainActivity started nothing")
        val activityClass = Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java)
        val screen = Robolectric.buildActivity(activityClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${activityClass.simpleName}")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
