/*
 * Logs a driver in with phone and PIN, then moves on to the dashboard. login checks both fields,
 * then on an IO thread trades them for a token and uses that token to fetch the driver's config.
 * The session and config are saved, the dashboard started and this screen finished only when both
 * calls succeed. While the calls run, the button is disabled and the progress bar shown; a failure
 * restores both and shows the error.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.databinding.ActivityLoginBinding
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.snack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private val apiService = ApiService(OkHttpClient())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val phone = binding.etPhone.text.toString().trim()
        val pin = binding.etPin.text.toString().trim()
        // Empty fields are refused here, before any call.
        if (phone.isEmpty()) {
            binding.etPhone.error = "Informe o telefone"
            return
        }
        if (pin.isEmpty()) {
            binding.etPin.error = "Informe o PIN"
            return
        }
        // Disabled so a second tap cannot start a parallel login while the first is still running.
        binding.btnLogin.isEnabled = false
        binding.progressBar.isVisible = true
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A reply with no "token" field throws here and ends in the failure branch,
                    // just as a network error does.
                    val token = apiService.loginWithPin(phone, pin).get("token").asString
                    token to apiService.getConfig(token)
                }
            }.onSuccess { (token, config) ->
                SessionManager(this@LoginActivity).apply {
                    saveSession(token)
                    saveConfig(config)
                }
                startActivity(Intent(this@LoginActivity, DashboardActivity::class.java))
                // Finished so that Back from the dashboard does not return to the login screen.
                finish()
            }.onFailure { error ->
                binding.btnLogin.isEnabled = true
                binding.progressBar.isVisible = false
                binding.root.snack(error.message ?: "Não foi possível entrar.")
            }
        }
    }
}
