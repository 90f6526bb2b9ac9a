/*
 * Runs advanceSystemRouteAfterDelivery on the IO dispatcher and returns its order id, or null.
 */
package com.melrevio.entregador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderDetailActivity.nextOrderId(): Int? = withContext(Dispatchers.IO) {
    advanceSystemRouteAfterDelivery()
}
