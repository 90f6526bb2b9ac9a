package com.melrevio.entregador

import com.melrevio.entregador.model.Order

// Returns the order of the current stop (or -1 if none) when the given order is still
// pending but not the one whose turn it is; null otherwise.
internal fun OrderDetailActivity.findTurnOrderId(order: Order): Int? {
    val route = apiService.getCurrentRoute(
        sessionManager.apiToken,
        currentLocation?.latitude,
        currentLocation?.longitude
    ) ?: return null

    // Null when the route has no current stop or no stop matches its id.
    val activeTurnOrderId = route.currentStopId?.let { currentStopId ->
        route.stops.firstOrNull { it.id == currentStopId }?.orderId
    }

    val hasPendingStop = route.stops.any { stop ->
        stop.orderId == order.id && stop.isPending
    }
    // Also null when it is already this order's turn.
    if (!hasPendingStop || activeTurnOrderId == order.id) return null

    // -1 means the order is pending but no current stop was found.
    return activeTurnOrderId ?: -1
}
