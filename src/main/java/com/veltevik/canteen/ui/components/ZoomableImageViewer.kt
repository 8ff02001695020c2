/*
 * Shows a list of image URLs in a full-screen black dialog with a horizontal pager, where each
 * page holds an image that can be zoomed and panned. Each page keeps its own scale and offset
 * state. Pinch, one-finger drag and the animated double-tap zoom all send new values through
 * applyZoom, which clamps the scale and also clamps the pan using limitFor, the container size and
 * the decoded image size. applyZoom calls onZoomedChange only when the scale crosses 1.02, which
 * sets the viewer's shared zoomed flag and turns pager swiping off. Changing page clears that
 * flag, and a single tap dismisses the viewer.
 */
package com.veltevik.canteen.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import com.veltevik.canteen.util.AppLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Rejects NaN and both infinities, so applyZoom never stores such a value as the scale or offset.
 */
internal fun sane(f: Float): Boolean = f.isFinite()

/**
 * 全屏图片预览支持双指/双击缩放；缩放后单指拖移。
 * 父级 [HorizontalPager] 使用 [HorizontalPager.userScrollEnabled]：缩放 >1 时禁用避免冲突。
 */
@Composable
fun ZoomableImageViewer(
    images: List<String>,
    initialIndex: Int = 0,
    onDismiss: () -> Unit
) {
    // Without this return, coerceIn(0, -1) on the next line would throw, because lastIndex is -1
    // for an empty list.
    if (images.isEmpty()) return
    // For example, an initialIndex of 7 with 3 images opens page 2, and -1 opens page 0.
    val safeInitial = initialIndex.coerceIn(0, images.lastIndex)
    val pagerState = rememberPagerState(
        initialPage = safeInitial,
        pageCount = { images.size }
    )
    // All pages share this flag: the page whose scale crosses the threshold writes it, and the
    // pager reads it.
    val zoomed = remember { mutableStateOf(false) }

    val ctx = LocalContext.current
    // Keyed on images, so the requests are rebuilt only when the list changes. Size.ORIGINAL makes
    // Coil decode at full resolution, so a high zoom does not enlarge a downsampled bitmap.
    val imageRequests = remember(images) {
        images.map { url ->
            ImageRequest.Builder(ctx)
                .data(url)
                .size(coil3.size.Size.ORIGINAL)
                .build()
        }
    }

    // Keyed on Unit, so this runs once while the viewer stays in composition.
    LaunchedEffect(Unit) {
        AppLog.i("ImageViewer", "open: count=${images.size} index=${pagerState.currentPage}")
    }
    // Clears the flag when the visible page changes, so a zoom left on a page that scrolled away
    // cannot keep swiping disabled. It does not reset that page's own scale.
    LaunchedEffect(pagerState.currentPage) { zoomed.value = false }

    // Turning off usePlatformDefaultWidth lets the dialog fill the screen width instead of using
    // the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // Swiping stays disabled while any page reports it is zoomed, so a one-finger drag
            // pans the image instead of turning the page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed.value
            ) { page ->
                val model = imageRequests.getOrNull(page) ?: images[page]
                // A single tap on any page dismisses the whole viewer.
                ZoomableImage(
                    model = model,
                    onTap = onDismiss,
                    onZoomedChange = { zoomed.value = it }
                )
            }
            // The counter is 1-based and appears only when there is more than one image; page
            // index 0 of 3 shows "1 / 3".
            if (images.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1} / ${images.size}",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 32.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
