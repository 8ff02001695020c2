package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.UserInteraction
import com.veltevik.canteen.util.AppLog

class MenuRepo {

    // Toggles the user's "like" on a dynamic and returns the recounted likes, or null on failure
    suspend fun toggleDynamicLike(dynamicId: String, userId: String): Int? {
        // When offline, nothing is read or written and the caller gets null.
        if (!isOnline) {
            return null
        }

        try {
            // Get current interactions
            val interactions = cloud { api.getInteractions("eq.$dynamicId") } ?: return null

            // Whether this user already has a like row decides the direction, so a second call
            // undoes the first.
            val existing = interactions.find { it.user_id == userId && it.interaction_type == "like" }

            if (existing != null) {
                // Unlike
                cloud { api.deleteInteraction("eq.$dynamicId", "eq.$userId") }
            } else {
                // Like
                val newInteraction = UserInteraction(
                    id = "dl-${System.currentTimeMillis()}-${(1000..9999).random()}",
                    user_id = userId,
                    dynamic_id = dynamicId,
                    interaction_type = "like"
                )
                val ok = cloud { api.insertInteraction(newInteraction) }
                // A failed insert returns before the local cache is touched.
                if (ok == null) {
                    AppLog.e("MenuRepo", "toggleDynamicLike insertInteraction failed")
                    return null
                }
            }

            // Get actual count from interactions table
            val allInteractions = cloud { api.getInteractions("eq.$dynamicId") } ?: return null
            // Counts every "like" row for this dynamic from any user, re-read after the write, so
            // other users' likes are included.
            val actualCount = allInteractions.count { it.interaction_type == "like" }

            // Try to sync the likes count to the dynamic; failures are ignored
            try {
                // The inner catch stops a failed count sync from discarding actualCount, so the
                // cache and return value still get it.
                cloud { api.updateDynamicLikesCount("eq.$dynamicId", mapOf("likes_count" to actualCount)) }
            } catch (e: Exception) {
            }

            // Update local cache
            val idx = SharedStore.dynamics.indexOfFirst { it.id == dynamicId }
            if (idx >= 0) {
                SharedStore.dynamics[idx] = SharedStore.dynamics[idx].copy(likes_count = actualCount)
            }
            SharedStore.saveDynamics()

            AppLog.i("MenuRepo", "toggleDynamicLike dynamicId=$dynamicId actualCount=$actualCount")
            return actualCount
        } catch (e: Exception) {
            AppLog.e("MenuRepo", "toggleDynamicLike failed: ${e.message}", e)
            return null
        }
    }

}
