/*
 * Holds one posted item as a kotlinx-serializable record with text, image links, a category, a pin
 * flag and optional article fields. Every property has a default, so decoding still works when
 * keys are absent.
 */
package com.veltevik.canteen.data.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is part of the experimental serialization API.
 * Mode.NEVER drops those four fields even when the format is configured to encode defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Dynamic(
    /** 主键 */
    val id: String = "",
    /** 文本内容 */
    val text_content: String = "",
    /** 图片链接列表 */
    val images: List<String> = emptyList(),
    /** 分类 */
    val category: String = "general",
    /** 创建时间字符串 */
    val created_at: String = "",
    /** 发布管理员ID */
    val admin_id: String = "",
    /** 是否置顶 */
    val pinned: Boolean = false,
    /** 点赞数，为默认值时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val likes_count: Int = 0,
    /** 文章链接，为默认值时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val article_url: String = "",
    /** 文章标题，为默认值时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val article_title: String = "",
    /** 文章封面图，为默认值时不输出 */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val article_cover: String = ""
)
