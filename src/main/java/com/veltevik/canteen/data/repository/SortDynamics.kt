package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.Dynamic

// 排序：置顶 -> 时间降序
internal fun MenuRepo.sortDynamics(list: List<Dynamic>): List<Dynamic> =
    list.sortedWith(compareByDescending<Dynamic> { it.pinned }
        .thenByDescending { it.created_at })