private fun ZoomableImage(
    model: Any?,
    onTap: () -> Unit,
    onZoomedChange: (Boolean) -> Unit
) {
    // Largest scale that applyZoom allows.
    val maxScale = 8f
    // Scale that a double tap zooms to when the image is not already zoomed.
    val doubleTapScale = 2.5f
    // A scale of 1 means the image is fitted to the container; applyZoom never stores a value
    // below 1.
    val scale = remember { mutableFloatStateOf(1f) }
    // Translation in pixels, applied after scaling and kept within limits by applyZoom.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Filled in by onSizeChanged; stays Zero until the first layout, which makes limitFor allow no
    // panning.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Size of the decoded bitmap; stays Zero until a load succeeds.
    val imageSize = remember { mutableStateOf(Size.Zero) }
    val scope = rememberCoroutineScope()
    // Holds the running double-tap animation so that a pinch or drag can cancel it before writing
    // its own values.
    val animJob = remember { mutableStateOf<Job?>(null) }
    // Scale at the last log line; used by applyZoom to throttle logging.
    val lastLoggedScale = remember { mutableFloatStateOf(1f) }

    // Binds this image's remembered state into the shared applyZoom.
    fun applyZoomAndPan(newScale: Float, newOffset: Offset) = applyZoom(
        maxScale, onZoomedChange, scale, offset, containerSize, imageSize, lastLoggedScale, newScale, newOffset
    )

    val transformGesture = remember(onZoomedChange) {
        PointerInputEventHandler {
            awaitEachGesture {
                // requireUnconsumed is false, so a gesture is still tracked when another handler
                // has already consumed the first down.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    val pressedCount = event.changes.count { it.pressed }
                    // Two or more fingers count as a pinch. Any running double-tap animation is
                    // cancelled first so it cannot overwrite the pinch's values.
                    if (pressedCount >= 2) {
                        animJob.value?.cancel()
                        animJob.value = null
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        val oldScale = scale.floatValue
                        // For example, an old scale of 2 and fingers spreading by 10% give a zoom
                        // of 1.1, so the new scale is 2.2.
                        val newScale = oldScale * zoom
                        // 未放大时的捏合缩小留给父级翻页
                        if (newScale > 1f || oldScale > 1f) {
                            // Consuming the changes after applying them stops the parent pager
                            // from also treating the movement as a swipe.
                            applyZoomAndPan(newScale, offset.value + pan)
                            event.changes.forEach { it.consume() }
                        }
                    } else if (pressedCount == 1 && scale.floatValue > 1.02f) {
                        // One finger pans only above 1.02, the same threshold that applyZoom uses
                        // to report zoomed, so panning is active exactly when paging is disabled.
                        animJob.value?.cancel()
                        animJob.value = null
                        // The scale is kept as it is; only the offset moves, and applyZoom clamps
                        // it.
                        applyZoomAndPan(scale.floatValue, offset.value + event.calculatePan())
                        event.changes.forEach { it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }
    }

    val doubleTapGesture = remember(scope, onZoomedChange, onTap) {
        PointerInputEventHandler {
            // A double tap goes back to 1 if the scale is above 1.05; otherwise it zooms to
            // doubleTapScale.
            detectTapGestures(
                onTap = { onTap() },
                onDoubleTap = { tap ->
                    animJob.value?.cancel()
                    val startScale = scale.floatValue
                    val startOffset = offset.value
                    val target = if (startScale > 1.05f) 1f else doubleTapScale
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // 放大时保持点击位置不动
                    val endOffset = if (target <= 1f) {
                        // Going back to 1 recenters the image. When zooming in, graphicsLayer
                        // scales about the center. A tap 100 px right of center with a target of
                        // 2.5 gives an offset of -150, and the tapped point lands at 100 × 2.5 −
                        // 150 = 100, so it does not move. applyZoom may still clamp this offset.
                        Offset.Zero
                    } else {
                        (tap - center) * (1f - target)
                    }
                    animJob.value = scope.launch {
                        // t runs from 0 to 1 over 220 ms. Each frame interpolates scale and offset
                        // linearly through applyZoom, so clamping applies on every frame; from 1
                        // to 2.5, t = 0.5 gives 1.75.
                        animate(
                            initialValue = 0f,
                            targetValue = 1f,
                            animationSpec = tween(durationMillis = 220)
                        ) { t, _ ->
                            applyZoomAndPan(
                                startScale + (target - startScale) * t,
                                startOffset + (endOffset - startOffset) * t
                            )
                        }
                        // This is reached only when the animation finishes. A cancellation throws
                        // out of animate first, and the pinch or drag that cancelled it has
                        // already cleared the reference itself.
                        animJob.value = null
                    }
                }
            )
        }
    }

    // onSizeChanged supplies containerSize to limitFor. Both gesture handlers receive the same
    // pointer stream; the transform handler consumes changes only when it zooms or pans.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { containerSize.value = it }
            .pointerInput(Unit, transformGesture)
            .pointerInput(Unit, doubleTapGesture)
    ) {
        SubcomposeAsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The state is read inside graphicsLayer, so zoom and pan changes update only
                    // the layer and do not relayout the image. The default center transform origin
                    // is what the symmetric limits in limitFor assume.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            contentScale = ContentScale.Fit,
            onSuccess = { state ->
                val img = state.result.image
                if (img.width > 0 && img.height > 0) {
                    // A size of 0 is ignored, and if no load succeeds limitFor uses the container
                    // size instead.
                    imageSize.value = Size(img.width.toFloat(), img.height.toFloat())
                }
            },
            loading = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown while the full-resolution decode is in progress.
                    CircularProgressIndicator(
                        color = Color.White.copy(alpha = 0.85f),
                        strokeWidth = 2.dp
                    )
                }
            },
            error = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown when the load fails; imageSize stays Zero in that case.
                    Icon(
                        imageVector = Icons.Default.BrokenImage,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.7f),
                        modifier = Modifier.size(64.dp).padding(8.dp)
                    )
                }
            }
        )
    }
}

