/*
 * Builds an OrderDetailViewModel from the given ApiService and token for whatever class is
 * requested, through an unchecked cast.
 */
package com.melrevio.entregador

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.viewmodel.OrderDetailViewModel

class OrderDetailViewModelFactory(
    private val apiService: ApiService,
    private val token: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        OrderDetailViewModel(apiService, token) as T
}
