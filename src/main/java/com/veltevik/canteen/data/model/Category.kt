package com.veltevik.canteen.data.model

/** A dish category with its display order and colour slot. */
data class Category(
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int = 0,
    val colorIndex: Int = 0
)
