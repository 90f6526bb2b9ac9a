/*
 * Inflates the order detail layout with no parent and binds its map view, the map's buttons, an
 * arrival banner, loading and error views, and a bottom card of order facts and actions. Every
 * view is looked up by id once, when inflate builds the binding, so later reads cost nothing.
 * Because each property has a non-null type, a missing id fails at construction rather than at
 * first use. The root must be a FrameLayout or the cast in inflate throws.
 */
package com.melrevio.entregador.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.melrevio.entregador.R
import org.maplibre.android.maps.MapView

/** Written by hand in the shape of generated view binding, for activity_order_detail.xml. */
class ActivityOrderDetailBinding private constructor(val root: FrameLayout) {
    /**
     * A MapView is a plain view here; the binding does no map setup of its own.
     */
    val mapView: MapView = root.findViewById(R.id.mapView)
    val btnBack: Button = root.findViewById(R.id.btnBack)
    val btnMoreOrders: Button = root.findViewById(R.id.btnMoreOrders)
    val btnRecenter: Button = root.findViewById(R.id.btnRecenter)
    val arrivalBanner: LinearLayout = root.findViewById(R.id.arrivalBanner)
    val tvArrivalTitle: TextView = root.findViewById(R.id.tvArrivalTitle)
    val tvArrivalDistance: TextView = root.findViewById(R.id.tvArrivalDistance)
    val btnArrivalFinish: Button = root.findViewById(R.id.btnArrivalFinish)
    /**
     * progressBar and tvError are distinct from progressStatus further down, which has its own id.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvError: TextView = root.findViewById(R.id.tvError)
    val routeBottomCard: LinearLayout = root.findViewById(R.id.routeBottomCard)
    val tvOrderNumber: TextView = root.findViewById(R.id.tvOrderNumber)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val tvNavigationInstruction: TextView = root.findViewById(R.id.tvNavigationInstruction)
    val tvNavigationTarget: TextView = root.findViewById(R.id.tvNavigationTarget)
    val tvEta: TextView = root.findViewById(R.id.tvEta)
    val tvDistanceMetric: TextView = root.findViewById(R.id.tvDistanceMetric)
    val tvAddress: TextView = root.findViewById(R.id.tvAddress)
    val tvCustomerName: TextView = root.findViewById(R.id.tvCustomerName)
    val tvDistance: TextView = root.findViewById(R.id.tvDistance)
    val tvEarning: TextView = root.findViewById(R.id.tvEarning)
    val tvPayment: TextView = root.findViewById(R.id.tvPayment)
    val tvProofStatus: TextView = root.findViewById(R.id.tvProofStatus)
    val tvAiAdvice: TextView = root.findViewById(R.id.tvAiAdvice)
    val btnCall: Button = root.findViewById(R.id.btnCall)
    val btnWhatsApp: Button = root.findViewById(R.id.btnWhatsApp)
    val btnProof: Button = root.findViewById(R.id.btnProof)
    val btnDetails: Button = root.findViewById(R.id.btnDetails)
    val btnOpenMap: Button = root.findViewById(R.id.btnOpenMap)
    val btnAiRoute: Button = root.findViewById(R.id.btnAiRoute)
    val btnSpeak: Button = root.findViewById(R.id.btnSpeak)
    val progressStatus: ProgressBar = root.findViewById(R.id.progressStatus)
    val btnUpdateStatus: Button = root.findViewById(R.id.btnUpdateStatus)

    companion object {
        // The constructor is private, so this is the only way to build the binding. With a null
        // parent the root comes back unattached, and setContentView attaches it.
        fun inflate(inflater: LayoutInflater): ActivityOrderDetailBinding =
            ActivityOrderDetailBinding(
                inflater.inflate(R.layout.activity_order_detail, null, false) as FrameLayout
            )
    }
}
