/*
 * Counts the orders that apiService.getAvailableOrders returns for the session's API token.
 */
package com.melrevio.entregador

internal fun OrderDetailActivity.availableOrderCount(): Int =
    apiService.getAvailableOrders(sessionManager.apiToken).size
