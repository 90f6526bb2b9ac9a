package com.melrevio.entregador.util

/** Lets one location ping through per throttle window, across the app. */
object LocationSyncGate {
    private var lastAcquiredAt: Long? = null

    @Synchronized
    fun tryAcquire(now: Long, throttleMs: Long): Boolean {
        val last = lastAcquiredAt
        if (last != null && now - last < throttleMs) return false
        lastAcquiredAt = now
        return true
    }
}
