package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Shared content lambdas of the login screen: button labels and text field labels.
object `ComposableSingletons$LoginScreenKt` {
    /**
     * Built once and shared by every composition. The block captures nothing, so one instance
     * serves all callers, and it needs no invalidation tracking. Each key must stay distinct from
     * the others.
     */
    internal val `lambda$1115881310` = composableLambdaInstance(
        key = 1115881310,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "取消",
                fontSize = 18.sp,
                fontFamily = FontFamily.SansSerif
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Only this label sets Color.White; the cancel label takes the surrounding content color.
     */
    internal val `lambda$397222688` = composableLambdaInstance(
        key = 397222688,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "确认注册",
                color = Color.White,
                fontSize = 18.sp,
                fontFamily = FontFamily.SansSerif
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Field label slots take no RowScope receiver, so these are cast to Function2 (Composer,
     * change flags).
     */
    internal val `lambda$2049233329` = composableLambdaInstance(
        key = 2049233329,
        tracked = false,
        block = @Composable fun() {
            Text(
                text = "姓名",
                fontFamily = FontFamily.SansSerif
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-43380582` = composableLambdaInstance(
        key = -43380582,
        tracked = false,
        block = @Composable fun() {
            Text(
                text = "电话号码",
                fontFamily = FontFamily.SansSerif
            )
        }
    ) as Function2<Composer, Int, Unit>
}
