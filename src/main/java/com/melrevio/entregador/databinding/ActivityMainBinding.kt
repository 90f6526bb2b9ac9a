package com.melrevio.entregador.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.melrevio.entregador.R

/** Written by hand in the shape of generated view binding, for activity_main.xml. */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
