/*
 * Models one canteen notification as a serializable record with every field defaulted.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as empty strings, except type, which becomes menu.
 */
@Serializable
data class CanteenNotification(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val type: String = "menu",
    val created_at: String = "",
    val sender_admin_id: String = "",
)
