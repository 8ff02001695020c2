/*
 * Reads an image from a content URI or a file path, picks a MIME type, and returns null for
 * missing sources or anything over 122,880 bytes. Accepted images are uploaded to the
 * "canteen-images" bucket under a generated name. Either the returned URL or, if the upload gives
 * none, an inline base64 data URI comes back. Any exception is logged and yields null.
 */
package com.veltevik.canteen.data.repository

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.veltevik.canteen.AppContext
import com.veltevik.canteen.data.remote.SupabaseProvider
import java.io.File

internal suspend fun MenuRepo.uploadImageBody(localPath: String): String? {
    return try {
        val (bytes, mime) = if (localPath.startsWith("content://")) {
            val uri = Uri.parse(localPath)
            // Content URIs need an application context; without one the call returns null instead
            // of throwing.
            val ctx = AppContext.instance ?: return null
            val stream = ctx.contentResolver.openInputStream(uri) ?: return null
            val bytes = stream.use { it.readBytes() }
            // Falls back to JPEG when the resolver reports no type.
            val mime = fixMime(ctx.contentResolver.getType(uri)) ?: "image/jpeg"
            bytes to mime
        } else {
            val file = File(localPath)
            if (!file.exists()) return null
            val bytes = file.readBytes()
            bytes to mimeType(file.extension)
        }

        // Images larger than 120 KB are rejected
        if (bytes.size > 122_880) return null

        // The subtype becomes the extension, e.g. "image/png" gives "png".
        val ext = mime.substringAfter("/")
        // A name looks like "img-1700000000000-4821.png"; the random part is inclusive on both
        // ends.
        val fileName = "img-${System.currentTimeMillis()}-${(1000..9999).random()}.$ext"
        
        val url = SupabaseProvider.uploadFile("canteen-images", fileName, bytes, mime)
        if (url == null) {
            // Storage upload failed: fall back to an inline data URI
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return "data:$mime;base64,$b64"
        }
        url
    } catch (e: Exception) { Log.e("Upload", "uploadImage failed", e); null }
}
