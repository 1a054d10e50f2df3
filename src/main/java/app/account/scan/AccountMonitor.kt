package app.account.scan

import android.content.Context
import android.os.SystemClock
import logging.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Keeps the account threads of AccountManager2's pool, one per account, from creation until their
 * result is recorded, and watches them: a scan still running after STUCK_TIME gets a reset
 * scheduled, and if it still runs RESET_DELAY later the ResetListener rebuilds the pool.
 */
class AccountMonitor(
    private val context: Context,
    private val executor: ThreadPoolExecutor,
    private val resetListener: ResetListener
) {

    interface ResetListener {
        fun reset()
    }

    private val threads = LinkedHashMap<Int, AccountThread>()
    private var watchdog: ScheduledExecutorService? = null
    private var scheduledReset: ScheduledFuture<*>? = null

    /** Starts the watchdog, which runs checkAndReset every CHECK_PERIOD. */
    @Synchronized
    fun startMonitor() {
        if (watchdog != null) {
            return
        }
        watchdog = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({ checkAndReset() }, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    fun stopMonitor() {
        scheduledReset = null
        watchdog?.shutdownNow()
        watchdog = null
    }

    /** Asks every account thread to stop. They leave the monitor once their result is recorded. */
    @Synchronized
    fun stopAllThreads() {
        for (thread in threads.values) {
            thread.stop()
        }
    }

    /** Whether any account thread is still tracked. */
    @Synchronized
    fun hasIdleThread(): Boolean = threads.isNotEmpty()

    @Synchronized
    fun isScanning(accountId: Int): Boolean = threads.containsKey(accountId)

    @Synchronized
    fun addAccountThread(thread: AccountThread) {
        threads[thread.getSettings().getAccountId()] = thread
    }

    @Synchronized
    fun removeAccountThread(thread: AccountThread) {
        val id = thread.getSettings().getAccountId()
        if (threads[id] === thread) {
            threads.remove(id)
        }
    }

    /** Schedules a reset when a scan has run longer than STUCK_TIME and none is scheduled yet. */
    @Synchronized
    fun checkAndReset() {
        val stuck = findStuckThread() ?: return
        val timer = watchdog
        if (timer == null || scheduledReset != null) {
            return
        }
        Logger.warn(TAG, "Scan of " + stuck.getSettings().getDescription() + " is hanging: reset scheduled")
        scheduledReset = timer.schedule({ runScheduledReset() }, RESET_DELAY, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun cancelScheduledReset() {
        scheduledReset?.cancel(false)
        scheduledReset = null
    }

    private fun runScheduledReset() {
        synchronized(this) {
            scheduledReset = null
            if (findStuckThread() == null) {
                return
            }
        }
        Logger.warn(TAG, "Account scan still hanging (" + executor.activeCount + " active): resetting")
        resetListener.reset()
    }

    private fun findStuckThread(): AccountThread? {
        val now = SystemClock.elapsedRealtime()
        return threads.values.firstOrNull { now - it.startTime > STUCK_TIME }
    }

    companion object {
        private val TAG = AccountMonitor::class.java.name

        // a scan running longer than the wake lock limit (30 minutes) counts as hanging
        private const val STUCK_TIME = 1800000L
        private const val RESET_DELAY = 60000L
        private const val CHECK_PERIOD = 300000L
    }
}
