package com.melrevio.entregador

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melrevio.entregador.standin.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: starts the backend stand-in with a sample store, driver and orders, points the
 * settings at it, launches MainActivity under Robolectric, lets the splash pass, and prints the
 * screen it reaches and its visible texts. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn().apply { pointSettingsHere() }
        val store = backend.addStore("Loja Modelo", -23.5505, -46.6333)
        val driver = backend.addDriver(store, "Ana Souza", "11987654321", "1234")
        backend.addOrder(store, "Maria Lima", "11912345678", "Rua Augusta, 500, São Paulo", -23.5540, -46.6580, 7.5, 58.9, "cash")
        backend.addOrder(
            store, "João Alves", "11923456789", "Av. Paulista, 1000, São Paulo", -23.5650, -46.6520, 9.0, 112.0,
            items = listOf(BackendStandIn.Item(2, "Pizza grande")), ifoodDisplayId = "4821", ifoodLocalizer = "1234 5678"
        )
        println("Backend stand-in: ${backend.url}  phone ${driver.phone}  PIN ${driver.pin}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(main).nextStartedActivity ?: error("MainActivity started nothing")
        val activityClass = Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java)
        val screen = Robolectric.buildActivity(activityClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${activityClass.simpleName}")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
        backend.close()
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
