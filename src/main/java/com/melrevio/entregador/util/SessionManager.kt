/*
 * Keeps the login flag, the token, the online flag and three settings from the driver config in
 * one private preferences file, and reads each back with a default. Writes go through apply: the
 * same preferences object sees them at once, and they reach disk in the background. Every instance
 * opens the same file by name, so a new SessionManager built anywhere reads what another one
 * wrote.
 */
package com.melrevio.entregador.util

import android.content.Context
import com.melrevio.entregador.model.DriverConfig

/** The driver's session and settings, kept in SharedPreferences. */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_LOGGED_IN, false)

    /**
     * Empty when no token has been saved.
     */
    val apiToken: String get() = prefs.getString(KEY_API_TOKEN, null).orEmpty()

    /**
     * Falls back to "Loja Modelo" until saveConfig stores a name.
     */
    val storeName: String get() = prefs.getString(KEY_STORE_NAME, null) ?: "Loja Modelo"

    val proofRequired: Boolean get() = prefs.getBoolean(KEY_PROOF_REQUIRED, false)

    /**
     * 8 seconds until saveConfig stores the configured value.
     */
    val movingIntervalSeconds: Int get() = prefs.getInt(KEY_MOVING_INTERVAL, 8)

    var isOnline: Boolean
        get() = prefs.getBoolean(KEY_ONLINE, false)
        set(value) = prefs.edit().putBoolean(KEY_ONLINE, value).apply()

    fun saveSession(apiToken: String) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, true).putString(KEY_API_TOKEN, apiToken).apply()
    }

    /**
     * Only storeName, proofRequired and trackingMovingSeconds are kept from the config.
     */
    fun saveConfig(config: DriverConfig) {
        prefs.edit()
            .putString(KEY_STORE_NAME, config.storeName)
            .putBoolean(KEY_PROOF_REQUIRED, config.proofRequired)
            .putInt(KEY_MOVING_INTERVAL, config.trackingMovingSeconds)
            .apply()
    }

    private companion object {
        const val PREFS = "entregador_session"
        const val KEY_LOGGED_IN = "logged_in"
        const val KEY_API_TOKEN = "api_token"
        const val KEY_STORE_NAME = "store_name"
        const val KEY_PROOF_REQUIRED = "proof_required"
        const val KEY_MOVING_INTERVAL = "moving_interval_seconds"
        const val KEY_ONLINE = "online"
    }
}
