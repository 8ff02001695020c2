/*
 * Turns items from the repository's notification flow into system notifications until the service
 * is stopped.
 */
package com.veltevik.canteen.service

import android.content.Context
import android.util.Log
import com.veltevik.canteen.data.repository.MenuRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class RealtimeSvc(ctx: Context, private val repo: MenuRepo = MenuRepo()) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; IO suits blocking work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val appCtx = ctx.applicationContext

    /** Launches the collector; [stop] ends it. */
    fun start() {
        scope.launch {
            // After an upstream error is logged the flow completes, so collection ends and needs
            // another start.
            repo.notifFlow.catch { Log.e("Realtime", "err", it) }
                .collect { n ->
                    val t = when (n.type) {
                        "menu" -> "菜单已更新"
                        "dynamic" -> "有新动态"
                        else -> n.title
                    }
                    NotifHelper.show(appCtx, t, n.content)
                }
        }
    }

    /**
     * A cancelled scope cannot run new coroutines, so start after stop does nothing.
     */
    fun stop() = scope.cancel()
}
