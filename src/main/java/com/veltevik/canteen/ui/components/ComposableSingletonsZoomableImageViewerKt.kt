/*
 * Supplies two composable slot lambdas for an async image, each filling its space and centering a
 * white element: a spinner while loading and a fixed message on failure. Being object fields, each
 * lambda is created once and the same instance is passed every time.
 */
package com.veltevik.canteen.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * 存放带 SubcomposeAsyncImageScope 接收器的 lambda，
 * 分别用作 SubcomposeAsyncImage 的加载中与加载失败时的内容。
 */
internal object ComposableSingletonsZoomableImageViewerKt {
    /**
     * The Loading state argument is ignored, so the spinner looks the same whatever the load
     * progress.
     */
    val loadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(32.dp), color = Color.White)
        }
    }

    /**
     * The Error state is not read, so every failure cause shows the same text.
     */
    val errorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "图片加载失败",
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}
