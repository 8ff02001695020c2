/*
 * Serializable record linking a user_id to a dynamic_id, with every field defaulting when its key
 * is absent.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DynamicLike(
    val id: String = "",
    val user_id: String = "",
    val dynamic_id: String = ""
)
