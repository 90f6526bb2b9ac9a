/*
 * Shows the splash screen, waits 900 ms on the main looper, then replaces itself with
 * LoginActivity or DashboardActivity depending on the session. A positive "order_id" extra from
 * the launching intent is passed to the dashboard as "extra_open_order_id".
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.melrevio.entregador.databinding.ActivityMainBinding
import com.melrevio.entregador.util.SessionManager

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        Handler(Looper.getMainLooper()).postDelayed({
            navigate()
        }, 900)
    }

    private fun navigate() {
        // The delayed callback may run after the activity is already closing, so navigation is
        // skipped then.
        if (isFinishing || isDestroyed) return
        // The dashboard is chosen only when logged in with a non-blank token, and every other case
        // goes to login.
        val dest = when {
            !sessionManager.isLoggedIn() -> LoginActivity::class.java
            sessionManager.apiToken.isNotBlank() -> DashboardActivity::class.java
            else -> LoginActivity::class.java
        }
        // The extra may be numeric or text, so "42" gives 42, while a missing or non-numeric value
        // gives 0, meaning no order.
        val orderId = intent?.extras?.get("order_id")?.toString()?.toIntOrNull() ?: 0
        val intent = Intent(this, dest).apply {
            // Clearing the task leaves the destination as the only activity, with no return to the
            // splash.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            if (dest == DashboardActivity::class.java && orderId > 0) {
                putExtra("extra_open_order_id", orderId)
            }
        }
        startActivity(intent)
        finish()
    }
}
