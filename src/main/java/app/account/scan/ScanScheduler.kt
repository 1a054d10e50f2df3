package app.account.scan

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteFullException
import android.os.Build
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.BaseColumns
import app.backup.AppConstants
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import logging.Logger
import app.alerts.provider.AlertUris

/**
 * Schedules the wake-up alarm that triggers account scans, derived from the check intervals in the
 * account table.
 */
class ScanScheduler (mContext: Context) {

	private val context: Context = mContext
	
	/**
	 * Finds the greatest common divisor of 2 parameters.
	 */
	private fun gcd(m: Int, n: Int): Int {
		// Euclid's algorithm. gcd(m, 0) is m, so for example gcd(1800000, 300000) = 300000.
		return if (n != 0) gcd(n, m % n) else m
	}

	/**
	 * Returns the Intent broadcast to MailAppServiceStarter when the alarm fires.
	 */
	private fun createIntent(): Intent {
		val intent = Intent(AppConstants.ACTION_ALARM)
		intent.setComponent (ComponentName (context, MailAppServiceStarter::class.java))
		return intent
	}

	/**
	 * Every branch uses request code 0 and the same intent, so all calls address one
	 * PendingIntent. FLAG_IMMUTABLE is required from API 31.
	 */
	private fun createPendingIntent(is_check_and_reset: Boolean): PendingIntent? {
		return if (is_check_and_reset) {
			// FLAG_NO_CREATE only looks the PendingIntent up: null when no alarm is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PendingIntent.getBroadcast(context, 0, createIntent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
			} else {
				PendingIntent.getBroadcast(context, 0, createIntent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PendingIntent.getBroadcast(context, 0, createIntent(), PendingIntent.FLAG_IMMUTABLE)
			} else {
				PendingIntent.getBroadcast(context, 0, createIntent(), PendingIntent.FLAG_UPDATE_CURRENT)
			}
		}
	}

	/**
	 * Computes the alarm interval in milliseconds as the greatest common
	 * divisor of all account check intervals.
	 */
	private fun computeScanInterval(yourCursor: Cursor?): Int {
		// Without a cursor, wake every 1800000 ms (30 minutes).
		if (yourCursor == null) {
			return 1800000
		}

		// Holds milliseconds despite the name. Starting at 30 minutes keeps the result a divisor
		// of 30 minutes. Example: intervals 600000 and 900000 give gcd(1800000, 600000) = 600000,
		// then gcd(600000, 900000) = 300000, i.e. 5 minutes.
		var minutes = 1800000
		// Rewinds so every row is read whatever the cursor's prior position.
		yourCursor.moveToPosition(-1)

		while (yourCursor.moveToNext()) {
			var checkInterval = yourCursor.getInt(yourCursor.getColumnIndexOrThrow(
					"checkInterval"))
			val prefs = PreferenceManager.getDefaultSharedPreferences(context)
			// -1 means use the global "idle_retry" preference, 300000 ms by default.
			if (checkInterval == -1) {
				/* Global check interval */
				checkInterval = prefs.getInt("idle_retry",
						300000)
			}
			// An interval of 0 leaves the result unchanged, since gcd(m, 0) = m.
			minutes = gcd(minutes, checkInterval)
		}
		Logger.info(tag, "Requesting app wake-up: " + (minutes / (1000 * 60)) + " minutes")
		return minutes
	}

