/*
 * Stand-in for MapLibre's map view and map, which need the native renderer that this host lacks.
 * Same names and signatures as the calls the app makes; nothing is drawn. The map keeps what is
 * set on it (style, markers, lines, camera and its padding) so a run can read it back; the
 * pure-Java MapLibre classes (markers, lines, camera updates, geometry) are the real ones.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLngBounds

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** The map handed to getMapAsync's callback. */
    val map = MapLibreMap()

    /** Calls back once the view's message queue runs, as the real map is ready after creation. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onDestroy() {}
}

class MapLibreMap internal constructor() {
    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<Polyline>()

    /** The style last set; loading it is immediate. */
    var style: Style? = null
        private set
    var cameraPosition: CameraPosition = CameraPosition.DEFAULT
        private set
    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val loaded = Style(uri)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    fun addMarker(options: MarkerOptions): Marker = options.marker.also { markerList += it }

    fun removeMarker(marker: Marker) {
        markerList -= marker
    }

    fun addPolyline(options: PolylineOptions): Polyline = options.polyline.also { polylineList += it }

    fun removePolyline(polyline: Polyline) {
        polylineList -= polyline
    }

    fun moveCamera(update: CameraUpdate) = move(update)

    fun animateCamera(update: CameraUpdate) = move(update)

    /** Centres the bounds; with no renderer to measure tiles, the zoom stays as it is. */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition =
        CameraPosition(bounds.center, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing)

    /** Applies the update; the values it leaves unset (negative, or no padding) stay as they were. */
    private fun move(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        val now = cameraPosition
        cameraPosition = CameraPosition(
            next.target ?: now.target,
            next.zoom.takeIf { it >= 0 } ?: now.zoom,
            next.tilt.takeIf { it >= 0 } ?: now.tilt,
            next.bearing.takeIf { it >= 0 } ?: now.bearing,
            next.padding ?: now.padding
        )
    }
}

/** The map's style, known by its address; nothing is fetched. */
class Style internal constructor(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
