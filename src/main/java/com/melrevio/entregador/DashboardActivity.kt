/*
 * Shows the driver's online switch and a tappable list of orders, and opens an order's detail
 * screen. onCreate sets the switch from the saved online flag before it attaches the listener,
 * then opens any order passed in the launch intent. onResume reloads the list each time the screen
 * comes back. Toggling the switch sends the new status on an IO thread and saves it only on
 * success; on failure the switch is flipped back. loadOrders joins the active and available lists
 * in one IO block, and showOrders rebuilds the rows from them.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.databinding.ActivityDashboardBinding
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.snack
import com.melrevio.entregador.util.toStatusLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding
    private lateinit var sessionManager: SessionManager
    private val apiService = ApiService(OkHttpClient())
    /**
     * One listener instance is kept so the failure path in setOnline can detach it and then attach
     * the same one again.
     */
    private val onlineListener = CompoundButton.OnCheckedChangeListener { _, online -> setOnline(online) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sessionManager = SessionManager(this)

        // Set before the listener is attached, so restoring the saved state sends no status call.
        binding.switchOnline.isChecked = sessionManager.isOnline
        binding.switchOnline.setOnCheckedChangeListener(onlineListener)

        // MainActivity passes the order of a notification; it opens at once.
        val openOrderId = intent.getIntExtra("extra_open_order_id", 0)
        // Runs only on a fresh start, because after re-creation savedInstanceState is non-null and
        // the order would open a second time. A missing extra reads as 0, which opens nothing.
        if (savedInstanceState == null && openOrderId > 0) openOrder(openOrderId)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so the list is fetched again after the detail
        // screen closes.
        loadOrders()
    }

    private fun setOnline(online: Boolean) {
        lifecycleScope.launch {
            runCatching {
                // Runs on the IO dispatcher, and any exception thrown there reaches onFailure on
                // the main thread.
                withContext(Dispatchers.IO) { apiService.setStatus(sessionManager.apiToken, online) }
            }.onSuccess {
                // The saved flag changes only after the backend has accepted the new status.
                sessionManager.isOnline = online
            }.onFailure { error ->
                // The switch goes back to the state the backend still holds.
                binding.switchOnline.setOnCheckedChangeListener(null)
                binding.switchOnline.isChecked = !online
                binding.switchOnline.setOnCheckedChangeListener(onlineListener)
                binding.root.snack(error.message ?: "Não foi possível mudar o status.")
            }
        }
    }

    private fun loadOrders() {
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val token = sessionManager.apiToken
                    // The two calls run one after the other. If either throws, the rows already
                    // shown stay as they were and only the message appears.
                    apiService.getActiveOrders(token) + apiService.getAvailableOrders(token)
                }
            }.onSuccess(::showOrders)
                .onFailure { binding.root.snack(it.message ?: "Não foi possível carregar os pedidos.") }
        }
    }

    // The driver's active orders first, then the available ones, one line each.
    private fun showOrders(orders: List<Order>) {
        // Cleared first, so each load replaces the rows instead of adding to them.
        binding.ordersList.removeAllViews()
        for (order in orders) {
            // Offers read "Disponível". The driver's own orders show their status label, for
            // example "assigned" becomes "Aceito".
            val label = if (order.isOffer) "Disponível" else order.deliveryStatus.toStatusLabel()
            binding.ordersList.addView(TextView(this).apply {
                text = "#${order.id} · $label · ${order.displayAddress} · ${order.earningFormatted}"
                setPadding(0, 24, 0, 24)
                // Each row captures its own order's id, so a tap opens that order.
                setOnClickListener { openOrder(order.id) }
            })
        }
    }

    private fun openOrder(orderId: Int) {
        startActivity(Intent(this, OrderDetailActivity::class.java).putExtra(OrderDetailActivity.EXTRA_ORDER_ID, orderId))
    }
}
