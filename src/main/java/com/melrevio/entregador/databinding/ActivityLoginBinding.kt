/*
 * Inflates the login layout with no parent and keeps its phone and PIN fields, login button and
 * progress bar. Each view is looked up once, when the binding is built. The cast in inflate throws
 * unless the layout's root is a LinearLayout.
 */
package com.melrevio.entregador.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melrevio.entregador.R

/** Written by hand in the shape of generated view binding, for activity_login.xml. */
class ActivityLoginBinding private constructor(val root: LinearLayout) {
    val etPhone: EditText = root.findViewById(R.id.etPhone)
    val etPin: EditText = root.findViewById(R.id.etPin)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false) as LinearLayout)
    }
}
