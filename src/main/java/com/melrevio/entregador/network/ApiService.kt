/*
 * Wraps the driver backend's HTTP JSON API and two outside map services (geocoding and driving
 * directions) in blocking calls that return model objects or raw Gson trees. Each backend call
 * goes through getJson or postJson, which build the request with authorizedRequest, run it with
 * executeString, and turn the body into an object with parseObject. Every non-2xx reply becomes an
 * ApiException in ensureSuccessful, so callers see one IOException-based error type. Each call
 * runs synchronously on the caller's thread through the shared OkHttpClient. The only state kept
 * between calls is the client and the companion constants.
 */
package com.melrevio.entregador.network

import com.melrevio.entregador.model.DashboardStats
import com.melrevio.entregador.model.DeliveryRoutePlan
import com.melrevio.entregador.model.Driver
import com.melrevio.entregador.model.DriverConfig
import com.melrevio.entregador.model.EarningsDay
import com.melrevio.entregador.model.GeocodedAddress
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.model.RouteResult
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ApiService(private val client: OkHttpClient) {
    companion object {
        /**
         * A getter rather than a stored value, so the system property is read again on each access
         * and a change to it affects every later request.
         */
        val BASE_URL: String get() = System.getProperty("entregador.api_url", "https://loja-modelo.example")
        /**
         * Rebuilt from BASE_URL on each access, so it always follows the current property value.
         */
        val API_BASE: String get() = "$BASE_URL/api/driver"
        private val gson = Gson()
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private val JPEG_MEDIA = "image/jpeg".toMediaType()
    }

    /**
     * Extends IOException, so callers that already catch IOException also receive HTTP failures,
     * with statusCode kept for status-specific handling.
     */
    class ApiException(val statusCode: Int, message: String) : IOException(message)

    /**
     * Unauthenticated call: postJson gets no token, so no Authorization header is sent. store_id
     * is omitted entirely when null rather than sent as JSON null.
     */
    fun requestOtp(phone: String, storeId: Int? = null): JsonObject {
        val json = JsonObject().apply {
            addProperty("phone", phone)
            storeId?.let { addProperty("store_id", it) }
        }
        return postJson("$API_BASE/auth/request-otp", json)
    }

    fun verifyOtp(phone: String, otp: String, storeId: Int? = null): JsonObject {
        val json = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("otp", otp)
            storeId?.let { addProperty("store_id", it) }
        }
        return postJson("$API_BASE/auth/verify-otp", json)
    }

    fun loginWithPin(phone: String, pin: String, storeId: Int? = null): JsonObject {
        val json = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("pin", pin)
            storeId?.let { addProperty("store_id", it) }
        }
        return postJson("$API_BASE/auth/login-pin", json)
    }

    /**
     * Every failure, whether network, HTTP status or parse, is discarded, so logout never throws
     * and local sign-out can go ahead regardless.
     */
    fun logout(token: String) {
        runCatching { postJson("$API_BASE/auth/logout", JsonObject(), token) }
    }

    fun getMe(token: String): Driver {
        val raw = getJson("$API_BASE/me", token)
        val json = parseObject(raw)
        // Accepts three reply shapes: the driver wrapped under "driver", wrapped under "data", or
        // the bare object. The first key found wins.
        val driverElement = when {
            json.has("driver") -> json.get("driver")
            json.has("data") -> json.get("data")
            else -> json
        }
        return gson.fromJson(driverElement, Driver::class.java)
    }

    fun getConfig(token: String): DriverConfig {
        val json = parseObject(getJson("$API_BASE/config", token))
        // A section missing from the reply becomes an empty object, so each field below drops to
        // its default instead of failing.
        val branding = json.getAsJsonObject("branding") ?: JsonObject()
        val colors = branding.getAsJsonObject("colors") ?: JsonObject()
        val tracking = json.getAsJsonObject("tracking") ?: JsonObject()

        return DriverConfig(
            mapboxToken = string(json, "mapbox_token"),
            appName = string(branding, "app_name").ifBlank { "Loja Modelo Entregador" },
            tagline = string(branding, "tagline").ifBlank {
                "Log\u00edstica de entrega"
            },
            storeName = string(branding, "store_name").ifBlank { "Loja Modelo" },
            logoUrl = string(branding, "logo_url"),
            primaryColor = string(colors, "primary").ifBlank { "#F97316" },
            proofRequired = optBoolean(json, "proof_required", false),
            trackingMovingSeconds = optInt(tracking, "interval_moving_seconds", 8),
            trackingIdleSeconds = optInt(tracking, "interval_idle_seconds", 25)
        )
    }

    fun getDashboard(token: String): JsonObject = parseObject(getJson("$API_BASE/dashboard", token))

    fun getDashboardStats(token: String): DashboardStats {
        val dashboard = getDashboard(token)
        // Without a "stats" wrapper the counters are read from the top-level object itself.
        val stats = dashboard.getAsJsonObject("stats") ?: dashboard
        return DashboardStats(
            todayEarnings = optDouble(stats, "today_earnings"),
            todayDeliveries = optInt(stats, "today_deliveries"),
            todayOnlineMinutes = optInt(stats, "today_online_minutes"),
            weekEarnings = optDouble(stats, "week_earnings"),
            monthEarnings = optDouble(stats, "month_earnings"),
            totalDeliveries = optInt(stats, "total_deliveries"),
            totalOnlineDays = optInt(stats, "total_days"),
            openShift = dashboard.has("open_shift") && !dashboard.get("open_shift").isJsonNull
        )
    }

    fun setStatus(token: String, online: Boolean): JsonObject {
        val json = JsonObject().apply {
            addProperty("status", if (online) "online" else "offline")
        }
        return postJson("$API_BASE/status", json, token)
    }

    /**
     * parseListResponse accepts a bare array or one wrapped under "orders" or "data".
     */
    fun getActiveOrders(token: String): List<Order> = parseListResponse(getJson("$API_BASE/orders", token))

    fun getAvailableOrders(token: String): List<Order> =
        parseListResponse(getJson("$API_BASE/orders/available", token))

    fun acceptOrder(token: String, orderId: Int): JsonObject =
        postJson("$API_BASE/orders/$orderId/accept", JsonObject(), token)

    fun dispatchIfoodOrder(token: String, orderId: Int): JsonObject =
        postJson("$API_BASE/orders/$orderId/dispatch-ifood", JsonObject(), token)

    fun getOrderDetail(token: String, orderId: Int): Order {
        val json = parseObject(getJson("$API_BASE/orders/$orderId", token))
        val orderElement = when {
            json.has("order") -> json.get("order")
            json.has("data") -> json.get("data")
            else -> json
        }
        val order = gson.fromJson(orderElement, Order::class.java)
        if (json.has("items") && json.get("items").isJsonArray) {
            // A top-level "items" array replaces whatever items Gson mapped inside the order
            // element. fromJsonTyped infers the target type from the items property.
            order.items = fromJsonTyped(json.get("items"))
        }
        // Set from the presence of a non-null "proof" key, overriding any value that came from the
        // order element.
        order.proofUploaded = json.has("proof") && !json.get("proof").isJsonNull
        return order
    }

    fun updateOrderStatus(token: String, orderId: Int, status: String): JsonObject {
        val json = JsonObject().apply { addProperty("status", status) }
        return postJson("$API_BASE/orders/$orderId/status", json, token)
    }

    fun getHistory(token: String, days: Int = 30): List<Order> {
        // days is clamped to 1..365 before sending, e.g. 0 becomes 1 and 500 becomes 365.
        val url = "$API_BASE/history".toHttpUrl().newBuilder()
            .addQueryParameter("days", days.coerceIn(1, 365).toString())
            .build()
            .toString()
        return parseListResponse(getJson(url, token))
    }

    fun getEarningsHistory(token: String, days: Int = 60): List<EarningsDay> {
        // Clamped to 1..90, so the default 60 passes through unchanged while 120 is sent as 90.
        val url = "$API_BASE/earnings-history".toHttpUrl().newBuilder()
            .addQueryParameter("days", days.coerceIn(1, 90).toString())
            .build()
            .toString()
        val json = parseObject(getJson(url, token))
        val daysArray = json.getAsJsonArray("days") ?: JsonArray()
        // A missing "days" array yields an empty list. Each element is read as an object, and
        // absent numbers default to 0.
        return daysArray.map { element ->
            val day = element.asJsonObject
            EarningsDay(
                date = string(day, "date"),
                deliveries = optInt(day, "deliveries"),
                totalFees = optDouble(day, "total_fees"),
                totalDaily = optDouble(day, "total_daily"),
                totalDriverEarnings = optDouble(day, "total_driver_earnings")
            )
        }
    }

    fun sendLocationPing(
        token: String,
        lat: Double,
        lng: Double,
        orderId: Int? = null,
        accuracy: Float? = null,
        speed: Float? = null,
        bearing: Float? = null,
        routeId: Int? = null,
        batteryLevel: Int? = null,
        isBackground: Boolean = false
    ): Boolean = runCatching {
        val json = JsonObject().apply {
            addProperty("lat", lat)
            addProperty("lng", lng)
            // A new formatter is built on each call. Locale.US keeps digits ASCII, and XXX appends
            // the device's UTC offset, e.g. -03:00.
            addProperty("timestamp_client", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date()))
            orderId?.let { addProperty("order_id", it) }
            accuracy?.let { addProperty("accuracy", it) }
            speed?.let { addProperty("speed", it) }
            // The bearing argument is sent under the key "heading".
            bearing?.let { addProperty("heading", it) }
            routeId?.let { addProperty("route_id", it) }
            // Battery level is clamped to 0..100, e.g. 130 is sent as 100 and -5 as 0.
            batteryLevel?.let { addProperty("battery_level", it.coerceIn(0, 100)) }
            addProperty("is_background", isBackground)
        }
        postJson("$API_BASE/location/ping", json, token)
        true
    }.getOrDefault(false)

    fun routeIdleAlert(
        token: String,
        idleSeconds: Int,
        idleStartedAt: String,
        orderId: Int?,
        stopName: String?,
        lat: Double?,
        lng: Double?,
        outsideRouteDistanceM: Double?
    ): Boolean = runCatching {
        val json = JsonObject().apply {
            // The stage value is fixed, so every alert from this method reports the same stage.
            addProperty("stage", "outside_60")
            // Idle time is clamped to 1..7200 seconds, so 0 is sent as 1 and 9000 as 7200.
            addProperty("idle_seconds", idleSeconds.coerceIn(1, 7200))
            addProperty("idle_started_at", idleStartedAt)
            orderId?.let { addProperty("order_id", it) }
            stopName?.let { addProperty("stop_name", it) }
            lat?.let { addProperty("lat", it) }
            lng?.let { addProperty("lng", it) }
            outsideRouteDistanceM?.let { addProperty("outside_route_distance_m", it) }
        }
        postJson("$API_BASE/route-idle-alert", json, token)
        true
    }.getOrDefault(false)

    fun getCurrentRoute(token: String, lat: Double?, lng: Double?): DeliveryRoutePlan? {
        // lat and lng are each added only when non-null, so a missing position leaves the server
        // to choose the route on its own.
        val url = "$API_BASE/routes/current".toHttpUrl().newBuilder().apply {
            lat?.let { addQueryParameter("lat", it.toString()) }
            lng?.let { addQueryParameter("lng", it.toString()) }
        }.build().toString()
        val json = parseObject(getJson(url, token))
        // Returns null both when "route" is absent and when it is JSON null, meaning no current
        // route.
        return json.get("route")
            ?.takeUnless { it.isJsonNull }
            ?.let { gson.fromJson(it, DeliveryRoutePlan::class.java) }
    }

    fun advanceCurrentRoute(token: String, routeId: Int): DeliveryRoutePlan? {
        val json = JsonObject().apply {
            addProperty("route_id", routeId)
        }
        val response = postJson("$API_BASE/routes/next", json, token)
        // Same null handling as getCurrentRoute. A null here means no route plan came back after
        // advancing.
        return response.get("route")
            ?.takeUnless { it.isJsonNull }
            ?.let { gson.fromJson(it, DeliveryRoutePlan::class.java) }
    }

    fun saveFcmToken(token: String, fcmToken: String): JsonObject {
        val json = JsonObject().apply { addProperty("fcm_token", fcmToken) }
        return postJson("$API_BASE/fcm-token", json, token)
    }

    fun getAiInsights(token: String): String =
        string(postJson("$API_BASE/ai/insights", JsonObject(), token), "message")

    fun getAiRouteAdvice(token: String, orderId: Int, lat: Double?, lng: Double?): String {
        val json = JsonObject().apply {
            addProperty("order_id", orderId)
            lat?.let { addProperty("lat", it) }
            lng?.let { addProperty("lng", it) }
        }
        return string(postJson("$API_BASE/ai/route", json, token), "message")
    }

    /**
     * Unlike the other calls this expects binary audio, so it bypasses postJson and reads raw
     * bytes through executeBytes.
     */
    fun getAiVoice(token: String, text: String, source: String = "address"): ByteArray {
        val json = JsonObject().apply {
            addProperty("text", text)
            addProperty("source", source)
        }
        val request = Request.Builder()
            .url("$API_BASE/ai/voice")
            .post(gson.toJson(json).toRequestBody(JSON_MEDIA))
            .header("Accept", "audio/mpeg")
            .header("Authorization", "Bearer $token")
            .build()
        return executeBytes(request)
    }

    fun uploadProof(
        token: String,
        orderId: Int,
        photo: File,
        note: String?,
        lat: Double?,
        lng: Double?
    ): JsonObject {
        // The photo part is always labelled image/jpeg whatever the file holds, and the file name
        // goes into the form data.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", photo.name, photo.asRequestBody(JPEG_MEDIA))
            .apply {
                // A blank note is left out of the form rather than sent empty.
                if (!note.isNullOrBlank()) addFormDataPart("note", note)
                lat?.let { addFormDataPart("lat", it.toString()) }
                lng?.let { addFormDataPart("lng", it.toString()) }
            }
            .build()
        // No Content-Type is set by hand, because the multipart body supplies its own, including
        // the boundary.
        val request = authorizedRequest("$API_BASE/orders/$orderId/proof", token)
            .post(body)
            .header("Accept", "application/json")
            .build()
        return parseObject(executeString(request))
    }

    fun storeIfoodEarning(
        token: String,
        referenceId: String,
        geocodedAddress: GeocodedAddress,
        customerName: String,
        paymentMethod: String,
        pickedUp: Boolean,
        rawInput: String
    ): JsonObject {
        // The address fields come from a GeocodedAddress, so geocodeAddress normally runs first to
        // produce the coordinates and display name.
        val json = JsonObject().apply {
            addProperty("reference_id", referenceId)
            addProperty("lat", geocodedAddress.latitude)
            addProperty("lng", geocodedAddress.longitude)
            addProperty("address", geocodedAddress.displayName)
            addProperty("customer_name", customerName)
            addProperty("payment_method", paymentMethod)
            addProperty("picked_up", pickedUp)
            addProperty("raw_input", rawInput)
        }
        return postJson("$API_BASE/ifood/earnings", json, token)
    }

    /**
     * A non-blank Mapbox token selects Mapbox. Otherwise a Nominatim-style service is used, whose
     * base URL can be overridden by a system property. The same token test chooses both the
     * request and how the reply is parsed.
     */
    fun geocodeAddress(address: String, mapboxToken: String = ""): GeocodedAddress {
        // Only the Mapbox branch uses this value, because there the address is part of the URL
        // path. The other branch passes the raw address as a query parameter, which OkHttp encodes
        // itself.
        val query = URLEncoder.encode(address, "UTF-8")
        val request = if (mapboxToken.isNotBlank()) {
            val url = "https://api.mapbox.com/geocoding/v5/mapbox.places/$query.json".toHttpUrl()
                .newBuilder()
                .addQueryParameter("access_token", mapboxToken)
                .addQueryParameter("country", "br")
                .addQueryParameter("language", "pt")
                .addQueryParameter("limit", "1")
                .build()
            Request.Builder().url(url).header("Accept", "application/json").build()
        } else {
            val url = "${System.getProperty("entregador.geocoder_url", "https://nominatim.openstreetmap.org")}/search".toHttpUrl().newBuilder()
                .addQueryParameter("q", address)
                .addQueryParameter("format", "jsonv2")
                .addQueryParameter("countrycodes", "br")
                .addQueryParameter("limit", "1")
                .build()
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "LojaModeloEntregador/2.0 (loja-modelo.example)")
                .build()
        }
        val body = executeString(request)
        return if (mapboxToken.isNotBlank()) {
            val features = parseObject(body).getAsJsonArray("features")
            val feature = features?.firstOrNull()?.asJsonObject
                ?: throw IOException("Endere\u00e7o n\u00e3o encontrado. Confira rua, n\u00famero e cidade.")
            // Mapbox lists the center as [longitude, latitude], hence index 1 for latitude and
            // index 0 for longitude.
            val coords = feature.getAsJsonArray("center")
            GeocodedAddress(
                latitude = coords[1].asDouble,
                longitude = coords[0].asDouble,
                displayName = string(feature, "place_name").ifBlank { address }
            )
        } else {
            // This reply is a bare JSON array, so it is parsed directly instead of through
            // parseObject. An empty array raises the not-found IOException.
            val first = gson.fromJson(body, JsonArray::class.java).firstOrNull()?.asJsonObject
                ?: throw IOException("Endere\u00e7o n\u00e3o encontrado. Confira rua, n\u00famero e cidade.")
            GeocodedAddress(
                latitude = string(first, "lat").toDouble(),
                longitude = string(first, "lon").toDouble(),
                displayName = string(first, "display_name").ifBlank { address }
            )
        }
    }

    /**
     * points are (latitude, longitude) pairs in visiting order, and at least two are required or
     * an IllegalArgumentException is thrown.
     */
    fun getDirections(points: List<Pair<Double, Double>>, mapboxToken: String = ""): RouteResult {
        require(points.size >= 2) { "A rota precisa de origem e destino" }
        // Both services want longitude,latitude separated by semicolons. Locale.US forces a
        // decimal point, so (-23.5505, -46.6333) becomes -46.633300,-23.550500.
        val coords = points.joinToString(";") { "%.6f,%.6f".format(Locale.US, it.second, it.first) }
        val request = if (mapboxToken.isNotBlank()) {
            val url = "https://api.mapbox.com/directions/v5/mapbox/driving-traffic/$coords"
                .toHttpUrl().newBuilder()
                .addQueryParameter("geometries", "geojson")
                .addQueryParameter("overview", "full")
                .addQueryParameter("steps", "false")
                .addQueryParameter("access_token", mapboxToken)
                .build()
            Request.Builder().url(url).build()
        } else {
            // The routing service base URL can be overridden by a system property, and the path
            // uses the driving profile.
            val url = "${System.getProperty("entregador.router_url", "https://router.project-osrm.org")}/route/v1/driving/$coords".toHttpUrl()
                .newBuilder()
                .addQueryParameter("geometries", "geojson")
                .addQueryParameter("overview", "full")
                .addQueryParameter("steps", "false")
                .build()
            Request.Builder().url(url).header("User-Agent", "LojaModeloEntregador/2.0").build()
        }
        // Only the first returned route is used, and a missing or empty "routes" array becomes an
        // IOException.
        val route = parseObject(executeString(request)).getAsJsonArray("routes")
            ?.firstOrNull()?.asJsonObject
            ?: throw IOException("N\u00e3o foi poss\u00edvel calcular a rota agora.")
        val geometry = route.getAsJsonObject("geometry")
            ?.getAsJsonArray("coordinates")
            ?.map { value ->
                val item = value.asJsonArray
                // Each GeoJSON coordinate [lng, lat] is swapped back into a (lat, lng) pair to
                // match the input order. A missing geometry gives an empty list.
                item[1].asDouble to item[0].asDouble
            }
            .orEmpty()
        return RouteResult(
            geometry = geometry,
            distanceMeters = optDouble(route, "distance"),
            durationSeconds = optDouble(route, "duration")
        )
    }

    fun getDailyReport(token: String, date: String? = null): JsonObject {
        val url = "$API_BASE/reports/daily".toHttpUrl().newBuilder().apply {
            // Without a date no parameter is sent, leaving the server to choose the report day.
            date?.let { addQueryParameter("date", it) }
        }.build().toString()
        return parseObject(getJson(url, token))
    }

    private fun getJson(url: String, token: String? = null): String {
        val request = authorizedRequest(url, token).get()
            .header("Accept", "application/json")
            .build()
        return executeString(request)
    }

    private fun postJson(url: String, body: JsonObject, token: String? = null): JsonObject {
        val request = authorizedRequest(url, token)
            .post(gson.toJson(body).toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .build()
        return parseObject(executeString(request))
    }

    /**
     * A null or blank token produces an unauthenticated request, which the OTP and PIN login calls
     * depend on.
     */
    private fun authorizedRequest(url: String, token: String?): Request.Builder =
        Request.Builder().url(url).apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        }

    /**
     * The body is read in full before the status check, so ensureSuccessful can pull a server
     * message out of an error reply. use closes the response on every path.
     */
    private fun executeString(request: Request): String = client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        ensureSuccessful(response, body)
        body
    }

    private fun executeBytes(request: Request): ByteArray = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            val body = response.body?.string().orEmpty()
            ensureSuccessful(response, body)
        }
        response.body?.bytes() ?: throw IOException("Resposta de \u00e1udio vazia")
    }

    private fun ensureSuccessful(response: Response, body: String) {
        if (response.isSuccessful) return
        // Status-based text used only when the server gives no usable message, e.g. a 503 with an
        // HTML body shows the server-unavailable text.
        val fallback = when (response.code) {
            401 -> "Sess\u00e3o expirada. Entre novamente."
            403 -> "Voc\u00ea n\u00e3o tem permiss\u00e3o para esta a\u00e7\u00e3o."
            404 -> "Informa\u00e7\u00e3o n\u00e3o encontrada."
            409 -> "Este pedido j\u00e1 foi aceito por outro entregador."
            429 -> "Muitas tentativas. Aguarde um pouco e tente novamente."
            in 500..599 -> "O servidor est\u00e1 temporariamente indispon\u00edvel."
            else -> "N\u00e3o foi poss\u00edvel concluir a a\u00e7\u00e3o."
        }
        // A non-blank "message" from the server replaces the status-based text.
        val message = runCatching { string(parseObject(body), "message") }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: fallback
        // Example: a 409 whose body is a JSON object with message "X" throws ApiException(409,
        // "X"), while a 409 with an empty body uses the accepted-by-another-driver text.
        throw ApiException(response.code, message)
    }

    /**
     * Gson returns null for empty input, which becomes an empty object, so "" and "null" bodies
     * read as {}. Malformed JSON or a top-level array becomes an IOException carrying the cause.
     */
    private fun parseObject(raw: String): JsonObject = try {
        gson.fromJson(raw, JsonObject::class.java) ?: JsonObject()
    } catch (e: Exception) {
        throw IOException("Resposta inv\u00e1lida do servidor", e)
    }

    /**
     * Unlike parseListResponse this never throws. A missing key or a wrongly shaped "orders" value
     * yields an empty list.
     */
    fun ordersFromReport(report: JsonObject): List<Order> = try {
        val type = object : TypeToken<List<Order>>() {}.type
        if (report.has("orders")) gson.fromJson(report.get("orders"), type) else emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private fun parseListResponse(raw: String): List<Order> = try {
        val type = object : TypeToken<List<Order>>() {}.type
        // A failed object parse is caught here and becomes null, so a body that is a top-level
        // array falls through to the last branch and is parsed as a list.
        val json = runCatching { parseObject(raw) }.getOrNull()
        when {
            // "orders" is checked before "data", so a reply carrying both uses "orders". An object
            // with neither key falls through to parsing the whole object as a list, which fails
            // and becomes the IOException below.
            json != null && json.has("orders") -> gson.fromJson(json.get("orders"), type)
            json != null && json.has("data") -> gson.fromJson(json.get("data"), type)
            else -> gson.fromJson<List<Order>>(raw, type)
        }
    } catch (e: Exception) {
        throw IOException("N\u00e3o foi poss\u00edvel ler os pedidos.", e)
    }

    // Deserializes into the generic type expected at the call site.
    private inline fun <reified T> fromJsonTyped(element: JsonElement): T =
        gson.fromJson(element, object : TypeToken<T>() {}.type)

    /**
     * An absent or JSON-null key yields "". A primitive is returned as text, so a number 5 becomes
     * "5".
     */
    private fun string(json: JsonObject, key: String): String {
        val value = json.get(key)
        return if (value == null || value.isJsonNull) "" else value.asString
    }

    /**
     * Any conversion failure returns the fallback, e.g. "abc" gives 0.0, while a numeric string
     * such as "12.5" parses to 12.5.
     */
    private fun optDouble(json: JsonObject, key: String, fallback: Double = 0.0): Double =
        runCatching {
            val value = json.get(key)
            if (value == null || value.isJsonNull) fallback else value.asDouble
        }.getOrDefault(fallback)

    /**
     * Same fallback rule as optDouble, so a value that cannot be read as an int gives the fallback
     * instead of an exception.
     */
    private fun optInt(json: JsonObject, key: String, fallback: Int = 0): Int =
        runCatching {
            val value = json.get(key)
            if (value == null || value.isJsonNull) fallback else value.asInt
        }.getOrDefault(fallback)

    /**
     * Same fallback rule, so a missing, null or unreadable flag gives the fallback, which defaults
     * to false.
     */
    private fun optBoolean(json: JsonObject, key: String, fallback: Boolean = false): Boolean =
        runCatching {
            val value = json.get(key)
            if (value == null || value.isJsonNull) fallback else value.asBoolean
        }.getOrDefault(fallback)
}
