/*
 * Drives DashboardActivity under Robolectric against the backend from WithBackend. The tests cover
 * toggling the online switch, listing orders, and opening one from a tap or from the launch
 * intent. Each test logs in so the session holds a token, then builds the activity with setup so
 * onCreate and onResume both run. waitUntil holds each assertion until the coroutine calls have
 * changed the state it checks.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The dashboard's switch and orders, and a notification's order opened from the start. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest : WithBackend() {
    /**
     * Reads the text of each row; every child must be a TextView, which is what showOrders adds.
     */
    private fun LinearLayout.rows() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun switchGoesOnlineAndOffline() {
        login()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchCompat>(R.id.switchOnline)
        // Each click flips the switch and starts setOnline. The saved flag changes only after the
        // backend call succeeds, so the wait proves the call went through.
        switch.performClick()
        waitUntil { SessionManager(activity).isOnline }
        assertEquals("online", driver.status)
        switch.performClick()
        waitUntil { !SessionManager(activity).isOnline }
        assertEquals("offline", driver.status)
    }

    @Test
    fun listsActiveAndAvailableOrdersAndTapOpensOne() {
        val active = addOrder("Maria", "Rua A, 10")
        val offer = addOrder("João", "Rua B, 20", earning = 9.0)
        // Accepting makes the first order the driver's active one, while the second stays an
        // available offer.
        api.acceptOrder(login(), active.id)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.ordersList)
        waitUntil { list.childCount > 0 }
        // Active orders come before offers, and each row reads id, label, address and earning, for
        // example "R$ 9,00" for 9.0.
        assertEquals(
            listOf("#${active.id} · Aceito · Rua A, 10 · R$ 7,50", "#${offer.id} · Disponível · Rua B, 20 · R$ 9,00"),
            list.rows()
        )
        // The second row is the offer; tapping it starts OrderDetailActivity with that order's id.
        list.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, started.component?.className)
        assertEquals(offer.id, started.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
    }

    @Test
    fun launchWithOrderIdOpensThatOrderFromTheDashboard() {
        login()
        val order = addOrder("Maria", "Rua A, 10")
        // The id is passed to MainActivity as a string extra, and the main looper is advanced a
        // second before its started activity is read.
        val launch = Intent(context, MainActivity::class.java).putExtra("order_id", "${order.id}")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The dashboard is built from the exact intent MainActivity started, so its extra reaches
        // onCreate.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val opened = shadowOf(dashboard).nextStartedActivity
        // The detail screen opens straight from onCreate, with no tap.
        assertEquals(order.id, opened.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
        val list = dashboard.findViewById<LinearLayout>(R.id.ordersList)
        waitUntil { list.childCount > 0 }
        // The order was never accepted, so it is listed as available.
        assertEquals(listOf("#${order.id} · Disponível · Rua A, 10 · R$ 7,50"), list.rows())
    }
}
