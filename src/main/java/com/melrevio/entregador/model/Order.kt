/*
 * Holds one order as the backend JSON gives it and turns its raw fields into the text and colors
 * the screens show. The display getters fall back from the order's delivery fields to the
 * customer's. The formatting getters share one Brazilian Portuguese Locale, so amounts get a comma
 * decimal. Customer, Store and OrderItem are the nested JSON objects, each with its own defaults.
 */
package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/** An order as the backend sends it; every field has a default so Gson keeps it when absent. */
data class Order(
    val id: Int = 0,
    @SerializedName("delivery_status") val deliveryStatus: String = "pending",
    @SerializedName("is_ifood") val isIfood: Boolean = false,
    val customer: Customer? = null,
    val store: Store? = null,
    @SerializedName("delivery_address") val deliveryAddress: String? = null,
    @SerializedName("delivery_lat") val deliveryLat: Double? = null,
    @SerializedName("delivery_lng") val deliveryLng: Double? = null,
    @SerializedName("delivery_distance_km") val deliveryDistanceKm: Double? = null,
    @SerializedName("driver_earning") val driverEarning: Double = 0.0,
    val total: Double = 0.0,
    @SerializedName("payment_method") val paymentMethod: String = "",
    @SerializedName("next_status") val nextStatus: String? = null,
    @SerializedName("next_status_label") val nextStatusLabel: String? = null,
    @SerializedName("delivery_notes") val deliveryNotes: String? = null,
    var items: List<OrderItem> = emptyList(),
    @SerializedName("proof_uploaded") var proofUploaded: Boolean = false
) {
    /** An offer is an order no driver has taken yet. */
    val isOffer: Boolean get() = deliveryStatus == "pending"

    // The order's own delivery fields win over the customer's registered ones.
    val displayAddress: String get() = deliveryAddress?.takeIf { it.isNotBlank() } ?: customer?.address.orEmpty()
    /**
     * A missing or blank name shows as "Cliente".
     */
    val displayCustomerName: String get() = customer?.name?.takeIf { it.isNotBlank() } ?: "Cliente"
    val displayPhone: String get() = customer?.phone.orEmpty()
    /**
     * Each coordinate falls back on its own, so an order with deliveryLat but no deliveryLng pairs
     * its own latitude with the customer's longitude.
     */
    val displayLat: Double? get() = deliveryLat ?: customer?.lat
    val displayLng: Double? get() = deliveryLng ?: customer?.lng

    /**
     * Any status not listed, such as "cancelled", gets the last color. The literals are Long, and
     * toInt keeps their low 32 bits as an ARGB int.
     */
    val statusColor: Int
        get() = when (deliveryStatus) {
            "pending" -> 0xFFF97316
            "assigned" -> 0xFF2563EB
            "arrived_at_store" -> 0xFF7C3AED
            "picked_up" -> 0xFF0891B2
            "delivered" -> 0xFF15803D
            else -> 0xFF6B7280
        }.toInt()

    /**
     * One decimal with a comma, so 2.46 shows as "2,5 km". A missing distance shows "--".
     */
    val distanciaFormatted: String get() = deliveryDistanceKm?.let { String.format(PT_BR, "%.1f km", it) } ?: "--"
    /**
     * For example, 7.5 becomes "R$ 7,50".
     */
    val earningFormatted: String get() = money(driverEarning)
    val totalFormatted: String get() = money(total)

    /**
     * Matched case-insensitively, so "PIX" gives "Pix". An empty method gives "Não informado", and
     * any unknown one is shown as it is.
     */
    val paymentLabel: String
        get() = when (paymentMethod.lowercase(Locale.ROOT)) {
            "cash" -> "Dinheiro"
            "pix" -> "Pix"
            "card", "credit_card", "debit_card" -> "Cartão"
            "online", "paid" -> "Pago online"
            "" -> "Não informado"
            else -> paymentMethod
        }

    private companion object {
        val PT_BR = Locale("pt", "BR")
        fun money(value: Double) = String.format(PT_BR, "R$ %.2f", value)
    }
}

data class OrderItem(
    val quantity: Int = 1,
    val name: String = "",
    val note: String? = null
)

data class Customer(
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName("ifood_display_id") val ifoodDisplayId: String? = null,
    @SerializedName("ifood_localizer") val ifoodLocalizer: String? = null
)

data class Store(
    val name: String = "",
    val lat: Double? = null,
    val lng: Double? = null
)
