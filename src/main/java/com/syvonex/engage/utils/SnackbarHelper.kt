/*
 * Shows a long Snackbar with the given text on a view, and does nothing when the view is null.
 */
package com.syvonex.engage.utils

import android.view.View

import com.google.android.material.snackbar.Snackbar

object SnackbarHelper {

    @JvmStatic
    fun showSnackbar(view: View?, text: String) {
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
        }
    }
}
