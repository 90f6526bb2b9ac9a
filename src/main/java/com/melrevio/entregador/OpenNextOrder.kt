/*
 * Waits up to 3500 ms for the next order id, where a timeout gives null, then pauses 350 ms. It
 * opens that order only if it differs from the current one, then finishes this activity.
 */
package com.melrevio.entregador

import android.content.Intent
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OrderDetailActivity.openNextOrder() {
    val nextId = withTimeoutOrNull(3500) { nextOrderId() }
    delay(350)
    if (nextId != null && nextId != orderId) {
        startActivity(
            Intent(this@openNextOrder, OrderDetailActivity::class.java)
                .putExtra(OrderDetailActivity.EXTRA_ORDER_ID, nextId)
        )
    }
    finish()
}
