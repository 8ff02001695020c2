/*
 * A serializable record of one meal entry with its like and dislike counts; every field has a
 * default, so decoding accepts missing keys, and a missing meal_type becomes breakfast.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because the EncodeDefault annotation on category is experimental API in
 * kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Menu(
    val id: String = "",
    val date: String = "",
    val meal_type: String = "breakfast",
    val dish_name: String = "",
    // Never written out while it still holds the empty default
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val category: String = "",
    val image_url: String = "",
    val likes_count: Int = 0,
    val dislikes_count: Int = 0,
    val updated_by_admin_id: String = ""
)