	/**
	 * Creates a repeating alarm. The repeating alarm uses a custom intent.
	 * @param timeNow
	 * @param minutes
	 */
	private fun scheduleRepeatingAlarm(timeNow: Long, minutes: Int) {
		// Cancelled first so only one repeating alarm exists.
		cancelAlarm()
		Logger.debug(tag,
				"Setting repeating alarm: " + (minutes / (1000 * 60)) + " mins")
		val mgr = context
				.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val pendingIntent = createPendingIntent(false)
		if (pendingIntent != null) {
			try {
				mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeNow,
						minutes.toLong(), pendingIntent)
			}
			catch (e : Exception) {
				e.printStackTrace()
				Logger.error(tag, "Cannot schedule alarm on device with defective software: Example Samsung 'After Hours'")
			}
		}
	}

	/**
	 * Creates an exact alarm that fires at the given time, also while idle.
	 * @param timeNow
	 */
	private fun scheduleCustomAlarm(timeNow: Long) {
		val intent = createIntent()
		val mgr = context
				.getSystemService(Context.ALARM_SERVICE) as AlarmManager

		//Builds a pending intent to be sent at the specified time
		val pendingIntent : PendingIntent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
		}
		try {
			// A one-shot alarm. The next one is set by scheduleFromDatabase after each scan thread
			// finishes.
			mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
										  timeNow, pendingIntent)
		}
		catch (e : SecurityException) {
			// From Android 12 an exact alarm needs the exact-alarm permission, which Android 14
			// no longer grants by default: the alarm is then set inexact, so scans still follow.
			Logger.warn(tag, "Exact alarms not permitted: setting an inexact alarm")
			mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeNow, pendingIntent)
		}
	}

	/**
	 * @param yourCursor
	 */
	private fun scheduleNextAlarm(yourCursor: Cursor?) {
		val minutes = computeScanInterval(yourCursor)
		val timeNow = SystemClock.elapsedRealtime()

		// First fire one interval ahead on the elapsed clock, e.g. now + 300000 for 5 minutes.
		val triggerTime = timeNow + minutes

		// setExactAndAllowWhileIdle exists only from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			scheduleRepeatingAlarm(triggerTime, minutes)
		}
		else {
			scheduleCustomAlarm(triggerTime)
		}
	}

	fun cancelAlarm() {
		// Cancel the previously created alarm
		Logger.debug(tag, "Clearing alarm state")
		// Cancels both the PendingIntent and any alarm registered with it.
		val cancelledIntent: PendingIntent? = createPendingIntent(false)
		if (cancelledIntent != null) {
			cancelledIntent.cancel()
		}
		val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		if (cancelledIntent != null) {
			mgr.cancel(cancelledIntent)
		}
	}

	fun resetScanTimes() {
		val resolver = context.contentResolver
		val conVals = ContentValues()
		conVals.put("lastScanTime", 0)
		// Touches every row, hidden ones included. With lastScanTime 0, elapsed equals the current
		// uptime.
		val rowsUpdated = resolver.update(AlertUris.accountTableUri, conVals, null, null)
		if (rowsUpdated <= 0) {
			Logger.error(tag, "Update failed: clearLast")
		}
	}

	fun hasPendingAlarm(): Boolean {
		return createPendingIntent(true) != null
	}

	fun isScanDue(description: String, sysCheckInterval: Int, lastScanTime: Long): Boolean {
		/*
		 * A scan is due once the check interval, less a 10 second margin,
		 * has elapsed since the last scan, or if the last scan time lies in
		 * the future.
		 */
		/*
		 * elapsed realtime uses milliseconds
		 */
		val timeNow: Long = SystemClock.elapsedRealtime()
		val elapsed = timeNow - lastScanTime

		// Lets an alarm that fires slightly early still count. With interval 300000, a scan is due
		// once more than 290000 ms have passed.
		val margin: Long = (10 * 1000).toLong()
		Logger.info(tag,
				description + ", now: " + (timeNow / (1000 * 60)) + ", last: "
						+ (lastScanTime / (1000 * 60)) + ", diff: "
						+ (elapsed / (1000 * 60)) + " mins, interval: "
						+ sysCheckInterval)

		// An interval of -1 gives a bound of -10001, so such accounts are always due.
		if (elapsed > sysCheckInterval - margin) {
			Logger.info(tag,
					"Scan window open: " + description)
			return true
		} else if (elapsed < 0) {
			Logger.info(tag,
					"Last scan in the future: " + description)
			return true
		}
		return false
	}

	fun scheduleFromDatabase() {
		val resolver = context.contentResolver
		val projection = arrayOf("checkInterval")
		val selection = "hidden"
		var cursor : Cursor? = null
		try {
			cursor = resolver.query(AlertUris.accountTableUri, projection,
					selection + "=0", null, null)
			scheduleNextAlarm(cursor)
		} finally {
			cursor.use {

			}

		}
	}

	companion object {
		private val tag = ScanScheduler::class.java.name

		/**
		 * Resets the last scan time of all visible accounts.
		 * @param context
		 */
		fun resetAllScanTimes(context: Context) {
			// Unlike resetScanTimes, this clears only visible accounts, one row at a time.
			Logger.info(tag, "Reset all scan times")

			val resolver = context.contentResolver
			var cur: Cursor? = null
			try {
				val projection = arrayOf(BaseColumns._ID)
				val selection = "hidden"
				cur = resolver.query(AlertUris.accountTableUri,
						projection, selection + "=0", null, null)
				while (cur != null && cur.moveToNext()) {
					val accountId = cur.getInt(cur.getColumnIndexOrThrow(BaseColumns._ID))
					setLastScanTime(context, accountId, 0)
				}
			} finally {
				cur.use {
				}
			}
		}

		fun setLastScanTime(context: Context, accountId: Int, timestamp: Long) {
			val resolver = context.contentResolver
			val conVals = ContentValues()
			conVals.put("lastScanTime", timestamp)
			// A full database is logged and swallowed so the caller keeps running.
			try {
				val rowsUpdated = resolver.update(AlertUris.accountTableUri, conVals,
						BaseColumns._ID + "=?", arrayOf(accountId.toString()))
				if (rowsUpdated != 1) {
					Logger.info(tag, "Update of last scan time failed -> Account was deleted")
				}
			} catch (e: SQLiteFullException) {
				Logger.warn(tag, "Database is full, app cannot function " + e.message)
			}
		}
	}
}
