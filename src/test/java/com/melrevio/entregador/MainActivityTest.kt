/*
 * Launches MainActivity with and without a stored session and checks which screen it starts once
 * its delay passes. The launch helper runs the main looper 800 ms and asserts nothing has started
 * yet. It then runs 100 ms more, after which the start must have happened and the activity must be
 * finishing. The order_id extra is put as an Int or a String. Only a value that reads as 7 must
 * reach the dashboard as the extra_open_order_id Int.
 */
package com.melrevio.entregador

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The splash waits 900 ms, then routes to login or to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A null or other-typed orderId leaves the intent without order_id. Int and String go under
     * the same key, so the activity must accept either type.
     */
    private fun launch(orderId: Any? = null): Intent {
        val intent = Intent(context, MainActivity::class.java)
        when (orderId) {
            is Int -> intent.putExtra("order_id", orderId)
            is String -> intent.putExtra("order_id", orderId)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertNull(shadowOf(activity).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun withoutSessionOpensLogin() {
        assertEquals(LoginActivity::class.java.name, launch(orderId = 7).component?.className)
    }

    @Test
    fun sessionWithoutTokenOpensLogin() {
        // A session whose token is empty still counts as logged out.
        SessionManager(context).saveSession(apiToken = "")
        assertEquals(LoginActivity::class.java.name, launch().component?.className)
    }

    @Test
    fun sessionOpensDashboardWithLaunchOrder() {
        SessionManager(context).saveSession(apiToken = "token-1")
        for (orderId in listOf<Any>(7, "7")) {
            val started = launch(orderId)
            assertEquals(DashboardActivity::class.java.name, started.component?.className)
            assertEquals(7, started.getIntExtra("extra_open_order_id", 0))
        }
        // null adds no extra, 0 is not a usable order id and "abc" does not parse, so none of them
        // may produce the extra.
        for (orderId in listOf<Any?>(null, 0, "abc")) {
            assertFalse(launch(orderId).hasExtra("extra_open_order_id"))
        }
    }
}
