package com.melrevio.entregador.model

/** The logged-in driver as /me sends it. */
data class Driver(
    val id: Int = 0,
    val name: String = "",
    val phone: String = "",
    val status: String = ""
)
