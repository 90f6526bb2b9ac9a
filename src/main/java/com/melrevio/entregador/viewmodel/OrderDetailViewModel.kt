/*
 * Holds the state of one order's detail screen and runs its network actions: loading the order,
 * changing its status, changing the status of several orders at once, and accepting it. Each
 * action first sets a Loading state on the main thread, runs the ApiService call on Dispatchers.IO
 * inside viewModelScope, and then posts the result. The screen observes two LiveData streams:
 * uiState for the order itself and statusUpdateState for the outcome of the last action. Every
 * status action ends by calling loadOrder, so uiState cycles through Loading again after each one.
 */
package com.melrevio.entregador.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDetailViewModel(
    private val apiService: ApiService,
    private val token: String
) : ViewModel() {

    sealed class UiState {
        object Loading : UiState()
        data class Success(val order: Order) : UiState()
        data class Error(val message: String) : UiState()
    }

    sealed class StatusUpdateState {
        object Idle : StatusUpdateState()
        object Loading : StatusUpdateState()
        /** warning: aviso não bloqueante para o motorista (ex: pedidos do lote que não
         *  puderam ser coletados). */
        data class Success(val newStatus: String, val warning: String? = null) : StatusUpdateState()
        data class Error(val message: String) : StatusUpdateState()
    }

    /**
     * Holds no value until the first loadOrder call, so observers get nothing before that.
     */
    private val _uiState = MutableLiveData<UiState>()
    val uiState: LiveData<UiState> = _uiState

    /**
     * Keeps its last Success or Error, and LiveData replays it to any observer that subscribes
     * again, until resetStatusUpdateState sets Idle.
     */
    private val _statusUpdateState = MutableLiveData<StatusUpdateState>(StatusUpdateState.Idle)
    val statusUpdateState: LiveData<StatusUpdateState> = _statusUpdateState

    fun loadOrder(orderId: Int) {
        // Set before the coroutine starts, so observers see Loading at once, even while an earlier
        // load is still running.
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    apiService.getOrderDetail(token, orderId)
                }
                _uiState.value = UiState.Success(order)
            } catch (e: Exception) {
                // Any exception becomes Error; the fallback text is used only when the exception
                // has no message.
                _uiState.value = UiState.Error(e.message ?: "Erro ao carregar pedido")
            }
        }
    }

    fun updateStatus(orderId: Int, newStatus: String) {
        _statusUpdateState.value = StatusUpdateState.Loading
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    apiService.updateOrderStatus(token, orderId, newStatus)
                }
                // Success is posted before the reload, and a failed reload changes only uiState,
                // so the status result stays Success.
                _statusUpdateState.value = StatusUpdateState.Success(newStatus)
                // Recarrega o pedido para refletir o novo status
                loadOrder(orderId)
            } catch (e: Exception) {
                _statusUpdateState.value = StatusUpdateState.Error(e.message ?: "Erro ao atualizar status")
            }
        }
    }

    /**
     * Atualiza o status de vários pedidos de uma vez.
     * Tenta todos mesmo se 1 falhar, depois recarrega o pedido principal de uma vez.
     */
    fun updateStatusBatch(orderIds: List<Int>, newStatus: String, reloadOrderId: Int) {
        _statusUpdateState.value = StatusUpdateState.Loading
        viewModelScope.launch {
            // Calls run one after another, and each failure is caught and kept as a pair of order
            // id and message, so no exception leaves this block and no try is needed.
            val errors = withContext(Dispatchers.IO) {
                orderIds.mapNotNull { id ->
                    runCatching { apiService.updateOrderStatus(token, id, newStatus) }
                        .exceptionOrNull()?.let { id to (it.message ?: "erro") }
                }
            }
            // With orders 5, 7 and 9 where only 7 fails, the result is Success with the warning
            // naming "#7". If all three fail, it is Error with the first message. An empty list
            // gives Success.
            _statusUpdateState.value = when {
                errors.isEmpty() -> StatusUpdateState.Success(newStatus)
                errors.size == orderIds.size -> StatusUpdateState.Error(errors.first().second)
                else -> StatusUpdateState.Success(
                    newStatus,
                    "Não foi possível coletar: ${errors.joinToString { "#${it.first}" }}. Fale com a loja."
                )
            }
            // Runs whatever the outcome, including when every update failed.
            loadOrder(reloadOrderId)
        }
    }

    fun acceptOrder(orderId: Int) {
        _statusUpdateState.value = StatusUpdateState.Loading
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A failure here skips the dispatch check and goes straight to the catch
                    // block.
                    val response = apiService.acceptOrder(token, orderId)
                    // Se o despacho iFood é exigido e ainda não foi feito, tenta despachar
                    // sem propagar erro.
                    val ifoodDispatch = response.get("ifood_dispatch")?.takeIf { it.isJsonObject }?.asJsonObject
                    // Dispatch is attempted only when "required" is true and "ok" is missing, null
                    // or false. Its failure is swallowed, so the accept still ends as
                    // Success("assigned").
                    if (ifoodDispatch != null &&
                        ifoodDispatch.get("required")?.takeIf { it.isJsonPrimitive }?.asBoolean == true &&
                        ifoodDispatch.get("ok")?.takeIf { it.isJsonPrimitive }?.asBoolean != true) {
                        runCatching { apiService.dispatchIfoodOrder(token, orderId) }
                        // Falha no despacho é ignorada.
                    }
                }
                _statusUpdateState.value = StatusUpdateState.Success("assigned")
                loadOrder(orderId)
            } catch (e: Exception) {
                _statusUpdateState.value = StatusUpdateState.Error(e.message ?: "Erro ao aceitar pedido")
                // The order is reloaded after a failed accept too, so the screen shows the
                // server's current state.
                loadOrder(orderId)
            }
        }
    }

    fun resetStatusUpdateState() {
        _statusUpdateState.value = StatusUpdateState.Idle
    }
}
