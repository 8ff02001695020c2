/*
 * Serializable result pairing an integer code with an optional HolidayType, which is null when not
 * present.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HolidayResponse(
    val code: Int = 0,
    val type: HolidayType? = null
)
