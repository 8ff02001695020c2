/*
 * Serializable user record; missing keys decode as empty text, except role, which falls back to
 * employee.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val role: String = "employee",
    val device_id: String = ""
)
