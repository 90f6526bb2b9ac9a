/*
 * Holds a geocoded point with its display name.
 */
package com.melrevio.entregador.model

data class GeocodedAddress(
    val latitude: Double,
    val longitude: Double,
    val displayName: String
)
