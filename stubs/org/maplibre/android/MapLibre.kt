/*
 * Stand-in for MapLibre's entry point, whose real class loads the native map renderer that this
 * host lacks. It keeps the single instance, as the real one does, and loads nothing.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre().also { instance = it }
    }
}
