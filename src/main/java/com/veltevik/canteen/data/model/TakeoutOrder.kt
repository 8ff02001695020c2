/*
 * Serializable takeout order record; any key missing from decoded input falls back to empty text,
 * or false for picked_up.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TakeoutOrder(
    val id: String = "",
    val user_id: String = "",
    val date: String = "",
    val created_at: String = "",
    val picked_up: Boolean = false,
    val remark: String = ""
)
