/*
 * Serializable wrapper around a single integer type, which is 0 when its key is absent.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HolidayType(
    val type: Int = 0
)
