package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.util.AppLog
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MenuRepo {

    // ── User like status ──────────────────────────────────────────────────────

    /**
     * Returns the set of dish IDs (those starting with "d-") that [userId] has liked.
     * If offline or on error, returns an empty set.
     */
    suspend fun getUserLikeStatus(userId: String): Set<String> {
        if (!isOnline()) return emptySet()
        return try {
            // A null cloud result is treated like being offline.
            val result = cloud { api.getAllInteractions() } ?: return emptySet()
            result.filter {
                it.user_id == userId &&
                        it.interaction_type == "like" &&
                        it.dish_id.startsWith("d-")
            }.map { it.dish_id }.toSet()
        } catch (e: Exception) {
            AppLog.e("MenuRepo", "getUserLikeStatus failed: ${e.message}", e)
            emptySet()
        }
    }

    // ── Image upload ──────────────────────────────────────────────────────────

    /** Maps a file extension to an image MIME type, defaulting to JPEG. */
    internal fun mimeType(ext: String): String = when (ext.lowercase(Locale.ROOT)) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "image/jpeg"
    }

    /** Normalises a missing or non-standard "image/jpg" MIME type to "image/jpeg". */
    internal fun fixMime(mime: String?): String? {
        val lower = mime?.lowercase(Locale.ROOT)
        // Null or "image/jpg" in any case becomes "image/jpeg"; any other value is returned with
        // its original casing.
        return if (lower != "image/jpg" && lower != null) mime else "image/jpeg"
    }

    suspend fun uploadImage(localPath: String): String? {
        if (localPath.isBlank()) return null
        return withContext(Dispatchers.IO) {
            val file = File(localPath)
            if (!file.exists()) return@withContext null
            val ext = file.extension
            // Names look like "<millis>.png"; a file without an extension gives a name ending in
            // "." and a JPEG MIME type.
            val fileName = "${System.currentTimeMillis()}.$ext"
            cloud { api.uploadImage(fileName, file.readBytes(), mimeType(ext)) }
        }
    }

    // ── Notification writes ───────────────────────────────────────────────────

    suspend fun insertNotification(n: CanteenNotification) {
        val notif = if (n.id.isBlank())
            // Only blank IDs are replaced, as "n-<millis>-<1000..9999>".
            n.copy(id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}")
        else n

        // Offline or failed cloud writes are only logged.
        if (isOnline()) {
            val ok = cloud { api.insertNotification(notif) }
            if (ok == null) {
                AppLog.e("MenuRepo", "insertNotification cloud failed: ${notif.title}")
            } else {
                AppLog.i("MenuRepo", "insertNotification cloud OK: ${notif.title} id=${notif.id}")
            }
        }

        // Always keep an in-memory copy and emit it locally
        SharedStore.notifs += notif
        emitNotif(notif)
    }

    // ── Notification reads ────────────────────────────────────────────────────

    /**
     * Returns only the notifications from the last 24 hours on the server that are
     * NOT already in [SharedStore.notifs]. Does NOT replace the full list — new
     * items are appended so existing notifications are never lost.
     */
    suspend fun fetchNewNotifications(): List<CanteenNotification> {
        val result = cloudRetry { api.getNotifications() }
            ?: return emptyList()

        // Filter to last 24 hours
        val cutoff = Instant.now().minusSeconds(86_400).toString()
        // Comparison is on strings, so it relies on created_at using the same ISO-8601 UTC form
        // that Instant.toString() produces; 86_400 seconds is 24 hours.
        val fresh = result.filter { it.created_at >= cutoff }

        // Keep only notifications whose IDs don't exist locally yet
        val newOnes = fresh.filter { server -> SharedStore.notifs.none { it.id == server.id } }

        if (newOnes.isNotEmpty()) {
            AppLog.i("MenuRepo", "fetchNewNotifications: ${newOnes.size} new, types=${newOnes.map { it.type }}")
            SharedStore.notifs.addAll(newOnes)
        }

        return newOnes
    }

    // ── Allowed users ─────────────────────────────────────────────────────────

    suspend fun getAllowedUsers(): List<User> {
        if (isOnline()) {
            // A null cloud result falls back to the cached users.
            fetchAndStoreCloudUsers()?.let { return it }
        }
        return SharedStore.users.toList()
    }
}
