/*
 * Builds Handlers for a Looper, optionally asynchronous ones whose messages are not held behind
 * synchronization barriers, and exposes a dispatcher on the main looper. API 28 and later reach
 * Handler.createAsync by reflection. Older versions use the constructor with an async flag, or a
 * plain Handler if that constructor is absent.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                // Static method, so invoke receives null as its target.
                val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
                return createAsync
            } else try {
                // Constructor taking a Looper, a Callback and a boolean async flag; it is passed a
                // null callback and true.
                val constructor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                return constructor.newInstance(looper, null, true)
            } catch (t: NoSuchMethodException) {
                // Only a missing constructor falls back here; other reflection errors propagate to
                // the caller.
                return Handler(looper)
            }
        } else {
            return Handler(looper)
        }
    }

    @JvmField
    val mainDispatcher: CrashBase? = runCatching {
        HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()
}
