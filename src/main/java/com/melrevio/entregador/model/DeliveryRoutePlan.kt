package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

/** The driver's route as the backend plans it: one stop a delivery, in order. */
data class DeliveryRoutePlan(
    val id: Int = 0,
    @SerializedName("current_stop_id") val currentStopId: Int? = null,
    val stops: List<DeliveryRouteStop> = emptyList()
) {
    val pendingStops: List<DeliveryRouteStop> get() = stops.filter { it.isPending }
}

data class DeliveryRouteStop(
    val id: Int = 0,
    @SerializedName("order_id") val orderId: Int? = null,
    val status: String = "pending"
) {
    val isPending: Boolean get() = status == "pending"
}
