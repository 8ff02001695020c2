/*
 * Suspends to load all menu data, then calls checkForUpdatesOncePerDay with both view models and
 * the context.
 */
package com.veltevik.canteen.ui.screens

import android.content.Context

import com.veltevik.canteen.ui.viewmodels.DynamicVM
import com.veltevik.canteen.ui.viewmodels.MenuVM

private suspend fun loadMenuAndCheckUpdates(menuVM: MenuVM, dynVM: DynamicVM, context: Context) {
    menuVM.loadAll()
    // Runs only after loadAll returns, since the two suspend calls are sequential.
    checkForUpdatesOncePerDay(menuVM, dynVM, context)
}
