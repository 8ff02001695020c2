package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.Menu

// 排序 (按日期升序)
internal fun MenuRepo.sortMenusByDate(list: List<Menu>): List<Menu> =
    list.sortedBy { it.date }
