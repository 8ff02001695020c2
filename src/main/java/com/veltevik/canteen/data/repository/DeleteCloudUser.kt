package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.User

// 删除云端用户
internal suspend fun MenuRepo.deleteCloudUser(u: User) =
    cloud { api.deleteUser("eq.${u.id}") }
