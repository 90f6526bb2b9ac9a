/*
 * Holds the driver's settings as one config record for the session.
 */
package com.melrevio.entregador.model

data class DriverConfig(
    val mapboxToken: String,
    val appName: String,
    val tagline: String,
    val storeName: String,
    val logoUrl: String,
    val primaryColor: String,
    val proofRequired: Boolean,
    val trackingMovingSeconds: Int,
    val trackingIdleSeconds: Int
)
