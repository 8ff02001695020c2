package com.veltevik.canteen.data.repository

class MenuRepo {

    // ══════════════════════════════════════════════════
    //  DYNAMIC ITEMS
    // ══════════════════════════════════════════════════

    suspend fun removeDynamic(id: String): Boolean {
        // Cloud delete runs only online; otherwise removal stays local.
        if (isOnline) cloud { api.deleteDynamic("eq.$id") }
        SharedStore.dynamics.removeAll { it.id == id }
        SharedStore.saveDynamics()
        // Returns true in every case.
        return true
    }

}
