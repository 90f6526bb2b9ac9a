package com.melrevio.entregador.model

/** A driving route: its line as (lat, lng) pairs, its length and its duration. */
data class RouteResult(
    val geometry: List<Pair<Double, Double>>,
    val distanceMeters: Double,
    val durationSeconds: Double
)
