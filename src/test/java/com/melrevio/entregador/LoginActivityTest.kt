/*
 * Drives LoginActivity through its phone field, PIN field and login button, then checks what the
 * backend and SessionManager hold afterwards. A finishing activity marks a successful login. A
 * refused login must leave the activity open and no session stored.
 */
package com.melrevio.entregador

import android.widget.Button
import android.widget.EditText
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging in with phone and PIN. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : WithBackend() {
    /**
     * Each call builds a new activity through setup(), so its fields start empty. The click only
     * starts the login, so callers wait for the outcome themselves.
     */
    private fun submit(phone: String, pin: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etPhone).setText(phone)
        activity.findViewById<EditText>(R.id.etPin).setText(pin)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun rightPinKeepsSessionAndConfigThenOpensDashboard() {
        // The phone is typed with punctuation, yet the stored token must still map to the driver
        // whose phone holds only digits.
        val activity = submit("(11) 98765-4321", "1234")
        waitUntil { activity.isFinishing }
        val session = SessionManager(activity)
        assertEquals(driver, backend.tokens[session.apiToken])
        assertEquals("Loja Centro", session.storeName)
        assertTrue(session.proofRequired)
        assertEquals(12, session.movingIntervalSeconds)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyPinIsRefusedWithoutCallAndWrongPinShowsBackendMessage() {
        val empty = submit("11987654321", "")
        assertEquals("Informe o PIN", empty.findViewById<EditText>(R.id.etPin).error)
        // An empty PIN is refused on the form itself, so no request reaches the backend log.
        assertTrue(backend.requests.isEmpty())

        val wrong = submit("11987654321", "9999")
        waitUntil { wrong.snackText() != null }
        assertEquals("Telefone ou PIN incorretos.", wrong.snackText())
        assertFalse(wrong.isFinishing)
        assertFalse(SessionManager(wrong).isLoggedIn())
    }
}
