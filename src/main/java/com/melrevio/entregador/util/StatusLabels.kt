package com.melrevio.entregador.util

/** The Portuguese label of a delivery status; an unknown status shows as it is. */
fun String.toStatusLabel(): String = when (this) {
    "pending" -> "Pendente"
    "assigned" -> "Aceito"
    "arrived_at_store" -> "Na loja"
    "picked_up" -> "Em rota"
    "delivered" -> "Entregue"
    "cancelled" -> "Cancelado"
    else -> this
}
