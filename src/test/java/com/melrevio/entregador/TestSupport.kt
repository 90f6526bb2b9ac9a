package com.melrevio.entregador

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.standin.BackendStandIn
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** The backend stand-in with a store and a driver, the app's settings pointed at it. */
abstract class WithBackend {
    val context: Context = ApplicationProvider.getApplicationContext()
    val backend = BackendStandIn().apply { pointSettingsHere() }
    val store = backend.addStore("Loja Centro", -23.5505, -46.6333, proofRequired = true, movingIntervalSeconds = 12)
    val driver = backend.addDriver(store, "Ana", "11987654321", "1234")

    @After
    fun closeBackend() = backend.close()

    val api = ApiService(OkHttpClient())

    /** Logs the driver in on the stand-in and keeps the session and config as the login screen does. */
    fun login(): String = api.loginWithPin(driver.phone, driver.pin).get("token").asString.also {
        SessionManager(context).apply { saveSession(it); saveConfig(api.getConfig(it)) }
    }

    fun addOrder(customer: String, address: String, earning: Double = 7.5) =
        backend.addOrder(store, customer, "11912345678", address, -23.56, -46.64, earning, 42.0)
}

/** Runs the main looper until the condition holds, while background calls finish. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not reached in 10 s")
        Thread.sleep(10)
    }
}

fun Activity.snackText(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
