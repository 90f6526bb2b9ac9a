/*
 * Holds one day's delivery count and money totals.
 */
package com.melrevio.entregador.model

data class EarningsDay(
    val date: String,
    val deliveries: Int,
    val totalFees: Double,
    val totalDaily: Double,
    val totalDriverEarnings: Double
)
