/*
 * Holds reusable Compose UI pieces (icons, image-loading placeholders, dialog and button labels)
 * as values in one object, so each lambda is created once and the same instance is handed to every
 * caller. The screens that use them pass these values into slots of Material3 and Coil components.
 * The Coil placeholders receive the painter state through a scoped receiver, and the RowScope
 * labels match the content-slot type of Material3 buttons. The values keep no state between calls,
 * and no call order is required.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Opaque ARGB color, private to this file; only cancelButtonLabel uses it, so the cancel text
 * differs from the white publish text.
 */
private val Orange = Color(0xFFFF9800)

/**
 * Each member is an immutable lambda, so a caller that reads one gets the same instance every time
 * and needs no remember.
 */
object ComposableSingletonsDynamicScreenKt {
    // Drawn at 56dp, which is larger than a default icon, so the glyph fills the button it is
    // placed in.
    internal val publishFabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "\u53d1\u5e03",
            modifier = Modifier.size(56.dp),
        )
    }

    internal val pickImagesIcon: @Composable () -> Unit = @Composable {
        Text("📱", fontSize = 22.sp)
    }

    // The 0.5f alpha gives a half-transparent red at 14dp, a smaller and quieter mark than the
    // other icons here.
    internal val deletePostIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "\u5220\u9664",
            modifier = Modifier.size(14.dp),
            tint = Color.Red.copy(alpha = 0.5f),
        )
    }

    // Fits Coil's loading slot for a full-width image. It reserves a 120dp-tall strip so the
    // layout has height before the image size is known.
    internal val wideImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = @Composable { state ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 20dp spinner with a 2dp stroke, centered in the 120dp strip.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.LightGray,
                strokeWidth = 2.dp,
            )
        }
    }

    // Error slot for the wide image. Its 80dp strip is shorter than the 120dp loading strip, so
    // the row shrinks by 40dp when a load fails.
    internal val wideImageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = @Composable { state ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25",
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
    }

    // Both thumbnail placeholders use a 64dp square, so a cell keeps the same size whether it is
    // loading or has failed.
    internal val thumbnailLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = @Composable { state ->
        Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.LightGray,
                strokeWidth = 2.dp,
            )
        }
    }

    // A single-character text in the same 64dp box stands in for a thumbnail that failed to load.
    internal val thumbnailError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = @Composable { state ->
        Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "图", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
        }
    }

    // White tint at 22dp so the close glyph shows against image content.
    internal val removeImageIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "\u5173\u95ed",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // RowScope receiver matches a Material3 Button's content slot, so this can be passed directly
    // as the button body.
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("关闭", fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
    }

    internal val publishDialogTitle: @Composable () -> Unit = @Composable {
        Text("发布动态", fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }

    internal val contentFieldLabel: @Composable () -> Unit = @Composable {
        Text("内容", fontSize = 18.sp)
    }

    // 18dp, smaller than removeImageIcon, suited to the trailing-icon slot of a text field.
    internal val clearLinkIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Close, contentDescription = "删", modifier = Modifier.size(18.dp))
    }

    internal val articleLinkFieldLabel: @Composable () -> Unit = @Composable {
        Text("公众号文章链接（可选）", fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
    }

    // Uses the default text color, unlike the publish and cancel labels, which set white and
    // orange.
    internal val fetchArticleButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("抓取", fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
    }

    internal val publishButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("发布", color = Color.White, fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
    }

    // Orange text here pairs with the white publish label.
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消", color = Orange, fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
    }
}
