/*
 * Shows a message in a long Snackbar attached to this view.
 */
package com.melrevio.entregador.util

import android.view.View
import com.google.android.material.snackbar.Snackbar

fun View.snack(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}
