package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

/**
 * A row of table app_version; absent keys decode to defaults.
 */
@Serializable
data class AppVersion(
    val version_name: String = "",
    val version_code: Int = 0,
    val apk_url: String = ""
)
