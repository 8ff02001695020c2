package com.veltevik.canteen.ui.screens

import android.widget.Toast
import com.veltevik.canteen.AppContext

/** Short toasts from places that hold no context. */
object ToastHelper {
    fun showToast(msg: String) {
        AppContext.instance?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
