/*
 * Keeps at most one marker each for the store, the customer and the driver, plus one route line,
 * on a MapLibre map, and replaces them in place as new data arrives. initialize asks the MapView
 * for its map and sets the style. The map is stored only once the style has loaded, and every
 * public method returns at once while it is still null. The camera either zooms on the driver or
 * frames the order's points or the route through fit, which chooses by how many points it gets.
 */
package com.melrevio.entregador.map

import android.app.Activity
import android.location.Location
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Draws the order's store and customer points, the driver and the route on a MapLibre map.
 * Calls made before the style has loaded are dropped; setOnReady's block replays them.
 */
class NativeMapController(private val activity: Activity, private val mapView: MapView) {

    /**
     * Null until the style has loaded.
     */
    private var map: MapLibreMap? = null
    /**
     * Invoked from the style callback, so it must be set before the style loads or it does not
     * run.
     */
    private var onReady: (() -> Unit)? = null
    private var storeMarker: Marker? = null
    private var customerMarker: Marker? = null
    private var driverMarker: Marker? = null
    private var routeLine: Polyline? = null
    /**
     * The store and customer points that exist, kept so recenter can frame them while there is no
     * driver marker.
     */
    private var orderPoints: List<LatLng> = emptyList()

    fun setOnReady(block: () -> Unit) {
        onReady = block
    }

    fun initialize() {
        mapView.getMapAsync { loaded ->
            loaded.setStyle(STYLE_URL) {
                map = loaded
                onReady?.invoke()
            }
        }
    }

    fun showOrderPoints(
        storeLat: Double?,
        storeLng: Double?,
        customerLat: Double?,
        customerLng: Double?,
        customerLabel: String
    ) {
        val map = map ?: return
        // The old markers are removed first, so repeated calls leave one of each.
        storeMarker?.let(map::removeMarker)
        customerMarker?.let(map::removeMarker)
        val store = point(storeLat, storeLng)
        val customer = point(customerLat, customerLng)
        storeMarker = store?.let { map.addMarker(MarkerOptions().position(it).title("Loja")) }
        customerMarker = customer?.let { map.addMarker(MarkerOptions().position(it).title(customerLabel)) }
        // point gives null unless both coordinates are present. For example, a null customerLat
        // leaves no customer marker, and the list holds only the store.
        orderPoints = listOfNotNull(store, customer)
        // Framed only while the driver has no marker, so a later refresh of the order does not
        // pull the view away from the driver.
        if (driverMarker == null) fit(orderPoints, animate = false)
    }

    fun updateDriverLocation(location: Location, animate: Boolean) {
        val map = map ?: return
        val position = LatLng(location.latitude, location.longitude)
        // The first fix adds the marker; later fixes move it.
        driverMarker?.setPosition(position)
            ?: run { driverMarker = map.addMarker(MarkerOptions().position(position).title("Você")) }
        if (animate) map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DRIVER_ZOOM))
    }

    /** Draws the route through the (lat, lng) points, replacing the last one. */
    fun drawRoute(points: List<Pair<Double, Double>>, fitRoute: Boolean) {
        val map = map ?: return
        routeLine?.let(map::removePolyline)
        val line = points.map { (lat, lng) -> LatLng(lat, lng) }
        routeLine = map.addPolyline(PolylineOptions().addAll(line).color(ROUTE_COLOR).width(6f))
        // A one-point route zooms on that point, and an empty one leaves the camera where it is.
        if (fitRoute) fit(line, animate = true)
    }

    /** Back to the driver, or to the order's points while no fix has come. */
    fun recenter() {
        val map = map ?: return
        val driver = driverMarker?.position
        if (driver != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(driver, DRIVER_ZOOM))
        } else {
            fit(orderPoints, animate = true)
        }
    }

    /**
     * Keeps the bottom card's height clear and puts the focus lower on the screen: the top
     * padding is (1 - topRatio) of the height left above the card.
     */
    fun setNavigationViewport(bottomPadding: Int, topRatio: Float) {
        val map = map ?: return
        // For example, a height of 1000 px, bottomPadding 300 and topRatio 0.4 give free 700 and
        // top 700 × 0.6 = 420. A card taller than the view makes free 0, so top is 0.
        val free = (mapView.height - bottomPadding).coerceAtLeast(0)
        val top = free * (1 - topRatio)
        map.moveCamera(CameraUpdateFactory.paddingTo(0.0, top.toDouble(), 0.0, bottomPadding.toDouble()))
    }

    private fun fit(points: List<LatLng>, animate: Boolean) {
        val map = map ?: return
        // No points: nothing moves. One point: zoom on it at DRIVER_ZOOM. Two or more: their
        // bounds, with 64 dp of padding turned into pixels, for example 128 px at density 2.
        val update = when (points.size) {
            0 -> return
            1 -> CameraUpdateFactory.newLatLngZoom(points[0], DRIVER_ZOOM)
            else -> CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(points).build(),
                (FIT_PADDING_DP * activity.resources.displayMetrics.density).toInt()
            )
        }
        if (animate) map.animateCamera(update) else map.moveCamera(update)
    }

    private fun point(lat: Double?, lng: Double?): LatLng? =
        if (lat != null && lng != null) LatLng(lat, lng) else null

    private companion object {
        const val STYLE_URL = "https://demotiles.maplibre.org/style.json"
        const val DRIVER_ZOOM = 16.0
        const val FIT_PADDING_DP = 64
        const val ROUTE_COLOR = 0xFF2563EB.toInt()
    }
}
