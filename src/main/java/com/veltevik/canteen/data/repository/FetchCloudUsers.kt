package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.User

// 获取云端用户
internal suspend fun MenuRepo.fetchCloudUsers(): List<User> =
    cloud { api.getUsers() } ?: emptyList()
