package com.veltevik.canteen.data.model

import kotlinx.serialization.Serializable

/**
 * 菜品互动状态：当前仅支持点赞记录。
 * - 表对应：`user_interactions`
 */
@Serializable
data class UserInteraction(
    /** 行 ID */
    val id: String = "",
    /** 用户 ID */
    val user_id: String = "",
    /** 菜品 ID */
    val dish_id: String = "",
    /** 交互类型，默认 like */
    val interaction_type: String = "like"
)
