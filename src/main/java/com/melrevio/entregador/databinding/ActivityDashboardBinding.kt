/*
 * Inflates the dashboard layout with no parent and looks up its online switch and orders container
 * once. The constructor is private, so inflate is the only way in, and the cast throws unless the
 * root is a LinearLayout.
 */
package com.melrevio.entregador.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.melrevio.entregador.R

/** Written by hand in the shape of generated view binding, for activity_dashboard.xml. */
class ActivityDashboardBinding private constructor(val root: LinearLayout) {
    val switchOnline: SwitchCompat = root.findViewById(R.id.switchOnline)
    val ordersList: LinearLayout = root.findViewById(R.id.ordersList)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityDashboardBinding =
            ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null, false) as LinearLayout)
    }
}