/**
 * Returns the largest allowed absolute offset on each axis, which is half of how far the scaled,
 * fitted image overflows the container.
 */
private fun limitFor(s: Float, containerSize: MutableState<IntSize>, imageSize: MutableState<Size>): Offset {
    val cw = containerSize.value.width.toFloat()
    val ch = containerSize.value.height.toFloat()
    // Before the first layout, no panning is allowed.
    if (cw <= 0f || ch <= 0f) return Offset.Zero
    val iw = imageSize.value.width
    val ih = imageSize.value.height
    val fitW: Float
    val fitH: Float
    if (iw > 0f && ih > 0f) {
        // Matches ContentScale.Fit. For example, a 1000×2000 container and a 2000×1000 image give
        // a fitScale of 0.5, so the fitted size is 1000×500.
        val fitScale = minOf(cw / iw, ch / ih)
        fitW = iw * fitScale
        fitH = ih * fitScale
    } else {
        // While the image size is unknown, the image is treated as filling the whole container.
        fitW = cw
        fitH = ch
    }
    // In that example, at a scale of 2, maxX is 500 and maxY is clamped to 0, so vertical panning
    // opens only above a scale of 4.
    val maxX = ((fitW * s - cw) / 2f).coerceAtLeast(0f)
    val maxY = ((fitH * s - ch) / 2f).coerceAtLeast(0f)
    return Offset(maxX, maxY)
}

/**
 * Applies a zoom step: the scale is clamped to 1..maxScale and the pan to the image's overflow of
 * the container. Shared by the viewer's own gestures and the pinch and double-tap handlers.
 */
internal fun applyZoom(
    maxScale: Float,
    onZoomedChange: (Boolean) -> Unit,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    containerSize: MutableState<IntSize>,
    imageSize: MutableState<Size>,
    lastLoggedScale: MutableFloatState,
    newScale: Float,
    newOffset: Offset
) {
    // Non-finite input is logged and dropped, and all state is left unchanged.
    if (!sane(newScale) || !sane(newOffset.x) || !sane(newOffset.y)) {
        AppLog.e("ImageViewer", "apply ignored non-finite scale=$newScale offset=$newOffset")
        return
    }
    // For example, 0.7 becomes 1 and 12 becomes 8 when maxScale is 8.
    val s = newScale.coerceIn(1f, maxScale)
    // This is read before the scale is overwritten, so that a crossing of the 1.02 threshold can
    // be detected.
    val wasZoomed = scale.floatValue > 1.02f
    scale.floatValue = s
    // At or near 1 the offset is reset, so an image that is not zoomed is always centered.
    if (s <= 1.001f) {
        offset.value = Offset.Zero
    } else {
        // Limits are computed for the new scale, so zooming out also pulls the pan back inside the
        // allowed range.
        val lim = limitFor(s, containerSize, imageSize)
        val x = newOffset.x.coerceIn(-lim.x, lim.x)
        val y = newOffset.y.coerceIn(-lim.y, lim.y)
        offset.value = Offset(x, y)
    }
    val nowZoomed = s > 1.02f
    // Fires only when the scale crosses the threshold, not on every frame, so the pager flag
    // changes only at those points.
    if (wasZoomed != nowZoomed) onZoomedChange(nowZoomed)
    // Logs when the scale has moved at least 0.1 since the last log, or when it drops back to not
    // zoomed. For example, with 2.0 last logged, 2.05 is skipped and 2.12 is logged.
    val shouldLog = kotlin.math.abs(s - lastLoggedScale.floatValue) >= 0.1f ||
        (wasZoomed != nowZoomed && s <= 1.02f)
    if (shouldLog) {
        lastLoggedScale.floatValue = s
        // The note tells whether the image is zoomed with one-finger panning or restored with
        // paging available.
        val note = if (nowZoomed) "已放大·单指拖动平移" else "已还原·可左右翻页"
        AppLog.i("ImageViewer", "zoom=${"%.2f".format(s)}（$note）")
    }
}
