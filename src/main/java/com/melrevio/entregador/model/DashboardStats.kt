/*
 * Holds the driver's dashboard figures, from today's to all-time totals.
 */
package com.melrevio.entregador.model

data class DashboardStats(
    val todayEarnings: Double,
    val todayDeliveries: Int,
    val todayOnlineMinutes: Int,
    val weekEarnings: Double,
    val monthEarnings: Double,
    val totalDeliveries: Int,
    val totalOnlineDays: Int,
    val openShift: Boolean
)
