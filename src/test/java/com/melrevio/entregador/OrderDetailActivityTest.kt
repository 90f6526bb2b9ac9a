/*
 * Exercises OrderDetailActivity against BackendStandIn and Robolectric's location, dialog, media
 * and speech shadows. The tests cover display, accept, pickup and delivery, proof photos, contact
 * and map intents, advice, voice, pings, routing and the map. Each test logs in once at
 * construction, seeds orders with addOrder and moves them forward through direct api calls before
 * opening the screen. open waits until the view model has loaded currentOrder, and fix feeds GPS
 * fixes with an ever newer clock. Background work is awaited with waitUntil, which idles the main
 * looper between checks.
 */
package com.melrevio.entregador

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import com.melrevio.entregador.standin.BackendStandIn
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.viewmodel.OrderDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale

/** The order screen against the backend and location stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest : WithBackend() {
    /**
     * Runs at construction, after the inherited backend, store and driver fields, so every test
     * starts logged in with the store config saved. The token also drives the direct api calls
     * that prepare orders.
     */
    private val token = login()
    /**
     * Starts at zero in every test because JUnit builds a new instance per test method.
     */
    private var clock = 0L

    private fun launch(orderId: Int): OrderDetailActivity {
        // Fine location is granted before the activity is built, so the screen can receive the
        // fixes that fix() simulates.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(context, OrderDetailActivity::class.java).putExtra(OrderDetailActivity.EXTRA_ORDER_ID, orderId)
        return Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
    }

    /**
     * launch returns before the order has loaded. Waiting for currentOrder means texts and buttons
     * already reflect the loaded order.
     */
    private fun open(order: BackendStandIn.Order) = launch(order.id).also { activity ->
        waitUntil { activity.currentOrder != null }
    }

    /** A fix from the device, handed on by the location stand-in. */
    private fun fix(lat: Double, lng: Double) {
        // Each fix is 10 s newer than the one before. For example, the third fix carries time
        // 30000 ms and 30000000000 ns of elapsed realtime.
        clock += 10_000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = clock
            elapsedRealtimeNanos = clock * 1_000_000
        }
        // The fix goes out through the LocationManager shadow, and idling the main looper delivers
        // it before the caller asserts.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.button(id: Int) = findViewById<Button>(id)
    private fun Activity.map() = findViewById<MapView>(R.id.mapView).map

    /**
     * Always returns the most recently shown dialog, so each call after an action sees the new
     * one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click runs the button's handler and whatever it posts to the main thread.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks a list entry by position. In the proof chooser, 0 leads to image capture and 1 to the
     * gallery.
     */
    private fun AlertDialog.choose(position: Int) {
        listView.performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Accepts each order for the logged-in driver straight through the API, without the screen. It
     * returns the same array so callers can destructure it.
     */
    private fun accepted(vararg orders: BackendStandIn.Order) = orders.onEach { api.acceptOrder(token, it.id) }
    /**
     * Orders are accepted and then picked up in the order given. The route tests treat the first
     * one as the stop whose turn it is.
     */
    private fun pickedUp(vararg orders: BackendStandIn.Order) =
        accepted(*orders).onEach { api.updateOrderStatus(token, it.id, "picked_up") }

    @Test
    fun showsTheOrderAndGoesBackToTheOrders() {
        val order = addOrder("Maria", "Rua A, 10, Centro")
        val activity = open(order)
        assertEquals("PEDIDO #${order.id}", activity.text(R.id.tvOrderNumber))
        assertEquals("DISPONÍVEL", activity.text(R.id.tvStatus))
        // The status badge tint for an available order must be exactly this ARGB colour.
        assertEquals(0xFFF97316.toInt(), activity.findViewById<TextView>(R.id.tvStatus).backgroundTintList!!.defaultColor)
        assertEquals("Pedido disponível", activity.text(R.id.tvNavigationInstruction))
        assertEquals("Rua A, 10, Centro", activity.text(R.id.tvAddress))
        assertEquals("Maria", activity.text(R.id.tvCustomerName))
        assertEquals("Loja Centro", activity.text(R.id.tvNavigationTarget))
        // Distance and money use a comma decimal separator, so the default earning of 7.5 reads R$
        // 7,50.
        assertEquals("Distância 1,3 km", activity.text(R.id.tvDistance))
        assertEquals("Ganho R$ 7,50", activity.text(R.id.tvEarning))
        assertEquals("Pix", activity.text(R.id.tvPayment))
        // The proof notice appears because the inherited store is created with proofRequired =
        // true.
        assertEquals("Foto de comprovante obrigatória para finalizar", activity.text(R.id.tvProofStatus))
        // Back must explicitly start the dashboard as well as finish this screen.
        activity.button(R.id.btnBack).performClick()
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anOrderNoLongerAvailableSaysSo() {
        val taken = addOrder("Maria", "Rua A, 10")
        taken.driver = backend.addDriver(store, "Rui", "11900000000", "9999")
        // One more than the highest id names an order the backend never created.
        val gone = backend.orders.maxOf { it.id } + 1
        // An order held by another driver and a missing order must both end in the same error
        // text.
        for (id in listOf(taken.id, gone)) {
            val activity = launch(id)
            waitUntil { activity.findViewById<TextView>(R.id.tvError).isVisible }
            assertTrue(activity.text(R.id.tvError).startsWith("Este pedido não está mais disponível para você"))
        }
    }

    @Test
    fun acceptIsRefusedOfflineThenConfirmedAndDispatchedToIfood() {
        // Built directly so it carries ifoodDisplayId, which the header then shows instead of the
        // numeric id.
        val order = backend.addOrder(store, "Bia", "11912345678", "Rua C, 5", -23.56, -46.64, 6.0, 30.0, ifoodDisplayId = "8F2A")
        val activity = open(order)
        assertEquals("IFOOD • #8F2A", activity.text(R.id.tvOrderNumber))
        // With the session still offline, the action only shows a message and sends no /accept
        // request.
        activity.button(R.id.btnUpdateStatus).performClick()
        assertEquals("Fique online na tela inicial antes de aceitar um pedido.", activity.snackText())
        assertFalse(backend.requests.any { it.endsWith("/accept") })

        // Flipping the stored flag is enough, because the next click sees it.
        SessionManager(context).isOnline = true
        activity.button(R.id.btnUpdateStatus).performClick()
        assertEquals("Aceitar pedido #${order.id}", dialog().title())
        // The accept call happens only after the dialog's positive button.
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.text(R.id.tvStatus) == "ACEITO" }
        assertEquals("Pedido aceito! Siga até a loja.", activity.snackText())
        assertEquals(driver, order.driver)
        // The backend's ifoodDispatched flag shows that accepting also dispatched the order.
        assertTrue(order.ifoodDispatched)
    }

    @Test
    fun acceptOfAnOrderAnotherDriverTookShowsIt() {
        SessionManager(context).isOnline = true
        val order = addOrder("Maria", "Rua A, 10")
        val activity = open(order)
        // Another driver takes the order after the screen has loaded it, so accept is still
        // offered and only the backend's answer reveals the conflict.
        order.driver = backend.addDriver(store, "Rui", "11900000000", "9999")
        activity.button(R.id.btnUpdateStatus).performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.snackText() == "Este pedido já foi aceito por outro entregador." }
    }

    @Test
    fun pickupUnlocksOnlyWithin35MetresOfTheStore() {
        // Destructuring the returned array takes its single order.
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        val action = activity.button(R.id.btnUpdateStatus)
        // 0.0045 degrees of latitude is about 500 m north of the store, far beyond 35 m, so the
        // action stays disabled.
        fix(store.lat + 0.0045, store.lng)
        assertFalse(action.isEnabled)
        assertEquals("Siga até a loja", action.text.toString())
        // 0.0001 degrees is about 11 m, which matches the "11m da loja" banner, so pickup unlocks.
        fix(store.lat + 0.0001, store.lng)
        assertTrue(action.isEnabled)
        assertEquals("Coletar pedido", action.text.toString())
        assertEquals("11m da loja", activity.text(R.id.tvArrivalDistance))
        assertEquals("Coletar", activity.text(R.id.btnArrivalFinish))
        action.performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // The test waits for the screen's reloaded order before checking the backend. After pickup
        // the target becomes the customer, and the driver is far from them, so the action is
        // disabled again.
        waitUntil { activity.currentOrder?.deliveryStatus == "picked_up" }
        assertEquals("picked_up", order.status)
        assertFalse(action.isEnabled)
        assertEquals("Siga até o cliente", action.text.toString())
    }

    @Test
    fun deliveryWithProofRequiredIsBlockedUntilAPhotoWasSent() {
        val (order) = pickedUp(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        // Standing on the customer's coordinates rules out distance, so only the missing photo can
        // block delivery.
        fix(order.lat, order.lng)
        // Counting /status requests before and after the click shows the refusal happens locally,
        // without a call.
        val updates = { backend.requests.count { it.endsWith("/status") } }
        val before = updates()
        activity.button(R.id.btnUpdateStatus).performClick()
        assertEquals("Foto obrigatória", dialog().title())
        // The action keeps its delivery label after the refusal.
        assertEquals("Finalizar entrega", activity.text(R.id.btnUpdateStatus))
        assertEquals(before, updates())
    }

    @Test
    fun deliveryReturnsOkAdvancesTheRouteAndOpensTheNextStop() {
        val (first, second) = pickedUp(addOrder("Maria", "Rua A, 10"), addOrder("João", "Rua B, 20"))
        // A proof already on the backend order meets the photo rule without the camera flow.
        first.proof = BackendStandIn.Proof(byteArrayOf(1), null, null, null)
        val activity = open(first)
        fix(first.lat, first.lng)
        activity.button(R.id.btnUpdateStatus).performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // One confirmed delivery finishes the screen with RESULT_OK, marks the first stop done and
        // opens the second order.
        waitUntil { activity.isFinishing }
        assertEquals("delivered", first.status)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(driver.stops.first().done)
        assertEquals(second.id, shadowOf(activity).nextStartedActivity.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
    }

    @Test
    fun aDeliveryOutOfTurnOffersTheCurrentStop() {
        val (first, second) = pickedUp(addOrder("Maria", "Rua A, 10"), addOrder("João", "Rua B, 20"))
        val activity = open(second)
        val action = activity.button(R.id.btnUpdateStatus)
        // Opening the second order while the first holds the turn changes the action into a jump
        // to the first. waitUntil allows for the route arriving after the order itself.
        waitUntil { action.text.toString() == "Ir para a entrega da vez (#${first.id})" }
        action.performClick()
        assertEquals(first.id, shadowOf(activity).nextStartedActivity.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun proofPhotoByCameraAndGalleryIsUploadedWithItsNote() {
        val (order) = pickedUp(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        activity.button(R.id.btnProof).performClick()
        // The capture intent carries an EXTRA_OUTPUT uri, and the result is read from that uri
        // rather than from the returned data.
        dialog().choose(0)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // These bytes go to the capture uri, and the backend must receive exactly them.
        val photo = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The bytes are written before the result is delivered, as the camera would have done.
        context.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        // Delivering RESULT_OK and idling brings up the note dialog that the next lines fill in.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText)
            .setText("Recebido por Maria")
        // Confirming the dialog uploads the photo and the note together.
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // Both the loaded order and the button label must update before the texts are checked.
        waitUntil { activity.currentOrder?.proofUploaded == true && activity.text(R.id.btnProof) == "Foto enviada" }
        assertArrayEquals(photo, order.proof!!.photo)
        assertEquals("Recebido por Maria", order.proof!!.note)
        assertEquals("Foto enviada", activity.snackText())
        assertEquals("Foto enviada", activity.text(R.id.tvProofStatus))

        // The file is placed in cacheDir/proofs so that getUriForFile below can give a content uri
        // for it under the app's authority.
        val picked = File(context.cacheDir, "proofs/galeria.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        activity.button(R.id.btnProof).performClick()
        dialog().choose(1)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val uri = FileProvider.getUriForFile(context, "com.melrevio.entregador.fileprovider", picked)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming without typing a note leaves the stored note null.
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // The test waits on a size of 3, because the earlier upload left a 6-byte photo in place.
        waitUntil { order.proof?.photo?.size == 3 }
        assertArrayEquals(byteArrayOf(9, 8, 7), order.proof!!.photo)
        assertNull(order.proof!!.note)
    }

    @Test
    fun detailsDialogListsItemsPaymentTotalLocalizerAndNotes() {
        // Created with cash payment, two items, notes and a localizer, so every line of the
        // details text appears.
        val order = backend.addOrder(
            store, "Bia", "11912345678", "Rua C, 5", -23.56, -46.64, 6.0, 54.9, paymentMethod = "cash",
            items = listOf(BackendStandIn.Item(2, "Pizza grande", "sem cebola"), BackendStandIn.Item(1, "Refrigerante")),
            notes = "Portão azul", ifoodDisplayId = "8F2A", ifoodLocalizer = "4321 9876"
        )
        open(order).button(R.id.btnDetails).performClick()
        assertEquals("Detalhes do pedido #${order.id}", dialog().title())
        // Cash shows as Dinheiro and 54.9 as R$ 54,90. A blank line precedes the item list, and an
        // item's note follows an em dash.
        assertEquals(
            "Cliente: Bia\nDestino: Rua C, 5\nPagamento: Dinheiro\nValor do pedido: R$ 54,90\n" +
                "Localizador iFood: 4321 9876\nObservação: Portão azul\n\nItens\n2× Pizza grande — sem cebola\n1× Refrigerante",
            dialog().message()
        )
    }

    @Test
    fun batchUpdateReportsAllSomeOrNoFailures() {
        val (first, second) = accepted(addOrder("Maria", "Rua A, 10"), addOrder("João", "Rua B, 20"))
        val activity = open(first)
        // The view model returns to Idle once a batch ends, so each round waits on that state.
        val idle = { activity.viewModel.statusUpdateState.value is OrderDetailViewModel.StatusUpdateState.Idle }

        // Both orders are accepted, so moving them to picked_up succeeds in full and only a
        // snackbar appears.
        activity.viewModel.updateStatusBatch(listOf(first.id, second.id), "picked_up", first.id)
        waitUntil(idle)
        assertEquals("Status atualizado!", activity.snackText())
        assertEquals(listOf("picked_up", "picked_up"), listOf(first.status, second.status))

        val third = accepted(addOrder("Bia", "Rua C, 30")).single()
        // third can be collected, but second is already picked_up. Only second fails, and the
        // dialog names it alone.
        activity.viewModel.updateStatusBatch(listOf(third.id, second.id), "picked_up", first.id)
        waitUntil(idle)
        assertEquals("Atenção", dialog().title())
        assertEquals("Não foi possível coletar: #${second.id}. Fale com a loja.", dialog().message())
        assertEquals("picked_up", third.status)

        // Both orders are already picked_up, so every item fails and a single message is shown
        // instead of a list.
        activity.viewModel.updateStatusBatch(listOf(first.id, second.id), "picked_up", first.id)
        waitUntil(idle)
        assertEquals("Etapa inválida para este pedido.", activity.snackText())
    }

    @Test
    fun helpersCountOffersFindTheTurnAndOpenTheNextOrder() {
        // The two picked-up orders form the route. The third is only available, so the count is 1.
        val (first, second) = pickedUp(addOrder("Maria", "Rua A, 10"), addOrder("João", "Rua B, 20"))
        addOrder("Bia", "Rua C, 30")
        val activity = open(first)
        assertEquals(1, activity.availableOrderCount())
        // The turn for the second order belongs to the first. For the current order, which holds
        // the turn, there is none.
        assertEquals(first.id, activity.findTurnOrderId(api.getOrderDetail(token, second.id)))
        assertNull(activity.findTurnOrderId(activity.currentOrder!!))
        // nextOrderId also completes the current stop, as driver.stops shows next.
        assertEquals(second.id, runBlocking { activity.nextOrderId() })
        assertTrue(driver.stops.first().done)
        runBlocking { activity.openNextOrder() }
        assertEquals(second.id, shadowOf(activity).nextStartedActivity.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callWhatsAppAndMapAppOpenWithTheOrdersNumberAndPlace() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        val started = { shadowOf(activity).nextStartedActivity }
        activity.button(R.id.btnCall).performClick()
        // Dial uses the customer's phone exactly as stored.
        assertEquals(Intent.ACTION_DIAL to "tel:11912345678", started().run { action to dataString })
        activity.button(R.id.btnWhatsApp).performClick()
        // The link puts 55 before the 11-digit phone and carries a URL-encoded greeting with the
        // customer's name.
        assertTrue(started().dataString!!.startsWith("https://wa.me/5511912345678?text=Ol%C3%A1%2C%20Maria."))
        activity.button(R.id.btnOpenMap).performClick()
        // With nothing resolving any map intent, the screen reports that no map app exists.
        assertEquals("Nenhum aplicativo de mapa encontrado.", activity.snackText())
        // A map app that handles geo: is installed, then Google Maps.
        val geo = "geo:-23.56,-46.64?q=Rua%20A%2C%2010"
        val navigation = "google.navigation:q=-23.56,-46.64&mode=d"
        val maps = "com.google.android.apps.maps"
        // A generic handler is registered first and the maps package second. After each
        // registration the button is clicked again, and the uri and target package are recorded.
        val opened = listOf("org.mapas" to geo, maps to navigation).map { (app, uri) ->
            val component = ComponentName(app, "$app.Map")
            val filter = IntentFilter(Intent.ACTION_VIEW).apply {
                // The scheme is the uri's part before the first colon: geo, then
                // google.navigation.
                addDataScheme(uri.substringBefore(':'))
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            shadowOf(context.packageManager).apply { addActivityIfNotPresent(component) }.addIntentFilterForActivity(component, filter)
            activity.button(R.id.btnOpenMap).performClick()
            started().run { dataString to `package` }
        }
        // The geo: intent names no package. Once the maps package can resolve navigation, that
        // intent is used and addressed to it.
        assertEquals(listOf(geo to null, navigation to maps), opened)

        // A 10-digit phone gives no WhatsApp link, so only a message appears and nothing starts.
        val short = backend.addOrder(store, "Bia", "5511234567", "Rua C, 5", -23.56, -46.64, 6.0, 30.0)
        val other = open(accepted(short).single())
        other.button(R.id.btnWhatsApp).performClick()
        assertEquals("Este número não permite contato direto pelo WhatsApp.", other.snackText())
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun routeAdviceComesFromTheAssistantOrIsLocalWhenTheCallFails() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        // About 500 m from the store, the distance the advice quotes in a straight line.
        fix(store.lat + 0.0045, store.lng)
        activity.button(R.id.btnAiRoute).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.tvAiAdvice).isVisible }
        // This text is the backend's answer, carrying the order id, store name, distance and
        // payment method.
        assertEquals("Pedido #${order.id}: siga até a loja Loja Centro, a 500 m em linha reta. Pagamento: pix.", activity.text(R.id.tvAiAdvice))
        // Closing the backend makes the next request fail, so the screen must fall back to its
        // local advice.
        backend.close()
        activity.button(R.id.btnAiRoute).performClick()
        waitUntil { activity.text(R.id.tvAiAdvice).startsWith("Siga a rota destacada até a loja") }
    }

    @Test
    fun voicePlaysTheBackendsAudioElseSpeaksLocallyElseSaysSo() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val silent = open(order)
        // Both screens show the same order, and the TextToSpeech created last belongs to this
        // second screen.
        val speaking = open(order)
        // The host's engine reports its start only when told; the silent screen's never does.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The backend's audio is written to this cache file. Registering media info for its path
        // lets the shadow player prepare and start it.
        val audio = File(context.cacheDir, "route_voice.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(1_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player the screen creates, so its state can be polled.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        silent.button(R.id.btnSpeak).performClick()
        waitUntil { player?.state == ShadowMediaPlayer.State.STARTED }
        // The file's first four bytes must be the ones the backend sent, showing the audio was
        // saved before playback.
        assertEquals("RIFF", audio.readBytes().copyOf(4).decodeToString())
        // Audio that the player refuses falls back to the local voice, and the button comes back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio.absolutePath), IOException("unplayable"))
        speaking.button(R.id.btnSpeak).performClick()
        waitUntil { engine.lastSpokenText == "Rua A, 10" && speaking.button(R.id.btnSpeak).isEnabled }
        // Clearing the text means the later wait must see a new utterance.
        engine.clearLastSpokenText()

        // With the backend down, silent has no ready engine and reports failure, while speaking
        // reads the address locally.
        backend.close()
        silent.button(R.id.btnSpeak).performClick()
        waitUntil { silent.snackText() == "Não foi possível reproduzir a orientação." }
        speaking.button(R.id.btnSpeak).performClick()
        waitUntil { engine.lastSpokenText == "Rua A, 10" }
    }

    @Test
    fun fixesMoveTheDriverAndSendAPingPerWindowRetriedOnceNeverForAnOffer() {
        // LocationSyncGate is app-wide and reads the wall clock: an earlier test's ping may still
        // hold the store's 12 s window.
        Thread.sleep(12_000)
        // An available order's screen is opened first. Offers never ping, so it adds nothing to
        // the counts below.
        open(addOrder("Bia", "Rua C, 30"))
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        val pings = { backend.requests.count { it.endsWith("/location/ping") } }
        // With tokens cleared, the first ping is refused. Once the token is restored, its single
        // retry is what reaches backend.pings.
        backend.tokens.clear()
        fix(store.lat + 0.0001, store.lng)
        waitUntil { pings() == 1 }
        backend.tokens[token] = driver
        waitUntil { backend.pings.isNotEmpty() }
        // The ping carries the id of the accepted order.
        assertEquals(order.id, backend.pings.single().get("order_id").asInt)
        val driverMarker = activity.map().markers.single { it.title == "Você" }
        assertEquals(store.lat + 0.0001, driverMarker.position.latitude, 0.0)
        // The arrival banner shows near the store and disappears once the driver is about 500 m
        // away.
        assertTrue(activity.findViewById<View>(R.id.arrivalBanner).isVisible)

        fix(store.lat + 0.0045, store.lng)
        assertEquals(store.lat + 0.0045, driverMarker.position.latitude, 0.0)
        assertFalse(activity.findViewById<View>(R.id.arrivalBanner).isVisible)
        // The second fix falls within the store's 12 s window. After 1.5 s the count is still 2:
        // the refused ping and its retry.
        Thread.sleep(1_500)
        assertEquals(2, pings())
    }

    @Test
    fun routeLineAndEtaComeFromTheRouterOrTheOrdersOwnDistanceWhenItFails() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        // The router url points at a path the backend does not route, so routing fails.
        System.setProperty("entregador.router_url", "${backend.url}/sem-rota")
        val failed = open(order)
        fix(store.lat + 0.0045, store.lng)
        // Without a route, the distance falls back to the order's own figure and ETA stays "--".
        waitUntil { failed.text(R.id.tvDistanceMetric) == "1,3 km" }
        assertEquals("--", failed.text(R.id.tvEta))

        // A new screen routes from the last fix the device holds.
        backend.pointSettingsHere()
        // pointSettingsHere sets the router back to the backend, so this screen gets a real route.
        val routed = open(order)
        waitUntil { routed.map().polylines.isNotEmpty() }
        // The line runs from the last fix down to the store, 0.0045 degrees, shown as 0,5 km.
        assertEquals(listOf(store.lat + 0.0045, store.lat), routed.map().polylines.single().points.map { it.latitude })
        assertEquals("1", routed.text(R.id.tvEta))
        assertEquals("0,5 km", routed.text(R.id.tvDistanceMetric))
    }

    @Test
    fun moreOrdersButtonShowsTheAvailableCountPolledEvery20Seconds() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        addOrder("Bia", "Rua C, 30")
        val activity = open(order)
        val button = activity.button(R.id.btnMoreOrders)
        // Before any poll, the button has its plain label.
        assertEquals("Voltar e ver outros pedidos", button.text.toString())
        SessionManager(context).isOnline = true
        // Going online and advancing 20 s triggers a poll. One available order gives the singular
        // wording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitUntil { button.text.toString() == "Pegar mais pedidos na loja (1 disponível)" }
        addOrder("João", "Rua B, 20")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // The next 20 s poll sees two orders and uses the plural wording.
        waitUntil { button.text.toString() == "Pegar mais pedidos na loja (2 disponíveis)" }
    }

    @Test
    fun mapShowsStoreCustomerAndDriverRecentersAndKeepsTheCardClear() {
        val (order) = accepted(addOrder("Maria", "Rua A, 10"))
        val activity = open(order)
        val map = activity.map()
        fix(store.lat + 0.0045, store.lng)
        val driverAt = LatLng(store.lat + 0.0045, store.lng)
        assertEquals(
            listOf("Loja" to LatLng(store.lat, store.lng), "Maria" to LatLng(order.lat, order.lng), "Você" to driverAt),
            map.markers.map { it.title to it.position }
        )
        // The camera moves away first, so recentering must bring it back to the driver.
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(0.0, 0.0)))
        activity.button(R.id.btnRecenter).performClick()
        assertEquals(driverAt, map.cameraPosition.target)
        val card = activity.findViewById<View>(R.id.routeBottomCard)
        // Bottom padding is the card height plus 24 dp in pixels. At density 2 and a 300 px card,
        // for example, that is 348.
        assertEquals(card.height + 24 * activity.resources.displayMetrics.density, map.cameraPosition.padding!![3].toFloat())
    }
}
