package app.account.scan

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.BaseColumns
import logging.Logger

/**
 * One scan of one account row, run on AccountManager2's pool. AccountMonitor tracks it from
 * creation until AccountManager2 has recorded its result; the callback reports that result with
 * code RESULT_OK, RESULT_DISCONNECTED (counted as a disconnect) or RESULT_FAILED.
 *
 * Fetching the account's new messages and deciding on them is the mail scan engine, which is not
 * written yet: until it is, scanAccount() refuses and every scan ends with RESULT_FAILED.
 */
class AccountThread(
    context: Context,
    accountValues: ContentValues,
    private val profileId: Int,
    private val profileName: String?,
    private val handler: Handler,
    private val callback: ScanCallback
) : Runnable {

    interface ScanCallback {
        /** Called for each message the scan has handled. */
        fun onMessageProcessed()

        /** Called once when the scan ends, with the account id and the result code. */
        fun onScanFinished(task: AccountThread?, id: Int, code: Int)
    }

    /** The account row the scan works on. */
    class Settings(private val values: ContentValues) {
        fun getAccountId(): Int = values.getAsInteger(BaseColumns._ID) ?: -1

        fun getDescription(): String? = values.getAsString("description")

        /** The account's "wakelock" option: keep the CPU awake while it is scanned. */
        fun usesWakeLock(): Boolean = values.getAsInteger("wakelock") == 1
    }

    private val context: Context = context.applicationContext
    private val settings = Settings(ContentValues(accountValues))
    private var wakeLock: PowerManager.WakeLock? = null

    /** Elapsed-realtime of the creation, then of the start of run(); AccountMonitor reads it. */
    @Volatile
    var startTime: Long = SystemClock.elapsedRealtime()
        private set

    @Volatile
    private var stopped = false

    @Volatile
    private var runner: Thread? = null

    fun getSettings(): Settings = settings

    /** Takes a partial wake lock for the scan when the account asks for one. */
    @Synchronized
    fun acquireWakeLockIfNeeded() {
        if (!settings.usesWakeLock() || wakeLock != null) {
            return
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AccountThread:" + settings.getAccountId()).apply {
            setReferenceCounted(false)
            acquire(LOCK_TIME)
        }
    }

    /** Releases the scan's wake lock, if any; a lock that timed out is only forgotten. */
    @Synchronized
    fun releaseWakeLockQuietly() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "wake lock release failed: " + e.message)
        }
        wakeLock = null
    }

    /** Asks the scan to end; a running scan is interrupted. */
    fun stop() {
        stopped = true
        runner?.interrupt()
    }

    fun isStopped(): Boolean = stopped

    override fun run() {
        runner = Thread.currentThread()
        startTime = SystemClock.elapsedRealtime()
        var code = RESULT_FAILED
        try {
            if (!stopped) {
                code = scanAccount()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Scan of " + settings.getDescription() + " failed: " + e.message)
        } finally {
            runner = null
            releaseWakeLockQuietly()
            callback.onScanFinished(this, settings.getAccountId(), code)
        }
    }

    /**
     * The mail scan of the account (connect, fetch new messages of the chosen folders, decide on
     * each for profile profileId). Not written yet.
     */
    private fun scanAccount(): Int {
        throw UnsupportedOperationException("the mail scan engine is not written yet (profile $profileName)")
    }

    companion object {
        private val TAG = AccountThread::class.java.name

        const val RESULT_OK = 0
        const val RESULT_DISCONNECTED = 1
        const val RESULT_FAILED = 2

        // 30 minutes, the wake lock limit of the service
        private const val LOCK_TIME = 1800000L
    }
}
