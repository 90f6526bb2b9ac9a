/*
 * Shows one delivery order on a live map and walks the courier through its stages: accepting an
 * offer, collecting at the store, delivering to the customer and sending a photo proof. The order
 * id from the launching intent is loaded through OrderDetailViewModel, whose LiveData states drive
 * bindOrder and the status dialogs. bindOrder redraws the map points, forces a route, measures the
 * arrival gate again and asks the system route whether this delivery is on turn. Location readings
 * from the fused provider pass through onLocation, which moves the driver marker, checks a 35 m
 * arrival gate and sends throttled server pings and route requests. Location updates and the
 * available-orders poll run only between onResume and onPause, and a delivered status closes the
 * screen, opening the next routed order when there is one.
 */
package com.melrevio.entregador

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.doOnLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.databinding.ActivityOrderDetailBinding
import com.melrevio.entregador.map.NativeMapController
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.LocationSyncGate
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.snack
import com.melrevio.entregador.util.toStatusLabel
import com.melrevio.entregador.viewmodel.OrderDetailViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OrderDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra holding the order id. onCreate finishes the screen when it is missing or
         * not positive, and both the delivered handler and the route-turn button reuse it to open
         * another order in a new instance.
         */
        const val EXTRA_ORDER_ID = "extra_order_id"

        // Raio em que o entregador é considerado no local da etapa atual.
        private const val ARRIVAL_GATE_RADIUS_METERS = 35.0
    }

    /**
     * Created in onCreate through a factory that is handed the session's API token as read at that
     * moment.
     */
    lateinit var viewModel: OrderDetailViewModel
    lateinit var sessionManager: SessionManager
    lateinit var apiService: ApiService
    private lateinit var binding: ActivityOrderDetailBinding
    private lateinit var mapController: NativeMapController
    private lateinit var fusedLocation: FusedLocationProviderClient

    /**
     * Last order delivered by the ViewModel, or null until the first successful load. The Loading
     * and Error branches use it to tell a first load from a refresh.
     */
    var currentOrder: Order? = null
    /**
     * Latest location, or null until one arrives. While null, calculateRoute returns early, and
     * the first reading is the only one that animates the driver marker.
     */
    var currentLocation: Location? = null
    /**
     * Read from the intent. The same id tags location pings, proof uploads and proof file names,
     * and is compared against route stops.
     */
    var orderId: Int = 0

    /**
     * Keeps the callback from being registered twice, since requestLocation in onCreate and
     * onResume both reach startLocationUpdates. onPause clears it so the next resume registers
     * again.
     */
    private var locationUpdatesStarted = false
    /**
     * Wall-clock time of the last directions request. Non-forced requests are skipped until 15 s
     * have passed since it.
     */
    private var lastRouteUpdateAt = 0L
    /**
     * True while the system route says another stop comes before this order. While set,
     * updateActionButtonState leaves the main button exactly as checkRouteTurn configured it.
     */
    private var blockedByRouteOrder = false
    /**
     * Size of the list from the last successful available-orders poll. Null means no poll has
     * succeeded yet.
     */
    private var availableCount: Int? = null
    /**
     * Handle to the polling loop, so that onPause and a new start can cancel the running one.
     */
    private var availableJob: Job? = null
    /**
     * Player for server-generated voice. It is released before a new one is created, when playback
     * completes, and in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var textToSpeech: TextToSpeech? = null
    /**
     * Set by the TTS init callback, and only when the engine started and accepted the pt-BR
     * locale. speakLocally does nothing while it is false.
     */
    private var textToSpeechReady = false
    /**
     * The camera contract returns only a boolean, so the file the camera writes to is kept here
     * between the launch and the result.
     */
    private var proofPhotoFile: File? = null
    /**
     * Whether the last location was inside ARRIVAL_GATE_RADIUS_METERS of the current stage's
     * target. It gates the pickup and delivery buttons and controls the arrival banner.
     */
    private var isNearDestination = false

    /**
     * TakePicture writes into the FileProvider URI built in showProofPicker. On success, that same
     * file moves on to the note dialog.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) proofPhotoFile?.let(::askProofNote) else binding.root.snack("A foto não foi registrada.")
    }

    /**
     * A cancelled picker returns a null URI, which is ignored. The picked content is copied into a
     * fresh cache file so the upload can work from a plain File.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // A null stream fails requireNotNull. Like any copy error, it ends in the snackbar instead
        // of crashing.
        runCatching {
            val file = createProofFile()
            contentResolver.openInputStream(uri).use { input ->
                file.outputStream().use { output -> requireNotNull(input).copyTo(output) }
            }
            file
        }.onSuccess(::askProofNote)
            .onFailure { binding.root.snack("Não foi possível ler essa imagem.") }
    }

    /**
     * Updates start if either fine or coarse location was granted, which matches
     * hasLocationPermission. Denying both leaves the map without live tracking.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) {
                startLocationUpdates()
            } else {
                binding.root.snack("Ative a localização para usar a navegação em tempo real.")
            }
        }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location of each batch is forwarded; older entries in the same
            // result are dropped.
            result.lastLocation?.let(::onLocation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre is initialized before the layout containing the MapView is inflated.
        MapLibre.getInstance(this)
        binding = ActivityOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The MapView gets its own lifecycle calls, and each Activity callback below forwards the
        // matching one.
        binding.mapView.onCreate(savedInstanceState)

        // getIntExtra returns the default 0 for a missing extra, so the check below catches a
        // missing id as well as a bad one.
        orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0)
        if (orderId <= 0) {
            finish()
            return
        }

        sessionManager = SessionManager(this)
        // HTTP client used for every API call on this screen, including photo uploads and voice
        // downloads, with 30 s connect and 45 s read timeouts.
        apiService = ApiService(
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build()
        )
        viewModel = ViewModelProvider(
            this, OrderDetailViewModelFactory(apiService, sessionManager.apiToken)
        )[OrderDetailViewModel::class.java]
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        // A negative setLanguage code means the language data is missing or unsupported. An engine
        // reference that is still null counts as unsupported too, so readiness stays false in both
        // cases.
        textToSpeech = TextToSpeech(this) { status ->
            textToSpeechReady = status == TextToSpeech.SUCCESS &&
                    (textToSpeech?.setLanguage(Locale("pt", "BR")) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= 0
        }

        mapController = NativeMapController(this, binding.mapView).apply {
            // When the map reports ready, this re-applies the viewport, the driver marker and the
            // order points from whatever is already stored, since location and order may arrive
            // before the map.
            setOnReady {
                updateNavigationViewport()
                currentLocation?.let { updateDriverLocation(it, animate = true) }
                currentOrder?.let(::renderOrderOnMap)
            }
            initialize()
        }

        // Listeners and observers are attached before the first location request and the first
        // order load.
        setupActions()
        observeViewModel()
        requestLocation()
        viewModel.loadOrder(orderId)
    }

    private fun setupActions() {
        binding.btnBack.setOnClickListener { goBackToOrders() }
        binding.btnMoreOrders.setOnClickListener { goBackToOrders() }
        // System back takes the same path as the header button, so a screen at the root of its
        // task still leads to the dashboard.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBackToOrders()
            }
        })
        binding.btnRecenter.setOnClickListener { mapController.recenter() }
        binding.btnCall.setOnClickListener { currentOrder?.let(::callCustomer) }
        binding.btnWhatsApp.setOnClickListener { currentOrder?.let(::openWhatsApp) }
        binding.btnProof.setOnClickListener { showProofPicker() }
        binding.btnDetails.setOnClickListener { currentOrder?.let(::showDetails) }
        binding.btnOpenMap.setOnClickListener { currentOrder?.let(::openExternalMap) }
        binding.btnAiRoute.setOnClickListener { requestAiAdvice() }
        binding.btnSpeak.setOnClickListener { currentOrder?.let { playVoice(it.displayAddress) } }
    }

    private fun observeViewModel() {
        viewModel.uiState.observe(this) { state ->
            when (state) {
                is OrderDetailViewModel.UiState.Loading -> {
                    // The spinner shows only before any order is bound. Reloads from onResume or
                    // after a proof upload keep the current content on screen.
                    binding.progressBar.isVisible = currentOrder == null
                    binding.tvError.isGone = true
                }
                is OrderDetailViewModel.UiState.Success -> {
                    binding.progressBar.isGone = true
                    binding.tvError.isGone = true
                    bindOrder(state.order)
                }
                is OrderDetailViewModel.UiState.Error -> {
                    binding.progressBar.isGone = true
                    binding.tvError.isVisible = true
                    // Sem pedido carregado e erro de permissão/não encontrado: mostra
                    // um aviso orientando a voltar à lista.
                    val displayMsg = if (currentOrder == null && (
                            state.message.contains("permissão", ignoreCase = true) ||
                            state.message.contains("não encontrada", ignoreCase = true)
                        )
                    ) {
                        "Este pedido não está mais disponível para você (pode ter sido aceito por outro entregador).\n\nToque em ‹ Pedidos para voltar à lista."
                    } else {
                        state.message
                    }
                    binding.tvError.text = displayMsg
                }
            }
        }

        viewModel.statusUpdateState.observe(this) { state ->
            val loading = state is OrderDetailViewModel.StatusUpdateState.Loading
            // The status button stays disabled while a change is in flight, which blocks repeated
            // submissions.
            binding.progressStatus.isVisible = loading
            binding.btnUpdateStatus.isEnabled = !loading
            when (state) {
                is OrderDetailViewModel.StatusUpdateState.Success -> {
                    // "assigned" is the status reached by accepting an offer, so it gets its own
                    // message instead of the generic one.
                    val message = if (state.newStatus == "assigned") {
                        "Pedido aceito! Siga até a loja."
                    } else {
                        getString(R.string.status_updated_success)
                    }
                    binding.root.snack(message)
                    state.warning?.let {
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Atenção")
                            .setMessage(it)
                            .setPositiveButton("Entendi", null)
                            .show()
                    }
                    // Entrega concluída: avança a rota do sistema e segue para a próxima parada
                    if (state.newStatus == "delivered") {
                        // RESULT_OK tells the calling screen that a delivery finished.
                        setResult(RESULT_OK)
                        lifecycleScope.launch {
                            // The route lookup and advance are blocking calls, so they run on the
                            // IO dispatcher. The screen finishes whether or not a next order id
                            // comes back.
                            val nextOrderId = withContext(Dispatchers.IO) { advanceSystemRouteAfterDelivery() }
                            if (nextOrderId != null) {
                                startActivity(
                                    Intent(this@OrderDetailActivity, OrderDetailActivity::class.java)
                                        .putExtra(EXTRA_ORDER_ID, nextOrderId)
                                )
                            }
                            finish()
                        }
                    }
                    // LiveData hands its last value to any new observer, so the success state is
                    // cleared to keep its dialog and navigation from running again.
                    viewModel.resetStatusUpdateState()
                }
                is OrderDetailViewModel.StatusUpdateState.Error -> {
                    binding.root.snack(state.message)
                    // Cleared for the same reason, so the error snackbar is not shown a second
                    // time.
                    viewModel.resetStatusUpdateState()
                }
                else -> {}
            }
        }
    }

    /**
     * Runs on every successful load, including reloads. It re-sets every listener so the listeners
     * capture the newest order object.
     */
    private fun bindOrder(order: Order) {
        currentOrder = order
        // Cleared on every bind, with the arrival button that the block disabled. For orders about
        // to be delivered, checkRouteTurn below sets both again.
        blockedByRouteOrder = false
        binding.btnArrivalFinish.isEnabled = true
        binding.routeBottomCard.isVisible = true
        // Orders flagged isIfood show the customer's display id when present, else the order id.
        // For example, a regular order 42 reads "PEDIDO #42".
        binding.tvOrderNumber.text = if (order.isIfood) {
            "IFOOD • #${order.customer?.ifoodDisplayId ?: order.id}"
        } else {
            "PEDIDO #${order.id}"
        }
        binding.tvStatus.text = order.deliveryStatus.toStatusLabel().uppercase(Locale.getDefault())
        binding.tvStatus.backgroundTintList = ColorStateList.valueOf(order.statusColor)
        binding.tvAddress.text = order.displayAddress
        binding.tvCustomerName.text = order.displayCustomerName

        // "pending" counts as heading to the store here and in calculateRoute, but arrivalTarget
        // gives it no target, so the arrival gate never opens in that status.
        val headingToStore = order.deliveryStatus in listOf("pending", "assigned", "arrived_at_store")
        binding.tvNavigationInstruction.text = if (headingToStore) {
            "Siga em direção à loja"
        } else {
            "Siga em direção ao cliente"
        }
        binding.tvNavigationTarget.text = if (headingToStore) {
            // A blank store name falls back to the store name saved in the session.
            order.store?.name?.takeIf { it.isNotBlank() } ?: sessionManager.storeName
        } else {
            // Shows the address up to its first comma, so "Rua A, 10, Centro" becomes "Rua A". A
            // blank first part falls back to the customer name.
            order.displayAddress.substringBefore(",").ifBlank { order.displayCustomerName }
        }
        binding.tvDistance.text = "Distância ${order.distanciaFormatted}"
        binding.tvEarning.text = "Ganho ${order.earningFormatted}"
        binding.tvPayment.text = order.paymentLabel
        binding.btnCall.isVisible = order.displayPhone.isNotBlank()
        // Only digits are counted, so "(12) 3456-7890" gives 10 and shows the WhatsApp button
        // unless the order is flagged isIfood.
        val digits = order.displayPhone.filter(Char::isDigit).length
        binding.btnWhatsApp.isVisible = digits >= 10 && !order.isIfood
        // The proof line appears when the session requires a photo or a photo was already sent.
        binding.tvProofStatus.isVisible = sessionManager.proofRequired || order.proofUploaded
        binding.tvProofStatus.text = if (order.proofUploaded) {
            getString(R.string.proof_sent)
        } else {
            getString(R.string.proof_required_message)
        }
        binding.tvProofStatus.setTextColor(
            getColor(if (order.proofUploaded) R.color.success else R.color.warning)
        )
        binding.btnProof.text = if (order.proofUploaded) "Foto enviada" else "Foto"
        // Offers go through the accept dialog. Other orders advance to nextStatus, which
        // handleAdvanceStatus checks further.
        binding.btnUpdateStatus.setOnClickListener {
            if (order.isOffer) {
                confirmAccept(order)
            } else {
                handleAdvanceStatus(order, order.nextStatus)
            }
        }
        // The banner button takes the same path as the main button for non-offers.
        binding.btnArrivalFinish.setOnClickListener {
            handleAdvanceStatus(order, order.nextStatus)
        }

        // Ofertas ainda não aceitas escondem chamada, WhatsApp e foto.
        binding.btnCall.isVisible = binding.btnCall.isVisible && !order.isOffer
        binding.btnWhatsApp.isVisible = binding.btnWhatsApp.isVisible && !order.isOffer
        binding.btnProof.isVisible = !order.isOffer
        if (order.isOffer) {
            binding.tvNavigationInstruction.text = "Pedido disponível"
            binding.tvStatus.text = "DISPONÍVEL"
        }

        updateMoreOrdersButton(order)
        renderOrderOnMap(order)
        // The viewport waits for the card to be laid out, because the content just bound can
        // change the card's height.
        binding.routeBottomCard.doOnLayout { updateNavigationViewport() }
        // The route is forced so the 15 s throttle cannot keep the route to the previous target
        // after a status change.
        calculateRoute(force = true)
        // The arrival gate is measured again against this order's current target.
        currentLocation?.let(::updateArrivalState)
        updateActionButtonState(order)
        // Only a step that would mark the order delivered checks the route order.
        if (order.nextStatus == "delivered") checkRouteTurn(order)
    }

    // Etapas que exigem chegada (coleta e entrega) ficam com o botão principal
    // desabilitado até o entregador estar perto do local.
    private fun updateActionButtonState(order: Order) {
        // Offers skip the arrival gate: the button is always shown and enabled, and the banner is
        // hidden.
        if (order.isOffer) {
            binding.btnUpdateStatus.isVisible = true
            binding.btnUpdateStatus.isEnabled = true
            binding.btnUpdateStatus.text = "Aceitar este pedido"
            binding.arrivalBanner.isVisible = false
            return
        }

        val nextStatus = order.nextStatus
        // At the final status nextStatus is null, so the button is hidden.
        binding.btnUpdateStatus.isVisible = nextStatus != null
        // When the route blocks this order, checkRouteTurn owns the button's text, enabled state
        // and listener, so nothing is overwritten here.
        if (nextStatus == null || blockedByRouteOrder) return

        // Only pickup and delivery need proximity. Any other next step is enabled whatever the
        // distance.
        val gatedByArrival = nextStatus == "picked_up" || nextStatus == "delivered"

        if (gatedByArrival && !isNearDestination) {
            binding.btnUpdateStatus.isEnabled = false
            binding.btnUpdateStatus.text = if (nextStatus == "picked_up") {
                "Siga até a loja"
            } else {
                "Siga até o cliente"
            }
            return
        }

        binding.btnUpdateStatus.isEnabled = true
        // A missing label falls back to a generic text.
        binding.btnUpdateStatus.text = order.nextStatusLabel ?: "Atualizar etapa"
    }

    /**
     * Asks the server's current route whether this order's stop is on turn. The result is null
     * when the order is not pending in the route or is the current stop, and null means no block.
     * Any failure also yields null, so a network error never blocks delivery. A positive value is
     * the order id of the stop on turn; 0 means the current stop has no order id.
     */
    private fun checkRouteTurn(order: Order) {
        lifecycleScope.launch {
            val turn = runCatching {
                withContext(Dispatchers.IO) {
                    val route = apiService.getCurrentRoute(
                        sessionManager.apiToken,
                        lat = currentLocation?.latitude,
                        lng = currentLocation?.longitude
                    ) ?: return@withContext null
                    // The current stop is looked up by id, falling back to the first pending stop
                    // when no stop matches.
                    val stop = route.stops.find { it.id == route.currentStopId } ?: route.pendingStops.firstOrNull()
                    when {
                        route.pendingStops.none { it.orderId == order.id } -> null
                        stop == null || stop.orderId == order.id -> null
                        else -> stop.orderId ?: 0
                    }
                }
            }.getOrNull()
            // While the request ran, the screen may have started closing or a different order may
            // have been bound. A stale answer must not change that order's buttons.
            if (isFinishing || currentOrder?.id != order.id) return@launch
            blockedByRouteOrder = turn != null
            if (turn != null) {
                binding.btnArrivalFinish.isEnabled = false
                if (turn > 0) {
                    binding.btnUpdateStatus.isEnabled = true
                    binding.btnUpdateStatus.text = "Ir para a entrega da vez (#$turn)"
                    // This replaces the listener set by bindOrder. If the current stop is order
                    // 42, the button reads "(#42)" and opens that order, closing this one.
                    binding.btnUpdateStatus.setOnClickListener {
                        startActivity(
                            Intent(this@OrderDetailActivity, OrderDetailActivity::class.java)
                                .putExtra(EXTRA_ORDER_ID, turn)
                        )
                        finish()
                    }
                } else {
                    // Turn 0 gives no order to jump to, so the button is simply disabled with a
                    // waiting message.
                    binding.btnUpdateStatus.isEnabled = false
                    binding.btnUpdateStatus.text = "Aguarde a vez deste pedido na rota"
                }
            }
        }
    }

    /**
     * The proof check comes first: when a photo is required and none was sent, delivering opens
     * the photo prompt instead of the confirmation.
     */
    private fun handleAdvanceStatus(order: Order, nextStatus: String?) {
        if (nextStatus == "delivered" && sessionManager.proofRequired && !order.proofUploaded) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Foto obrigatória")
                .setMessage("Registre o comprovante antes de concluir a entrega.")
                .setPositiveButton("Tirar foto") { _, _ -> showProofPicker() }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }

        val fromStore = order.deliveryStatus.let {
            it == "assigned" || it == "arrived_at_store"
        }

        // Pickup from the assigned or arrived-at-store states goes through confirmCollectAtStore.
        // Any other step confirms directly, and a null next status does nothing.
        if (nextStatus == "picked_up" && fromStore) {
            confirmCollectAtStore(order)
            return
        }

        nextStatus?.let { confirmStatus(order, it) }
    }

    private fun confirmCollectAtStore(order: Order) {
        lifecycleScope.launch {
            // This ends in the same confirmation dialog as any other step, using the "picked_up"
            // status.
            confirmStatus(order, "picked_up")
        }
    }

    private fun renderOrderOnMap(order: Order) {
        // Store and customer coordinates are passed to the controller as they are, null values
        // included.
        mapController.showOrderPoints(
            storeLat = order.store?.lat,
            storeLng = order.store?.lng,
            customerLat = order.displayLat,
            customerLng = order.displayLng,
            customerLabel = order.displayCustomerName
        )
    }

    private fun confirmAccept(order: Order) {
        // Accepting requires the online flag kept in the session. The server call happens only
        // from the dialog's positive button.
        if (!sessionManager.isOnline) {
            binding.root.snack("Fique online na tela inicial antes de aceitar um pedido.")
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Aceitar pedido #${order.id}")
            .setMessage(
                "${order.displayCustomerName}\n" +
                    "${order.displayAddress}\n\n" +
                    "Ganho estimado: ${order.earningFormatted}"
            )
            .setPositiveButton("Aceitar") { _, _ -> viewModel.acceptOrder(order.id) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Se a Activity é a raiz da tarefa, abre o dashboard antes de finalizar;
    // caso contrário, apenas volta.
    private fun goBackToOrders() {
        if (isTaskRoot) {
            startActivity(Intent(this, DashboardActivity::class.java))
        }
        finish()
    }

    // O botão só aparece para pedidos atribuídos e ainda no fluxo de coleta na
    // loja. Sem contagem carregada (ou zero), usa um rótulo neutro.
    private fun updateMoreOrdersButton(order: Order? = currentOrder) {
        // Returns early when hidden, so the label is computed only for eligible orders.
        val visible = order != null &&
            !order.isOffer &&
            order.deliveryStatus in listOf("assigned", "arrived_at_store")
        binding.btnMoreOrders.isVisible = visible
        if (!visible) return
        // A null or zero count shows the neutral label, 1 uses the singular, and 3 reads "(3
        // disponíveis)".
        binding.btnMoreOrders.text = when {
            availableCount == null -> "Voltar e ver outros pedidos"
            availableCount == 0 -> "Voltar e ver outros pedidos"
            availableCount == 1 -> "Pegar mais pedidos na loja (1 disponível)"
            else -> "Pegar mais pedidos na loja ($availableCount disponíveis)"
        }
    }

    // Consulta a cada 20s enquanto a tela está visível — só quando online
    // e num pedido que permite escalar. Erro de rede não apaga o último valor.
    private fun startAvailablePolling() {
        availableJob?.cancel()
        availableJob = lifecycleScope.launch {
            // The loop stops only when the job is cancelled; the delay is where cancellation takes
            // effect.
            while (true) {
                // The order is read again on each pass, so a status change stops or resumes the
                // queries without restarting the loop.
                val order = currentOrder
                val eligible = order != null && !order.isOffer &&
                    order.deliveryStatus in listOf("assigned", "arrived_at_store")
                if (eligible && sessionManager.isOnline) {
                    availableCount = runCatching {
                        withContext(Dispatchers.IO) {
                            // Only the size of the returned list is kept.
                            apiService.getAvailableOrders(sessionManager.apiToken).size
                        }
                    }.getOrNull() ?: availableCount
                    updateMoreOrdersButton()
                }
                delay(20_000)
            }
        }
    }

    /**
     * The message depends on the target status. Only the positive button sends the change to the
     * ViewModel, and the dialog title is the order's nextStatusLabel.
     */
    private fun confirmStatus(order: Order, status: String) {
        val message = when (status) {
            "delivered" -> "Confirma a entrega para ${order.displayCustomerName}? Essa ação registra seus ganhos."
            "picked_up" -> "Confirma que o pedido foi coletado e está com você?"
            "arrived_at_store" -> "Confirma que você chegou à loja?"
            else -> "Confirmar esta etapa?"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(order.nextStatusLabel)
            .setMessage(message)
            .setPositiveButton("Confirmar") { _, _ ->
                viewModel.updateStatus(order.id, status)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun requestLocation() {
        // With permission already held, updates start at once; otherwise the system prompt decides
        // through locationPermission.
        if (hasLocationPermission()) {
            startLocationUpdates()
        } else {
            locationPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (!hasLocationPermission() || locationUpdatesStarted) return
        locationUpdatesStarted = true

        // Asks for high accuracy every 6 s, but accepts updates as often as every 3 s.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            6_000L
        ).setMinUpdateIntervalMillis(3_000L).build()
        // Updates arrive on the main looper, so onLocation can touch views directly.
        fusedLocation.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        // The cached last location gives a position before the first scheduled update. The
        // provider may return null here, and that case is skipped.
        fusedLocation.lastLocation.addOnSuccessListener { location -> location?.let(::onLocation) }
    }

    private fun onLocation(location: Location) {
        val first = currentLocation == null
        currentLocation = location
        // Only the very first location is animated.
        mapController.updateDriverLocation(location, animate = first)
        updateArrivalState(location)

        val now = System.currentTimeMillis()
        // The interval is at least 5 s. A session value of 3 becomes 5000 ms, and 10 becomes 10000
        // ms.
        val throttle = sessionManager.movingIntervalSeconds.coerceAtLeast(5) * 1_000L
        // Offers send no pings. A ping goes out only when LocationSyncGate.tryAcquire returns true
        // for the current time and that interval.
        if (currentOrder?.isOffer != true && LocationSyncGate.tryAcquire(now, throttle)) {
            lifecycleScope.launch(Dispatchers.IO) {
                // A local function lets the retry resend the identical payload. There is a single
                // retry after 1 s, and its result is ignored.
                fun send(): Boolean = apiService.sendLocationPing(
                    token = sessionManager.apiToken,
                    lat = location.latitude,
                    lng = location.longitude,
                    orderId = orderId,
                    accuracy = if (location.hasAccuracy()) location.accuracy else null,
                    speed = if (location.hasSpeed()) location.speed else null,
                    bearing = if (location.hasBearing()) location.bearing else null,
                    isBackground = false
                )
                if (!send()) {
                    delay(1_000)
                    send()
                }
            }
        }
        // This call is not forced, so it is subject to the 15 s throttle.
        calculateRoute()
    }

    /**
     * Requests a driving route from the current location to the stage's target and shows its ETA
     * and distance. It needs both a location and an order. Unless forced, it runs at most once
     * every 15 s.
     */
    private fun calculateRoute(force: Boolean = false) {
        val from = currentLocation ?: return
        val order = currentOrder ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastRouteUpdateAt < 15_000L) return

        // A pair exists only when both latitude and longitude are present.
        val customer = order.displayLat?.let { lat -> order.displayLng?.let { lng -> lat to lng } }
        val store = order.store?.lat?.let { lat -> order.store?.lng?.let { lng -> lat to lng } }
        // Store stages aim at the store and fall back to the customer when the store has no
        // coordinates. Later stages aim at the customer, and having no target ends the call.
        val toCoords = when (order.deliveryStatus) {
            "pending", "assigned", "arrived_at_store" -> store ?: customer
            else -> customer
        } ?: return

        val coords = listOf(from.latitude to from.longitude, toCoords)
        // Identical start and end points need no route. The method returns before stamping the
        // time, so the next location tries again.
        if (coords.distinct().size < 2) return
        // The time is stamped before the request, so a failed request still waits out the 15 s.
        lastRouteUpdateAt = now

        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiService.getDirections(coords)
                }
            }.onSuccess { route ->
                mapController.drawRoute(route.geometry, fitRoute = false)
                // The duration is rounded down to minutes with a floor of 1, so 45 s shows 1 and
                // 600 s shows 10.
                val minutes = (route.durationSeconds / 60).toInt().coerceAtLeast(1)
                val km = route.distanceMeters / 1000.0
                binding.tvEta.text = minutes.toString()
                // The pt-BR locale uses a comma, so 2345 m shows "2,3 km".
                binding.tvDistanceMetric.text = String.format(
                    Locale("pt", "BR"), "%.1f km", km
                )
            }.onFailure {
                // On failure the ETA shows "--" and the distance falls back to the order's stored
                // distance, if any.
                binding.tvEta.text = "--"
                binding.tvDistanceMetric.text =
                    order.deliveryDistanceKm?.let { String.format(Locale("pt", "BR"), "%.1f km", it) } ?: "--"
            }
        }
    }

    /**
     * Avança a rota do sistema se a parada atual é este pedido e retorna o id do
     * pedido da próxima parada pendente, ou null.
     */
    fun advanceSystemRouteAfterDelivery(): Int? {
        // A blocking method; the delivered handler calls it on the IO dispatcher. Any exception
        // becomes null, and the early "return null" leaves the whole method when there is no
        // active route.
        return runCatching {
            val currentLoc = currentLocation
            val route = apiService.getCurrentRoute(
                sessionManager.apiToken,
                lat = currentLoc?.latitude,
                lng = currentLoc?.longitude
            ) ?: return null

            // Encontra a parada atual (pelo id) ou a primeira pendente como fallback defensivo
            val currentStop = route.stops.find { it.id == route.currentStopId } ?: route.pendingStops.firstOrNull()

            // The route advances only when its current stop is this order, so delivering out of
            // route order does not skip another stop.
            if (currentStop != null && currentStop.orderId == orderId) {
                apiService.advanceCurrentRoute(sessionManager.apiToken, route.id)
            }

            // The route is fetched again so the pending stops reflect the advance. With pending
            // orders 42 and this one, 42 is returned.
            val nextRoute = apiService.getCurrentRoute(
                sessionManager.apiToken,
                lat = currentLoc?.latitude,
                lng = currentLoc?.longitude
            )

            // Retorna o pedido da próxima parada pendente com pedido diferente deste
            nextRoute?.pendingStops?.firstOrNull { it.orderId != null && it.orderId != orderId }?.orderId
        }.getOrNull()
    }

    // ---- Detecção de chegada (gate para liberar a ação principal) ----

    /**
     * Coordenadas do ponto onde o entregador deve estar nesta etapa, com um
     * rótulo curto e legível. Etapas de ida/chegada à loja miram a loja; a
     * etapa de entrega mira o cliente. Sem coordenada válida → null.
     */
    private fun arrivalTarget(order: Order): Triple<Double, Double, String>? {
        // "pending", "delivered" and any other status have no target, which keeps the gate closed.
        return when (order.deliveryStatus) {
            "picked_up" -> {
                val lat = order.displayLat; val lng = order.displayLng
                if (lat != null && lng != null) Triple(lat, lng, "cliente") else null
            }
            "assigned", "arrived_at_store" -> {
                val lat = order.store?.lat; val lng = order.store?.lng
                if (lat != null && lng != null) Triple(lat, lng, "loja") else null
            }
            else -> null
        }
    }

    /**
     * Runs on every location update and after each bind. It sets isNearDestination and the banner,
     * and refreshes the main button only when the gate opens or closes.
     */
    private fun updateArrivalState(location: Location) {
        val order = currentOrder
        val target = order?.let(::arrivalTarget)
        if (order == null || target == null) {
            // Sem destino conhecido: esconde o banner.
            if (isNearDestination) {
                // Resetting only when the flag was set avoids touching the banner on every update
                // without a target.
                isNearDestination = false
                binding.arrivalBanner.isVisible = false
            }
            return
        }

        val (targetLat, targetLng, label) = target
        val meters = haversineMeters(location.latitude, location.longitude, targetLat, targetLng)
        val wasNear = isNearDestination
        // The comparison is strict: 34.9 m opens the gate and 35.0 m does not.
        isNearDestination = meters < ARRIVAL_GATE_RADIUS_METERS

        // Banner de chegada
        binding.arrivalBanner.isVisible = isNearDestination
        if (isNearDestination) {
            val isStore = label == "loja"
            binding.tvArrivalTitle.text = if (isStore) "Você chegou na loja!" else "Você chegou!"
            // The distance is truncated, so 12.8 m to the store shows "12m da loja".
            binding.tvArrivalDistance.text = "${meters.toInt()}m ${if (isStore) "da loja" else "do cliente"}"
            binding.btnArrivalFinish.text = if (isStore) "Coletar" else "Finalizar"
        }
        // The button is recomputed on a crossing in either direction, so walking away disables
        // pickup or delivery again.
        if (wasNear != isNearDestination) updateActionButtonState(order)
    }

    /** Distância em metros entre dois pontos geográficos (fórmula de Haversine). */
    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        // The radius is Earth's mean radius in meters. A 0.001° latitude difference gives about
        // 111 m, well outside the 35 m gate.
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun showProofPicker() {
        // Câmera ou galeria, seguido de uma etapa para incluir observação.
        MaterialAlertDialogBuilder(this)
            .setTitle("Comprovante de entrega")
            .setItems(arrayOf("Tirar uma foto agora", "Escolher da galeria")) { _, which ->
                if (which == 0) {
                    // Each camera attempt gets a new file, remembered for the takePhoto result.
                    val file = createProofFile()
                    proofPhotoFile = file
                    // The authority is the package name plus ".fileprovider". FileProvider throws
                    // if no provider with that authority covers the proofs cache directory.
                    val uri = FileProvider.getUriForFile(
                        this, "$packageName.fileprovider", file
                    )
                    takePhoto.launch(uri)
                } else {
                    // The gallery path gets its file later, in pickPhoto, by copying the picked
                    // content.
                    pickPhoto.launch("image/*")
                }
            }
            .show()
    }

    private fun createProofFile(): File {
        // mkdirs does nothing when the directory already exists.
        val directory = File(cacheDir, "proofs").apply { mkdirs() }
        // createTempFile inserts a unique generated part between prefix and suffix, so attempts
        // for the same order never overwrite each other.
        return File.createTempFile("entrega_${orderId}_", ".jpg", directory)
    }

    private fun askProofNote(photo: File) {
        // Observação opcional, pedida depois da foto.
        val input = TextInputEditText(this).apply {
            hint = "Observação opcional (ex.: recebido por Maria)"
            minLines = 2
            // Padding is in dp, converted with the screen density.
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Confirmar comprovante")
            .setMessage("A foto será enviada com a localização desta entrega.")
            .setView(input)
            .setPositiveButton("Enviar") { _, _ -> uploadProof(photo, input.text?.toString()) }
            .setNegativeButton("Refazer", null)
            .show()
    }

    /**
     * The proof button is disabled for the duration of the upload, which keeps it from being sent
     * twice.
     */
    private fun uploadProof(photo: File, note: String?) {
        binding.btnProof.isEnabled = false
        binding.btnProof.text = "Enviando…"
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiService.uploadProof(
                        sessionManager.apiToken,
                        orderId,
                        photo,
                        note,
                        currentLocation?.latitude,
                        currentLocation?.longitude
                    )
                }
            }.onSuccess {
                // The local order is marked first so the delivery check passes right away. The
                // reload then brings the server's state.
                currentOrder?.proofUploaded = true
                binding.btnProof.isEnabled = true
                binding.btnProof.text = "Foto enviada"
                binding.tvProofStatus.isVisible = true
                binding.tvProofStatus.text = getString(R.string.proof_sent)
                binding.tvProofStatus.setTextColor(getColor(R.color.success))
                // Proof text can change the card's height, so the viewport waits for the next
                // layout.
                binding.routeBottomCard.doOnLayout { updateNavigationViewport() }
                binding.root.snack(getString(R.string.proof_sent))
                viewModel.loadOrder(orderId)
            }.onFailure { error ->
                binding.btnProof.isEnabled = true
                // On failure the button is re-enabled with a retry label, and the server's error
                // message is shown when there is one.
                binding.btnProof.text = "Tentar foto novamente"
                binding.root.snack(
                    error.message ?: "Não foi possível enviar o comprovante."
                )
            }
        }
    }

    private fun requestAiAdvice() {
        // Without a loaded order nothing is requested. The button is disabled until the request
        // settles.
        val order = currentOrder ?: return
        binding.btnAiRoute.isEnabled = false
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiService.getAiRouteAdvice(
                        sessionManager.apiToken, order.id, currentLocation?.latitude, currentLocation?.longitude
                    )
                }
            }.onSuccess { advice ->
                // Usa a resposta do servidor; se ela vier vazia ou com um aviso
                // ("desativada", "indisponível"...), mostra um conselho local.
                val unusable = advice.isBlank() || listOf(
                    "não foi possível", "nao foi possivel", "desativada",
                    "indisponível", "indisponivel"
                ).any { advice.lowercase().contains(it) }
                binding.tvAiAdvice.text = if (unusable) buildLocalRouteAdvice(order) else advice
                binding.tvAiAdvice.isVisible = true
                // If the card already has a settled layout, the viewport updates now. Otherwise a
                // one-shot listener waits for the layout that the new advice text causes, then
                // removes itself.
                binding.routeBottomCard.let { view ->
                    if (view.isLaidOut && !view.isLayoutRequested) {
                        updateNavigationViewport()
                    } else {
                        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                            ) {
                                view.removeOnLayoutChangeListener(this)
                                updateNavigationViewport()
                            }
                        })
                    }
                }
            }.onFailure {
                // A failed request shows the locally built advice, with the same viewport
                // handling.
                binding.tvAiAdvice.text = buildLocalRouteAdvice(order)
                binding.tvAiAdvice.isVisible = true
                binding.routeBottomCard.let { view ->
                    if (view.isLaidOut && !view.isLayoutRequested) {
                        updateNavigationViewport()
                    } else {
                        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                            ) {
                                view.removeOnLayoutChangeListener(this)
                                updateNavigationViewport()
                            }
                        })
                    }
                }
            }
            // Runs after either branch, so the button is re-enabled in both cases.
            binding.btnAiRoute.isEnabled = true
        }
    }

    /**
     * Builds fallback advice from the stage and the payment method. A cash order heading to the
     * customer gets "…até o cliente…" followed by the change reminder.
     */
    private fun buildLocalRouteAdvice(order: Order): String {
        val stopLabel = if (order.deliveryStatus in listOf("pending", "assigned", "arrived_at_store")) "a loja" else "o cliente"
        val payment = if (order.paymentMethod.equals("cash", ignoreCase = true)) {
            " Confira o valor e o troco antes de finalizar."
        } else {
            " Confirme o pagamento no aplicativo antes de finalizar."
        }
        return "Siga a rota destacada até $stopLabel, reduza a velocidade antes das conversões e confira o número do endereço.$payment"
    }

    private fun playVoice(text: String) {
        // Blank text is ignored and nothing is requested.
        if (text.isBlank()) return
        binding.btnSpeak.isEnabled = false
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The same cache file is overwritten on each request.
                    File(cacheDir, "route_voice.mp3").apply {
                        writeBytes(apiService.getAiVoice(sessionManager.apiToken, text))
                    }
                }
            }.mapCatching { file ->
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    setOnCompletionListener {
                        it.release()
                        mediaPlayer = null
                        binding.btnSpeak.isEnabled = true
                    }
                    // prepare is synchronous, which is acceptable for a local file.
                    prepare()
                    start()
                }
            }.onFailure {
                binding.btnSpeak.isEnabled = true
                // Sem áudio do servidor, ou com um que o player não toca, tenta a voz local do aparelho.
                if (!speakLocally(text)) {
                    binding.root.snack("Não foi possível reproduzir a orientação.")
                }
            }
        }
    }

    private fun speakLocally(text: String): Boolean {
        if (!textToSpeechReady) return false
        // QUEUE_FLUSH cuts off anything the engine is still speaking.
        val result = textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "melrevio-route")
        return result == TextToSpeech.SUCCESS
    }

    private fun callCustomer(order: Order) {
        // Keeps digits and '+', so "(12) 3456-7890" becomes "1234567890". ACTION_DIAL opens the
        // dialer with the number filled in and does not place the call.
        val phone = order.displayPhone.filter { it.isDigit() || it == '+' }
        if (phone.isBlank()) return
        runCatching {
            startActivity(Intent(Intent.ACTION_DIAL, "tel:$phone".toUri()))
        }.onFailure { binding.root.snack("Não foi possível abrir o telefone.") }
    }

    private fun openWhatsApp(order: Order) {
        val raw = order.displayPhone.filter(Char::isDigit)
        val message = Uri.encode(
            "Olá, ${order.displayCustomerName}. Sou o entregador do pedido #${order.id} da Loja Exemplo."
        )
        // A number already starting with "55" is kept as is, and one with 10 or more digits gets
        // "55" prepended. For example, "1234567890" becomes "551234567890".
        val number = when {
            raw.startsWith("55") -> raw
            raw.length >= 10 -> "55$raw"
            else -> ""
        }
        // At least 12 characters are needed: a 9-digit number becomes "" and "5512" stays short,
        // so both are rejected.
        if (number.length < 12) {
            binding.root.snack("Este número não permite contato direto pelo WhatsApp.")
            return
        }
        // The message is URI-encoded and passed as the text query of WhatsApp's chat link. A
        // missing handler ends in the snackbar.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, "https://wa.me/$number?text=$message".toUri())
            )
        }.onFailure { binding.root.snack("WhatsApp não encontrado.") }
    }

    private fun openExternalMap(order: Order) {
        val lat = order.displayLat
        val lng = order.displayLng
        // With coordinates, the navigation URI starts driving directions in the Maps app. Without
        // them, it searches by address.
        val navigationUri = if (lat != null && lng != null) {
            "google.navigation:q=$lat,$lng&mode=d".toUri()
        } else {
            "geo:0,0?q=${Uri.encode(order.displayAddress)}".toUri()
        }
        val maps = Intent(Intent.ACTION_VIEW, navigationUri)
            .setPackage("com.google.android.apps.maps")
        // The generic intent uses 0,0 for missing coordinates, with the address as the query, so
        // any map app can search for it.
        val generic = Intent(
            Intent.ACTION_VIEW,
            "geo:${lat ?: 0.0},${lng ?: 0.0}?q=${Uri.encode(order.displayAddress)}".toUri()
        )
        // resolveActivity returns null when no installed app handles the intent, so each fallback
        // is tried in turn.
        when {
            maps.resolveActivity(packageManager) != null -> startActivity(maps)
            generic.resolveActivity(packageManager) != null -> startActivity(generic)
            else -> binding.root.snack(getString(R.string.no_map_app))
        }
    }

    private fun showDetails(order: Order) {
        // Each item becomes a line such as "2× Pizza — sem cebola". An empty list shows a fixed
        // placeholder.
        val items = order.items.takeIf { it.isNotEmpty() }?.joinToString("\n") { item ->
            val note = item.note?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
            "${item.quantity}× ${item.name}$note"
        } ?: "Itens não informados"
        val details = StringBuilder()
        details.append("Cliente: ${order.displayCustomerName}\n")
        details.append("Destino: ${order.displayAddress}\n")
        details.append("Pagamento: ${order.paymentLabel}\n")
        details.append("Valor do pedido: ${order.totalFormatted}\n")
        // Pedidos do iFood mostram o localizador
        if (order.isIfood) {
            // The localizer line is added only for orders flagged isIfood that have a non-blank
            // value.
            order.customer?.ifoodLocalizer?.takeIf { it.isNotBlank() }?.let {
                details.append("Localizador iFood: $it\n")
            }
        }
        order.deliveryNotes?.takeIf { it.isNotBlank() }?.let { details.append("Observação: $it\n") }
        details.append("\nItens\n$items")
        MaterialAlertDialogBuilder(this)
            .setTitle("Detalhes do pedido #${order.id}")
            .setMessage(details.toString())
            .setPositiveButton("Fechar", null)
            .show()
    }

    /**
     * Either permission counts, so coarse-only location still starts updates.
     */
    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * The result is truncated: 20 dp at density 2.625 gives 52.5, which becomes 52 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun updateNavigationViewport() {
        // Before the card is measured its height is 0, so 250 dp stands in. At density 2.0, a 400
        // px card gives 448 px of bottom padding.
        val routeCardHeight = binding.routeBottomCard.height.takeIf { it > 0 } ?: dp(250)
        val routeAwareBottom = routeCardHeight + dp(24)
        mapController.setNavigationViewport(bottomPadding = routeAwareBottom, topRatio = 0.72f)
    }

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        // Reloads on every resume to pick up server-side changes made while the screen was hidden.
        if (orderId > 0) viewModel.loadOrder(orderId)
        // This only restarts updates when permission is already held; it never prompts.
        if (hasLocationPermission()) startLocationUpdates()
        startAvailablePolling()
    }

    override fun onPause() {
        // The poll and location updates stop while the screen is hidden. Resetting the flag lets
        // onResume register the callback again.
        availableJob?.cancel()
        fusedLocation.removeLocationUpdates(locationCallback)
        locationUpdatesStarted = false
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        binding.mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Sem pedido válido, onCreate termina antes de criar o cliente de localização.
        if (::fusedLocation.isInitialized) {
            fusedLocation.removeLocationUpdates(locationCallback)
        }
        locationUpdatesStarted = false
        // Releasing the player and shutting down the TTS engine frees their native resources
        // before the map view is destroyed.
        mediaPlayer?.release()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        binding.mapView.onDestroy()
        super.onDestroy()
    }
}
