/*
 * Exercises ApiService calls against the in-process backend inherited from WithBackend, through
 * backend, api, driver, login and addOrder. Each test logs in, seeds orders or data straight into
 * backend, calls the API, then checks both the reply and what backend recorded. deliveredDaysAgo
 * is the shared helper. It marks an order delivered by the driver on a chosen day and books its
 * earning, so the stats, history and report calls have figures to sum and filter by date.
 */
package com.melrevio.entregador

import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.standin.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.time.LocalDate

/** The ApiService calls no screen uses yet, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest : WithBackend() {
    /**
     * Read once per test instance, so every day offset in a test counts from the same date.
     */
    private val today = LocalDate.now()

    /** Records the order as delivered by the driver the given number of days ago. */
    private fun deliveredDaysAgo(order: BackendStandIn.Order, days: Long) {
        order.driver = driver
        order.status = "delivered"
        order.deliveredOn = today.minusDays(days)
        // The earning is booked next to the order, so the figure calls have a record dated on the
        // same day to count.
        backend.earnings += BackendStandIn.Earning(driver, order.deliveredOn!!, order.driverEarning, order.id)
    }

    @Test
    fun otpLoginRefusesWrongCodeAndLogoutEndsTheSession() {
        api.requestOtp(driver.phone)
        val code = backend.otps.getValue(driver.phone)
        assertEquals(422, assertThrows(ApiService.ApiException::class.java) {
            // Picks a code that cannot equal the one issued: "111111" when the issued code is
            // "000000", otherwise "000000".
            api.verifyOtp(driver.phone, if (code == "000000") "111111" else "000000")
        }.statusCode)
        val token = api.verifyOtp(driver.phone, code).get("token").asString
        assertEquals("Ana", api.getMe(token).name)
        api.logout(token)
        // After logout the same token is refused with 401.
        assertEquals(401, assertThrows(ApiService.ApiException::class.java) { api.getMe(token) }.statusCode)
    }

    @Test
    fun profileAndFiguresComeFromRecordedDeliveries() {
        val token = login()
        deliveredDaysAgo(addOrder("Maria", "Rua A, 10", earning = 7.5), 0)
        deliveredDaysAgo(addOrder("João", "Rua B, 20", earning = 10.0), 3)
        api.setStatus(token, true)
        assertEquals("online", api.getMe(token).status)
        val stats = api.getDashboardStats(token)
        // Only today's 7.5 counts for today. The week adds the 10.0 from three days ago, giving
        // 17.5, and the total is both deliveries.
        assertEquals(7.5, stats.todayEarnings, 0.001)
        assertEquals(1, stats.todayDeliveries)
        assertEquals(17.5, stats.weekEarnings, 0.001)
        assertEquals(2, stats.totalDeliveries)
        assertTrue(stats.openShift)
        api.setStatus(token, false)
        // openShift follows the status and turns false once the driver goes offline.
        assertFalse(api.getDashboardStats(token).openShift)
    }

    @Test
    fun historyEarningsAndDailyReportFollowTheDays() {
        val token = login()
        val recent = addOrder("Maria", "Rua A, 10", earning = 7.5).also { deliveredDaysAgo(it, 0) }
        val older = addOrder("João", "Rua B, 20", earning = 9.0).also { deliveredDaysAgo(it, 2) }
        deliveredDaysAgo(addOrder("Bia", "Rua C, 30", earning = 4.0), 40)
        // The delivery from 40 days ago falls outside the 30-day window, so only two ids come
        // back.
        assertEquals(setOf(recent.id, older.id), api.getHistory(token, 30).map { it.id }.toSet())
        val days = api.getEarningsHistory(token, 7)
        // Only days with deliveries appear, newest first, so there is no entry for yesterday.
        assertEquals(listOf(today.toString(), today.minusDays(2).toString()), days.map { it.date })
        assertEquals(listOf(7.5, 9.0), days.map { it.totalFees })
        val report = api.getDailyReport(token, today.minusDays(2).toString())
        // The report for two days ago holds only the older order, and its customer name survives
        // the conversion.
        assertEquals(listOf(older.id), api.ordersFromReport(report).map { it.id })
        assertEquals("João", api.ordersFromReport(report).single().displayCustomerName)
    }

    @Test
    fun idleAlertAndFcmTokenAreKept() {
        val token = login()
        assertTrue(api.routeIdleAlert(token, 0, "2026-12-18T10:00:00-03:00", 5, "Loja Centro", -23.55, -46.63, 120.0))
        val alert = backend.idleAlerts.single()
        // The 0 sent above is stored as 1, with stage "outside_60".
        assertEquals(1, alert.get("idle_seconds").asInt)
        assertEquals("outside_60", alert.get("stage").asString)
        assertEquals(120.0, alert.get("outside_route_distance_m").asDouble, 0.001)
        // An unknown token gives false instead of throwing.
        assertFalse(api.routeIdleAlert("expired", 60, "2026-12-18T10:00:00-03:00", null, null, null, null, null))
        api.saveFcmToken(token, "fcm-abc")
        assertEquals("fcm-abc", driver.fcmToken)
    }

    @Test
    fun insightsDescribeTheDriversFigures() {
        val token = login()
        deliveredDaysAgo(addOrder("Maria", "Rua A, 10", earning = 7.5), 0)
        addOrder("João", "Rua B, 20")
        val message = api.getAiInsights(token)
        // With one delivery worth 7.5 today and João's order still open, the message opens with
        // today's count and sum and closes with the one available order.
        assertTrue(message, message.startsWith("Hoje: 1 entrega(s), R$ 7,50."))
        assertTrue(message, message.endsWith("1 pedido(s) disponível(is) na loja agora."))
    }

    @Test
    fun geocodedAddressIsStoredAsIfoodEarningOfTheDay() {
        val token = login()
        // Seeded under the full display name; the looser query below still finds it.
        backend.addresses["Rua Augusta, 500, São Paulo"] = -23.5534 to -46.6520
        // An address the backend does not know throws IOException with this Portuguese message.
        val unknown = assertThrows(IOException::class.java) { api.geocodeAddress("Rua Inexistente, 1") }
        assertEquals("Endereço não encontrado. Confira rua, número e cidade.", unknown.message)
        val place = api.geocodeAddress("rua augusta 500")
        assertEquals(-23.5534, place.latitude, 1e-6)
        assertEquals("Rua Augusta, 500, São Paulo", place.displayName)
        val amount = api.storeIfoodEarning(token, "IF-77", place, "Bia", "pix", true, "augusta 500")
            .get("amount").asDouble
        assertEquals("IF-77", backend.ifoodEarnings.single().get("reference_id").asString)
        // The amount the store call returns is counted in today's earnings.
        assertEquals(amount, api.getDashboardStats(token).todayEarnings, 0.001)
    }
}
