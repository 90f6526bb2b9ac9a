/*
 * Stand-in for the store's driver backend (/api/driver), the routing service (route/v1/driving)
 * and the geocoder (search), none of which can be had here. One in-process HTTP server on an
 * ephemeral loopback port, with in-memory stores, drivers and orders that the run adds by its own
 * calls. Every answer is computed from that state and the request.
 */
package com.melrevio.entregador.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class BackendStandIn : AutoCloseable {
    class Store(
        val id: Int, val name: String, val lat: Double, val lng: Double,
        val proofRequired: Boolean, val movingIntervalSeconds: Int, val dailyRate: Double
    )

    class Driver(val id: Int, val name: String, val phone: String, val pin: String, val store: Store) {
        var status = "offline"
        var fcmToken: String? = null
        val stops = mutableListOf<Stop>()
    }

    class Item(val quantity: Int, val name: String, val note: String? = null)

    class Order(
        val id: Int, val store: Store, val customer: String, val phone: String, val address: String,
        val lat: Double, val lng: Double, val driverEarning: Double, val total: Double,
        val paymentMethod: String, val items: List<Item>, val notes: String?,
        val ifoodDisplayId: String?, val ifoodLocalizer: String?
    ) {
        var status = "pending"
        var driver: Driver? = null
        var deliveredOn: LocalDate? = null
        var ifoodDispatched = false
        var proof: Proof? = null
    }

    class Proof(val photo: ByteArray, val note: String?, val lat: Double?, val lng: Double?)
    class Stop(val id: Int, val order: Order) { var done = false }
    class Earning(val driver: Driver, val date: LocalDate, val amount: Double, val orderId: Int?)

    private class Fail(val code: Int, message: String) : Exception(message)

    val stores = mutableListOf<Store>()
    val drivers = mutableListOf<Driver>()
    val orders = mutableListOf<Order>()
    val earnings = mutableListOf<Earning>()
    val tokens = mutableMapOf<String, Driver>()
    val otps = mutableMapOf<String, String>()
    val pings = mutableListOf<JsonObject>()
    val idleAlerts = mutableListOf<JsonObject>()
    val ifoodEarnings = mutableListOf<JsonObject>()
    /** Every request received, as "METHOD /path". */
    val requests = mutableListOf<String>()
    /** Geocodable addresses: the orders' own and those the run adds here. */
    val addresses = mutableMapOf<String, Pair<Double, Double>>()

    private val gson = Gson()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    /** Points the app's settings (ApiService's base addresses) at this server. */
    fun pointSettingsHere() {
        for (key in listOf("api_url", "router_url", "geocoder_url")) System.setProperty("entregador.$key", url)
    }

    override fun close() = server.stop(0)

    fun addStore(
        name: String, lat: Double, lng: Double, proofRequired: Boolean = false,
        movingIntervalSeconds: Int = 8, dailyRate: Double = 0.0
    ) = Store(nextId++, name, lat, lng, proofRequired, movingIntervalSeconds, dailyRate).also { stores += it }

    fun addDriver(store: Store, name: String, phone: String, pin: String) =
        Driver(nextId++, name, phone, pin, store).also { drivers += it }

    fun addOrder(
        store: Store, customer: String, phone: String, address: String, lat: Double, lng: Double,
        driverEarning: Double, total: Double, paymentMethod: String = "pix", items: List<Item> = emptyList(),
        notes: String? = null, ifoodDisplayId: String? = null, ifoodLocalizer: String? = null
    ) = Order(
        nextId++, store, customer, phone, address, lat, lng, driverEarning, total, paymentMethod, items, notes,
        ifoodDisplayId, ifoodLocalizer
    ).also {
        orders += it
        addresses[address] = lat to lng
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            route(exchange, exchange.requestBody.readBytes())
        } catch (error: Exception) {
            ((error as? Fail)?.code ?: 500) to mapOf("message" to error.message)
        }
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "audio/wav" else "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, raw: ByteArray): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path.startsWith("/route/v1/driving/")) return directions(path.substringAfterLast("/"))
        if (path == "/search") return 200 to geocode(query["q"].orEmpty(), query["limit"]?.toInt() ?: 10)
        val call = path.removePrefix("/api/driver/")
        val key = "${exchange.requestMethod} " + call.replace(Regex("/\\d+"), "/{id}")
        val multipart = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
        val json = if (raw.isEmpty() || multipart) JsonObject() else JsonParser.parseString(String(raw)).asJsonObject
        val id = Regex("\\d+").find(call)?.value?.toInt() ?: 0
        when (key) {
            "POST auth/login-pin" -> {
                val driver = driverByPhone(json.text("phone"))?.takeIf { it.pin == json.text("pin") }
                    ?: throw Fail(401, "Telefone ou PIN incorretos.")
                return 200 to session(driver)
            }
            "POST auth/request-otp" -> {
                val driver = driverByPhone(json.text("phone")) ?: throw Fail(404, "Telefone não cadastrado.")
                otps[driver.phone] = (100000 + (Math.random() * 900000).toInt()).toString()
                return 200 to mapOf("message" to "Código enviado por SMS.")
            }
            "POST auth/verify-otp" -> {
                val driver = driverByPhone(json.text("phone"))
                    ?.takeIf { otps[it.phone] != null && otps[it.phone] == json.text("otp") }
                    ?: throw Fail(422, "Código inválido ou expirado.")
                otps.remove(driver.phone)
                return 200 to session(driver)
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val me = tokens[token] ?: throw Fail(401, "Sessão expirada. Entre novamente.")
        val today = LocalDate.now()
        return 200 to when (key) {
            "POST auth/logout" -> mapOf("message" to "Até logo!").also { tokens.remove(token) }
            "GET me" -> mapOf("driver" to driverJson(me))
            "GET config" -> mapOf(
                "branding" to mapOf("store_name" to me.store.name),
                "proof_required" to me.store.proofRequired,
                "tracking" to mapOf("interval_moving_seconds" to me.store.movingIntervalSeconds)
            )
            "GET dashboard" -> {
                val mine = earnings.filter { it.driver == me }
                fun sum(list: List<Earning>) = list.sumOf { it.amount } + list.map { it.date }.distinct().size * me.store.dailyRate
                val todays = mine.filter { it.date == today }
                mapOf(
                    "stats" to mapOf(
                        "today_earnings" to sum(todays), "today_deliveries" to todays.size,
                        "week_earnings" to sum(mine.filter { it.date > today.minusDays(7) }),
                        "month_earnings" to sum(mine.filter { it.date.withDayOfMonth(1) == today.withDayOfMonth(1) }),
                        "total_deliveries" to mine.size, "total_days" to mine.map { it.date }.distinct().size
                    ),
                    "open_shift" to if (me.status == "online") mapOf("driver_id" to me.id) else null
                )
            }
            "POST status" -> {
                me.status = json.text("status").takeIf { it == "online" || it == "offline" }
                    ?: throw Fail(422, "Status inválido.")
                mapOf("status" to me.status, "message" to if (me.status == "online") "Você está online." else "Você está offline.")
            }
            "GET orders" -> mapOf("orders" to orders.filter { it.driver == me && it.status != "delivered" }.map(::orderJson))
            "GET orders/available" -> mapOf("orders" to available(me).map(::orderJson))
            "POST orders/{id}/accept" -> {
                val order = storeOrder(me, id)
                if (order.driver != null) throw Fail(409, "Este pedido já foi aceito por outro entregador.")
                order.driver = me
                order.status = "assigned"
                me.stops += Stop(nextId++, order)
                mapOf("message" to "Pedido aceito.", "order" to orderJson(order)) + if (order.ifoodDisplayId == null) emptyMap()
                else mapOf("ifood_dispatch" to mapOf("required" to true, "ok" to order.ifoodDispatched))
            }
            "POST orders/{id}/dispatch-ifood" -> {
                val order = ownOrder(me, id)
                if (order.ifoodDisplayId == null) throw Fail(422, "Este pedido não é do iFood.")
                order.ifoodDispatched = true
                mapOf("message" to "Despacho informado ao iFood.", "ok" to true)
            }
            "GET orders/{id}" -> visibleOrder(me, id).let { order ->
                mapOf("order" to orderJson(order), "items" to order.items.map(::itemJson), "proof" to order.proof?.let(::proofJson))
            }
            "POST orders/{id}/status" -> {
                val order = ownOrder(me, id)
                if (json.text("status") != NEXT[order.status]?.first) throw Fail(422, "Etapa inválida para este pedido.")
                order.status = json.text("status")
                if (order.status == "delivered") {
                    order.deliveredOn = today
                    earnings += Earning(me, today, order.driverEarning, order.id)
                }
                mapOf("message" to "Status atualizado.", "order" to orderJson(order))
            }
            "POST orders/{id}/proof" -> {
                val order = ownOrder(me, id)
                val parts = multipart(exchange.requestHeaders.getFirst("Content-Type"), raw)
                val photo = parts["photo"]?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "Envie a foto.")
                fun part(name: String) = parts[name]?.let { String(it) }
                order.proof = Proof(photo, part("note"), part("lat")?.toDouble(), part("lng")?.toDouble())
                mapOf("message" to "Comprovante enviado.", "proof" to proofJson(order.proof!!))
            }
            "GET history" -> {
                val since = today.minusDays(query["days"]!!.toLong() - 1)
                mapOf("orders" to delivered(me).filter { it.deliveredOn!! >= since }.map(::orderJson))
            }
            "GET earnings-history" -> {
                val mine = earnings.filter { it.driver == me && it.date > today.minusDays(query["days"]!!.toLong()) }
                mapOf("days" to mine.groupBy { it.date }.toSortedMap(reverseOrder()).map { (date, list) ->
                    val fees = list.sumOf { it.amount }
                    mapOf(
                        "date" to date.toString(), "deliveries" to list.size, "total_fees" to fees,
                        "total_daily" to me.store.dailyRate, "total_driver_earnings" to fees + me.store.dailyRate
                    )
                })
            }
            "GET reports/daily" -> {
                val date = query["date"]?.let(LocalDate::parse) ?: today
                val list = delivered(me).filter { it.deliveredOn == date }
                val earned = earnings.filter { it.driver == me && it.date == date }.sumOf { it.amount }
                mapOf("date" to date.toString(), "deliveries" to list.size, "total_driver_earnings" to earned, "orders" to list.map(::orderJson))
            }
            "POST location/ping" -> mapOf("ok" to true).also { pings += json.apply { addProperty("driver_id", me.id) } }
            "POST route-idle-alert" -> mapOf("ok" to true).also { idleAlerts += json.apply { addProperty("driver_id", me.id) } }
            "POST fcm-token" -> mapOf("message" to "Token salvo.").also { me.fcmToken = json.text("fcm_token") }
            "GET routes/current" -> mapOf("route" to routeJson(me))
            "POST routes/next" -> {
                if (json.get("route_id")?.asInt != me.id) throw Fail(404, "Rota não encontrada.")
                me.stops.firstOrNull { !it.done }?.done = true
                mapOf("route" to routeJson(me))
            }
            "POST ai/insights" -> {
                val todays = earnings.filter { it.driver == me && it.date == today }
                val week = earnings.filter { it.driver == me && it.date > today.minusDays(7) }
                mapOf("message" to "Hoje: ${todays.size} entrega(s), ${money(todays.sumOf { it.amount })}. " +
                    "Últimos 7 dias: ${week.size} entrega(s), ${money(week.sumOf { it.amount })}. " +
                    "${available(me).size} pedido(s) disponível(is) na loja agora.")
            }
            "POST ai/route" -> {
                val order = visibleOrder(me, json.get("order_id")?.asInt ?: 0)
                val toStore = order.status in listOf("pending", "assigned", "arrived_at_store")
                val (name, lat, lng) = if (toStore) Triple("a loja ${order.store.name}", order.store.lat, order.store.lng)
                else Triple("${order.customer}, ${order.address}", order.lat, order.lng)
                val distance = if (json.has("lat") && json.has("lng")) {
                    ", a ${metres(json.get("lat").asDouble, json.get("lng").asDouble, lat, lng).roundToInt()} m em linha reta"
                } else ""
                mapOf("message" to "Pedido #${order.id}: siga até $name$distance. Pagamento: ${order.paymentMethod}.")
            }
            "POST ai/voice" -> wav(json.text("text").ifBlank { throw Fail(422, "Texto vazio.") })
            "POST ifood/earnings" -> {
                val km = metres(me.store.lat, me.store.lng, json.get("lat").asDouble, json.get("lng").asDouble) / 1000
                val amount = ((5.0 + km) * 100).roundToInt() / 100.0
                earnings += Earning(me, today, amount, null)
                ifoodEarnings += json.apply { addProperty("driver_id", me.id); addProperty("amount", amount) }
                mapOf("message" to "Ganho iFood registrado.", "amount" to amount)
            }
            else -> throw Fail(404, "Rota inexistente: $key")
        }
    }

    private fun JsonObject.text(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun driverByPhone(phone: String) = drivers.firstOrNull {
        it.phone.filter(Char::isDigit) == phone.filter(Char::isDigit) && phone.isNotBlank()
    }

    private fun session(driver: Driver): Map<String, Any> {
        val token = UUID.randomUUID().toString()
        tokens[token] = driver
        return mapOf("token" to token, "driver" to driverJson(driver))
    }

    private fun available(me: Driver) = orders.filter { it.store == me.store && it.status == "pending" && it.driver == null }

    private fun delivered(me: Driver) = orders.filter { it.driver == me && it.status == "delivered" }

    private fun storeOrder(me: Driver, id: Int) =
        orders.firstOrNull { it.id == id && it.store == me.store } ?: throw Fail(404, "Informação não encontrada.")

    /** An order of the driver's store that is an offer or the driver's own. */
    private fun visibleOrder(me: Driver, id: Int): Order {
        val order = storeOrder(me, id)
        if (order.driver != null && order.driver != me) throw Fail(403, "Você não tem permissão para ver este pedido.")
        return order
    }

    private fun ownOrder(me: Driver, id: Int) = visibleOrder(me, id).also {
        if (it.driver != me) throw Fail(403, "Aceite o pedido antes.")
    }

    private fun driverJson(driver: Driver) =
        mapOf("id" to driver.id, "name" to driver.name, "phone" to driver.phone, "status" to driver.status)

    private fun itemJson(item: Item) = mapOf("quantity" to item.quantity, "name" to item.name, "note" to item.note)

    private fun proofJson(proof: Proof) = mapOf("note" to proof.note, "lat" to proof.lat, "lng" to proof.lng, "size" to proof.photo.size)

    private fun orderJson(order: Order) = mapOf(
        "id" to order.id, "delivery_status" to order.status, "is_ifood" to (order.ifoodDisplayId != null),
        "customer" to mapOf(
            "name" to order.customer, "phone" to order.phone, "address" to order.address, "lat" to order.lat,
            "lng" to order.lng, "ifood_display_id" to order.ifoodDisplayId, "ifood_localizer" to order.ifoodLocalizer
        ),
        "store" to mapOf("name" to order.store.name, "lat" to order.store.lat, "lng" to order.store.lng),
        "delivery_distance_km" to metres(order.store.lat, order.store.lng, order.lat, order.lng) / 1000,
        "driver_earning" to order.driverEarning, "total" to order.total, "payment_method" to order.paymentMethod,
        "next_status" to NEXT[order.status]?.first, "next_status_label" to NEXT[order.status]?.second,
        "delivery_notes" to order.notes, "items" to order.items.map(::itemJson), "proof_uploaded" to (order.proof != null)
    )

    /** The driver's accepted orders, one stop each in order of acceptance, until every stop is done. */
    private fun routeJson(me: Driver) = me.stops.firstOrNull { !it.done }?.let { current ->
        mapOf("id" to me.id, "current_stop_id" to current.id, "stops" to me.stops.map {
            mapOf("id" to it.id, "order_id" to it.order.id, "status" to if (it.done) "done" else "pending")
        })
    }

    /** Straight segments between the points (given as lng,lat), driven at an average 30 km/h. */
    private fun directions(coordinates: String): Pair<Int, Any> {
        val points = coordinates.split(";").map { pair -> pair.split(",").map(String::toDouble) }
        if (points.size < 2) throw Fail(400, "Informe ao menos dois pontos.")
        val distance = points.zipWithNext { a, b -> metres(a[1], a[0], b[1], b[0]) }.sum()
        // The answer has OSRM's shape, but every query option is ignored. The geometry is always a
        // GeoJSON LineString, whereas OSRM sends an encoded polyline unless geometries=geojson is
        // asked for. The answer also has no legs, no weight and no top-level waypoints list.
        val route = mapOf(
            "geometry" to mapOf("type" to "LineString", "coordinates" to points),
            "distance" to distance, "duration" to distance / (30 / 3.6)
        )
        return 200 to mapOf("code" to "Ok", "routes" to listOf(route))
    }

    /** Nominatim's shape: the added addresses that hold every word of the query. */
    private fun geocode(query: String, limit: Int): List<Map<String, String>> {
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        // Only q and limit are read, so Nominatim's structured-query fields and its format choice
        // go unused. Hits come in the order the addresses were added, not ranked by importance.
        // The limit is not capped at Nominatim's 40. Each hit holds only lat, lon and
        // display_name, with none of Nominatim's place_id, boundingbox or class fields.
        return addresses.filterKeys { address -> words.all { it in address.lowercase() } }.entries.take(limit)
            .map { (address, point) -> mapOf("lat" to "${point.first}", "lon" to "${point.second}", "display_name" to address) }
    }

    /** The named parts of a multipart/form-data body. */
    private fun multipart(contentType: String, body: ByteArray): Map<String, ByteArray> {
        val boundary = "--" + contentType.substringAfter("boundary=")
        return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1).associate { part ->
            val name = part.substringBefore("\r\n\r\n").substringAfter("name=\"").substringBefore("\"")
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    /** A plain stand-in for a speech service: 8 kHz 8-bit mono WAV, one 80 ms tone per character. */
    private fun wav(text: String): ByteArray {
        val rate = 8000
        val perChar = rate * 80 / 1000
        val data = ByteArray(perChar * text.length) { i ->
            val hertz = 300 + text[i / perChar].code % 40 * 15
            (128 + 50 * sin(2 * PI * hertz * i / rate)).toInt().toByte()
        }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }

    private fun money(value: Double) = "R$ %.2f".format(java.util.Locale("pt", "BR"), value)

    private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private companion object {
        /** Each status's next one and the label of that step; a delivered order has none. */
        val NEXT = mapOf(
            "pending" to ("assigned" to "Aceitar pedido"),
            "assigned" to ("picked_up" to "Coletar pedido"),
            "arrived_at_store" to ("picked_up" to "Coletar pedido"),
            "picked_up" to ("delivered" to "Finalizar entrega")
        )
    }
}
