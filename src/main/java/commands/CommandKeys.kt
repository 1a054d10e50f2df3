package commands

import android.content.Context

/** The keys of the data items that the Wear app on the watch sends back (WearAppReceiveService). */
object CommandKeys {
    /**
     * The key under which a watch command (op 3) names its broadcast action, one of
     * PendingIntentActions' actions; prefixed with the app's package name as those are.
     */
    fun actionKey(context: Context): String = context.packageName + ".action"
}
