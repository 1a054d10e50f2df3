/*
 * Plays alert sounds, spoken text and vibrations, and decides for each alert whether silent mode,
 * Do Not Disturb, zero volume, an active phone call or a recent repeat suppresses it. The three
 * play*Alert methods build an Alert from ContentValues and pass it through playAlertLocked,
 * playAlert, dispatchAlert and playSoundFile to loadSound. The binder lets other components start
 * sounds and speech directly, skipping those checks. One MediaPlayer and one TextToSpeech engine
 * are shared. Alerts that arrive while busy go into a queue, and MediaPlayer completion and error
 * callbacks and TTS done or error callbacks call playNextQueued, which replays repeats, releases
 * the player, restores any saved volume and starts the next item.
 */
package app.alert

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.backup.ActivityIntents
import app.backup.Alert
import app.backup.AppConstants
import logging.Logger
import app.prefs.PrefsProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Hashtable

/**
 * The constructor is private, so instances come only from getInstance in the companion, which
 * keeps one instance per process.
 */
class AlertSoundManager private constructor(context: Context) {
    private val context = context
    /**
     * True only while playAlertLocked is running, so that isPlaying(false) reports playing even
     * before the player has started.
     */
    private var alertInProgress = false
    /**
     * loadSound replaces this player each time and releasePlayer sets it to null, so every use
     * either null-checks it or runs after a path that recreates it.
     */
    private var player: MediaPlayer? = MediaPlayer()
    private var phoneListener: PhoneCallListener? = null
    private var playbackListener: PlaybackListener? = null

    /**
     * Told true when loadSound starts loading a sound and false when playNextQueued moves past the
     * current alert.
     */
    interface PlaybackListener {
        fun onPlaybackChanged(playing: Boolean)
    }

    /**
     * Minimum gap of 10,000 ms between two plays of the same sound file, enforced in canPlayAgain.
     */
    private val QUEUE_TIMEOUT = (10 * 1000).toLong()
    /**
     * Maps a sound file to the elapsedRealtime value of its last play. dispatchAlert writes it
     * only when a sound or vibration actually happened.
     */
    private val lastPlayedTimes: Hashtable<String, Long> = Hashtable()
    /**
     * FIFO of alerts waiting for the player or for a spoken follow-up. playNextQueued removes from
     * index 0 under queueLock, but enqueue itself takes no lock.
     */
    private val queue: MutableList<QueuedAlert> = ArrayList()
    private var currentAlert: Alert? = null
    /**
     * Set by the binder paths startSound and startSpeech and cleared by playAlert and
     * playNextQueued. stopAlert does nothing unless it is true.
     */
    private var busy = false
    private var ttsReady = false
    private val prefs: SharedPreferences = PrefsProvider.getPreferences(context)
    private val queueLock = Any()
    /**
     * Toggled through the binder. playAlert skips every alert while it is false, but startSound
     * does not check it.
     */
    private var enabled = true
    private var forceVolume = false
    /**
     * Reassigned by playAlert from the audio_stream preference, switched to STREAM_MUSIC by an
     * override-silent alert, and set by startSound. All volume reads and writes use its value at
     * that moment.
     */
    private var streamType = AudioManager.STREAM_NOTIFICATION
    private lateinit var audioManager: AudioManager
    /**
     * Number of extra replays still due. While it is above zero, playNextQueued restarts the same
     * sound instead of advancing the queue.
     */
    private var repeatsLeft = 0
    private lateinit var tts: TextToSpeech
    /**
     * -1 means nothing to restore. Otherwise it holds the stream volume from before this class
     * changed it, and restoreVolume writes it back.
     */
    private var savedVolume = -1
    /**
     * IPC entry points forwarding to private methods. isSoundPlaying passes false, so an alert
     * still inside playAlertLocked counts as playing.
     */
    val binder: TtsService.Stub = object : TtsService.Stub() {
        override fun stop() {
            stopAlert()
        }

        override fun setSoundEnabled(enable: Boolean) {
            setEnabled(enable)
        }

        override fun playSound(soundFile: String, type: Int, forceVolume: Boolean, streamType: Int): Boolean {
            return startSound(soundFile, type, forceVolume, streamType)
        }

        override fun speak(text: String, speedIndex: Int, periodPosition: Int, priority: Int) {
            startSpeech(text, speedIndex, periodPosition, priority)
        }

        override fun isSoundPlaying(): Boolean {
            return isPlaying(false)
        }
    }
    /**
     * Returns early on an empty name. Otherwise it releases the old player and prepares a new one
     * synchronously. Type 8 is resolved to a URI through ActivityIntents, type 64 is parsed as a
     * URI string, and any other type is opened as a file path. An IOException calls playNextQueued
     * so the queue does not stall.
     */
    private fun loadSound(fn: String?, type: Int) {
        try {
            if (TextUtils.isEmpty(fn)) return
            playbackListener?.onPlaybackChanged(true)
            if (player != null) {
                player!!.release()
            }
            player = MediaPlayer()
            player!!.reset()
            player!!.setAudioStreamType(streamType)
            player!!.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
            // The descriptor is closed in finally right after setDataSource returns. MediaPlayer
            // allows closing it as soon as that call returns.
            var fis: FileInputStream? = null
            when (type) {
                8 -> {
                    val uri: Uri? = ActivityIntents.resolveSoundUri(context, type, fn)
                    if (uri != null) {
                        player!!.setDataSource(context, uri)
                    }
                }

                64 -> {
                    player!!.setDataSource(context, Uri.parse(fn))
                }

                else -> {
                    val file = File(fn)
                    fis = FileInputStream(file)
                    try {
                        player!!.setDataSource(fis.fd)
                    } finally {
                        fis.close()
                    }
                }
            }
            player!!.prepare()
            // Completion drives the queue: playNextQueued either replays the sound for a repeat or
            // moves to the next queued alert.
            player!!.setOnCompletionListener(
                OnCompletionListener {
                    Log.i(TAG, "onCompletion")
                    playNextQueued()
                })
            player!!.setOnPreparedListener(
                OnPreparedListener { mp: MediaPlayer? -> Log.i("", "") })
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and playNextQueued runs once.
            player!!.setOnErrorListener(
                OnErrorListener { mp: MediaPlayer?, what: Int, extra: Int ->
                    Log.w(TAG, "onError: " + what)
                    playNextQueued()
                    true
                })
        } catch (ignored: IOException) {
            playNextQueued()
        }
    }

    /**
     * Every type except 2 is played through playSoundFile. Type 2 produces output only when the
     * alert is split and its text is spoken.
     */
    private fun isSoundType(soundType: Int): Boolean {
        return soundType != 2
    }

    /**
     * On API 23 and later, any filter other than ALL or UNKNOWN (for example PRIORITY, ALARMS or
     * NONE) counts as Do Not Disturb. Older devices always return false.
     */
    private fun isDoNotDisturbOn(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val filter = nm.currentInterruptionFilter
            if (filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN ) {
                Logger.debug(
                    TAG,
                    "Device is in Do Not Disturb mode " + interruptionFilterName(filter) + ": Must override silent"
                )
                return true
            }
        }
        return false
    }

    /**
     * Checks the stream currently held in streamType, so the result depends on which stream
     * playAlert or an override last selected.
     */
    private fun isVolumeZero(): Boolean {
        if (audioManager.getStreamVolume(streamType) <= 0) {
            Logger.debug(TAG, "Device has NO VOLUME: Must override silent")
            return true
        }
        return false
    }

    /**
     * Takes the mode from Alert.currentMode() when something is queued or playing, and uses 1
     * otherwise. Only mode 3 counts as busy. For example, an empty queue with no current alert
     * gives 1, so the result is false.
     */
    private fun isBusy(): Boolean {
        val alertMode: Int = if (queue.isEmpty()) {
            if (currentAlert != null) {
                Alert.currentMode()
            } else {
                1
            }
        } else {
            queue[queue.size - 1]
            Alert.currentMode()
        }
        val busy = alertMode == 3
        return busy
    }

    /**
     * Any one of the three conditions silences the alert. Evaluation stops at the first true
     * result, so the later checks and their debug logs are skipped.
     */
    private fun isSilenced(): Boolean {
        return isRingerSilent() || isDoNotDisturbOn() || isVolumeZero()
    }

    private fun isRingerSilent(): Boolean {
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_VIBRATE -> {
                Logger.debug(TAG, "Device profile is VIBRATE ONLY: Must override silent")
                return true
            }

            AudioManager.RINGER_MODE_SILENT -> {
                Logger.debug(TAG, "Device profile is SILENT: Must override silent")
                return true
            }
        }
        return false
    }

    /**
     * Returns false without logging if ActivityIntents.isSystemSoundEnabled says no. Otherwise it
     * reports the app-level notification permission. The parameter is used only for the first
     * check.
     */
    private fun areNotificationsEnabled(context: Context): Boolean {
        if (!ActivityIntents.isSystemSoundEnabled(context)) return false

        val notificationManager = NotificationManagerCompat.from(this@AlertSoundManager.context)

        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        if (!areNotificationsEnabled) {
            Logger.warn(TAG, "Cannot play SOUND -> Notifications are DISABLED in the Android DEVICE SETTINGS")
        }

        return areNotificationsEnabled
    }

    /**
     * Stays false until a TTS engine has finished initialising and set ttsReady. Any exception
     * from the engine is logged and treated as not speaking.
     */
    private val isTtsSpeaking: Boolean
        get() {
            try {
                if (ttsReady) {
                    return tts!!.isSpeaking
                }
            } catch (exception: Exception) {
                Log.i(TAG, exception.message!!)
            }
            return false
        }

    /**
     * The attach_sound preference takes precedence: when vibration is attached to the
     * notification, this alert never vibrates on its own, whatever its flag says.
     */
    private fun canVibrate(vibrateEnabled: Boolean): Boolean {
        val attachSound = prefs.getBoolean("attach_sound", false)
        if (attachSound) {
            Logger.debug(
                TAG,
                "Not vibrating now because the vibration has been attached to the Android notification"
            )
            return false
        }

        if (!vibrateEnabled) {
            Logger.debug(TAG, "Vibrate is not permitted because vibrations have been turned OFF for this alert")
            return false
        }

        return true
    }

    /**
     * The global vibrate_on_silent preference allows vibration at once. Otherwise the filter and
     * ringer mode decide. For example, filter ALL with ringer VIBRATE is allowed, while filter
     * PRIORITY is denied whatever the ringer mode.
     */
    private fun canVibrateWhenSilent(): Boolean {
        if (prefs.getBoolean("vibrate_on_silent", false)) {
            Logger.debug(TAG, "Vibrate is permitted during silent: The global app setting VIBRATE ON SILENT is ON")
            return true
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val filter = notificationManager.currentInterruptionFilter
        // Allowed only when DND is off, or the filter is unknown and the ringer is on vibrate; never when the ringer is silent
        val denied = (filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                (filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN || audioManager.ringerMode != AudioManager.RINGER_MODE_VIBRATE)) ||
                audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
        if (denied) {
            Logger.debug(
                TAG,
                "Alert is not permitted to vibrate during silent: For vibrations, Turn 'Vibrate on Silent' ON or set the individual alert to 'Override Silent'"
            )
            return false
        }

        Logger.debug(
            TAG,
            "Vibrate is permitted during silent: The device wide DO NOT DISTURB is OFF and the current device wide profile is VIBRATE ONLY for ring and notifications"
        )
        return true
    }

    /**
     * Raises the stream to 75% of its maximum only when it is below half. For example, current 3
     * and max 15 gives a ratio of 0.2, so the target is 11 (15 × 0.75 = 11.25, truncated) and 3 is
     * saved for restoreVolume.
     */
    private fun makeAudible() {
        val current = audioManager.getStreamVolume(streamType)
        val max = audioManager.getStreamMaxVolume(streamType)
        if (current / max.toDouble() < .5) {
            val target = (max * .75).toInt()
            Logger.debug(TAG, "Make audible: Curr Volume, New Volume: $current, $target")
            audioManager.setStreamVolume(streamType, target, 0)
            savedVolume = current
        }
    }

    /**
     * Reached from player completion and errors, from loadSound failures, from TTS done and error
     * callbacks, and from the stop paths. It either replays a pending repeat or ends the current
     * alert and starts at most one queued item.
     */
    private fun playNextQueued() {
        if (audioManager.getStreamVolume(streamType) <= 0) {
            Logger.warn(TAG, "Warning: Attempted to play alert, but volume was 0. Notifications silenced?")
        }

        // For example, with repeatsLeft 2, the next two completions replay from position 0, and
        // the third completion falls through to advance the queue.
        if (repeatsLeft > 0) {
            repeatsLeft--
            try {
                player!!.seekTo(0)
                player!!.start()
            } catch (e: Exception) {
                Logger.error(TAG, "Problem with continuous repeating alert: " + e.message)
                // Zeroing the count makes the next completion advance the queue instead of
                // retrying the broken replay.
                repeatsLeft = 0
            }
            return
        }

        if (busy) {
            busy = false
        }

        // Releasing the player here means the next sound always goes through loadSound, which
        // creates a fresh player.
        currentAlert = null
        releasePlayer()
        playbackListener?.onPlaybackChanged(false)
        // The volume is restored only when nothing is queued, so queued alerts still play at the
        // adjusted level. This size check happens outside queueLock.
        if (queue.size == 0) {
            restoreVolume()
        }
        synchronized(queueLock) {
            if (queue.size > 0) {
                // A BUSY item goes back through playAlert and faces every gate again, including
                // canPlayAgain. A SPLIT item speaks the alert's text with its own speed, pause and
                // pitch settings.
                val qa = queue.removeAt(0)

                when (qa.type) {
                    QueuedAlert.QueueType.BUSY -> {
                        Logger.debug(TAG, "Playing: Tried to play before but player was busy")
                        playAlert(qa.alert)
                    }

                    QueuedAlert.QueueType.SPLIT -> {
                        Logger.debug(TAG, "Playing TTS: ")
                        speakText(qa.alert!!.text, qa.alert!!.ttsSpeed, qa.alert!!.ttsPauses, qa.alert!!.ttsPitch)
                    }

                    else -> {
                        Log.w(TAG, "Cannot determine why alert is in the TTS queue")
                    }
                }
            }
        }
    }

    /**
     * The audio_stream preference is read on every alert, which undoes any STREAM_MUSIC switch
     * left by an earlier override. The gates run in order: notifications enabled (unless the alert
     * overrides silent), sound enabled, not in a call (unless allowed), nothing already playing,
     * and not played too recently.
     */
    private fun playAlert(alert: Alert?) {
        streamType = prefs.getInt(
            "audio_stream", AudioManager.STREAM_NOTIFICATION
        )
        if (!areNotificationsEnabled(context)) {
            if (!alert!!.overrideSilent) {
                Logger.warn(TAG, "Alert does NOT set to override SILENT, notifications are OFF")
                Logger.warn(TAG, "Warning: Settings -> Apps & Notifications -> Notifications -> " + AppConstants.APP_NAME + " -> Enabled OFF")
                return
            }
        }
        if (alert == null) return

        if (player == null) {
            Logger.debug(TAG, "Creating media player")
            player = MediaPlayer()
        }
        busy = false
        val alertDuringCall = prefs.getBoolean("alert_during_phone_call", false)
        if (!enabled) {
            Logger.debug(TAG, "Not playing: " + alert.displayName + "-- MediaPlayer disabled")
        } else if (!alertDuringCall && isInCall(this@AlertSoundManager.context)) {
            Logger.debug(TAG, "Not playing: " + alert.displayName + "-- Phone Call Active")
        } else {
            // Passing true ignores alertInProgress, which playAlertLocked has set to true for this
            // very call.
            if (isPlaying(true)) {
                Logger.debug(TAG, "Not playing: " + alert.displayName + "-- MediaPlayer active")
                // Spoken (type 32) and split alerts are always queued when the player is active.
                // Other alerts are queued only when isBusy() is true and are dropped otherwise.
                if (alert.alertType == 32 || alert.split == 1) {
                    synchronized(queueLock) {
                        Logger.debug(TAG, "Queuing: TTS alert: Busy")
                        enqueue(alert, QueuedAlert.QueueType.BUSY)
                    }
                } else {
                    if (isBusy()) {
                        synchronized(queueLock) {
                            Logger.debug(TAG, "Queuing: Non Final Alert: Busy")
                            enqueue(alert, QueuedAlert.QueueType.BUSY)
                        }
                    }
                }
            } else {
                // An alert played too recently is dropped rather than queued.
                if (!canPlayAgain(
                        alert.soundFile,
                        alert.alertType
                    )
                ) {
                    Logger.debug(TAG, "Not playing: " + alert.displayName + "-- Played recently")
                } else {
                    dispatchAlert(alert)
                }
            }
        }
    }

    /**
     * Type 32 is spoken. Every other type is loaded into the player, its repeat count is set, and
     * it is started. The method returns true even when starting throws, so dispatchAlert records a
     * play time in either case.
     */
    private fun playSoundFile(r: Alert): Boolean {
        if (r.alertType == 32) {
            speakText(r.text, r.ttsSpeed, r.ttsPauses, r.ttsPitch)
        } else {
            if (audioManager.getStreamVolume(streamType) <= 2) {
                Logger.debug(
                    TAG,
                    "Alert volume level low: " + audioManager.getStreamVolume(
                        streamType
                    )
                )
            }
            loadSound(r.soundFile, r.alertType)

            try {
                if (player == null) {
                    recreatePlayer(r)
                }
                // repeatMode -1 turns repeating on. repeatCount sets the number of extra plays,
                // and -1 means effectively endless (Int.MAX_VALUE). For example, repeatCount 3
                // plays the sound 4 times in total.
                if (r.repeatMode == -1) {
                    repeatsLeft = Int.MAX_VALUE
                    if (r.repeatCount != -1) {
                        repeatsLeft = r.repeatCount
                    }
                } else {
                    repeatsLeft = 0
                }

                val vol = audioManager.getStreamVolume(streamType)
                Log.i(TAG, "Calling start/play, stream volume is: $vol")
                currentAlert = r
                // Queuing the split item before start means the same alert's text is spoken when
                // the sound completes and playNextQueued runs.
                if (r.split == 1) {
                    enqueue(r, QueuedAlert.QueueType.SPLIT)
                }
                player!!.start()
            } catch (e: Exception) {
                Logger.error(TAG, "error occurred while playing sound: " + e.message)
            }
        }

        return true
    }

    /**
     * If not silenced, the alert's own volume is applied and the sound played. If silenced and the
     * alert does not override silent, only vibration can happen. If it overrides silent, it plays
     * on STREAM_MUSIC at overrideVolume. Vibration is decided separately in each branch.
     */
    private fun dispatchAlert(alert: Alert) {
        Logger.debug(TAG, "Playing sound: " + alert.displayName)
        val shouldVibrate = alert.vibrateOnSound == 1
        var didVibrate = false
        var didPlaySound = false

        if (!isSilenced()) {
            applyAlertVolume(alert.volume)
            if (isSoundType(alert.alertType)) {
                didPlaySound = playSoundFile(alert)
            } else if (alert.split == 1) {
                enqueue(alert, QueuedAlert.QueueType.SPLIT)
                // With nothing playing, this dequeues the head of the queue at once, which is the
                // SPLIT item just added when the queue was empty.
                playNextQueued()
            }
            didVibrate = if (canVibrate(shouldVibrate)) vibrate(alert) else false
        } else {
            if (!alert.overrideSilent) {
                if (canVibrate(shouldVibrate) && canVibrateWhenSilent()) {
                    Logger.debug(TAG, "Alert is permitted to vibrate during silent: vibrating")
                    didVibrate = vibrate(alert)
                } else {
                    Logger.debug(TAG, "Alert is not permitted to vibrate")
                }
                Logger.debug(
                    TAG,
                    "Alert sound is not permitted: Device is in silent profile OR Do Not Disturb is active OR volume is 0: This alert DOES NOT override silent therefore the alert sound cannot be played"
                )
            } else {
                // streamType stays STREAM_MUSIC only until the next playAlert call reads the
                // preference again.
                streamType = AudioManager.STREAM_MUSIC
                applyOverrideVolume(alert.overrideVolume)
                if (isSoundType(alert.alertType)) {
                    didPlaySound = playSoundFile(alert)
                } else if (alert.split == 1) {
                    enqueue(alert, QueuedAlert.QueueType.SPLIT)
                    playNextQueued()
                }
                didVibrate = if (canVibrate(shouldVibrate)) vibrate(alert) else false
            }
        }

        // The timestamp is keyed by soundFile, so alerts that share a sound file also share the
        // 10-second limit in canPlayAgain.
        if (didPlaySound || didVibrate) {
            val ts = SystemClock.elapsedRealtime()
            lastPlayedTimes[alert.soundFile] = ts
            alert.lastPlayed = ts
        }
    }

    /**
     * Binder path. It skips the enabled, silence, call and recent-play checks, and sets busy so
     * stopAlert can stop it later. It returns false only for a negative volume, and true even if
     * loadSound failed, which is why the player is accessed with ?.
     */
    private fun startSound(soundFile: String?, type: Int, forceVolume: Boolean, streamType: Int): Boolean {
        busy = true
        this.forceVolume = forceVolume

        if (isTtsSpeaking) {
            stopTts()
        }

        this.streamType = streamType
        loadSound(soundFile, type)
        if (this.forceVolume) {
            makeAudible()
            this.forceVolume = false
        }

        val v = audioManager.getStreamVolume(this.streamType)
        Log.i(TAG, "Calling start/play, stream volume is: $v")
        if (v < 0) {
            return false
        }
        player?.start()

        return true
    }

    /**
     * Writes savedVolume back to the stream currently held in streamType and then resets it to -1,
     * so each saved value is restored at most once. A SecurityException from setStreamVolume is
     * logged and ignored.
     */
    private fun restoreVolume() {
        if (savedVolume >= 0) {
            try {
                audioManager.setStreamVolume(streamType, savedVolume, 0)
            } catch (t: SecurityException) {
                Logger.error(
                    TAG,
                    "Device is preventing eNotify from restoring the volume after an override: " + t.message
                )
            }

            savedVolume = -1
        }
    }

    /**
     * -1 keeps the current volume. The new level is kept as saved only if reading the stream back
     * confirms it. For example, current 4 and requested 7: the stream is set to 7, reads back as
     * 7, and 4 is saved for restoreVolume.
     */
    private fun applyAlertVolume(alertVolume: Int) {
        val current = audioManager.getStreamVolume(
            streamType
        )

        if (alertVolume > -1) {
            if (alertVolume != current) {
                Logger.debug(TAG, "Current volume not equal to requested alert volume: adjusting volume to:  $alertVolume")
                audioManager.setStreamVolume(streamType, alertVolume, 0)
                if (alertVolume == audioManager.getStreamVolume(streamType)) {
                    Logger.debug(TAG, "Volume adjusted:  $alertVolume")
                    savedVolume = current
                } else {
                    Logger.info(TAG, "Attempt to set volume for alert failed")
                }
            }
        } else {
            Logger.debug(TAG, "User requested the current default volume of:  $current")
        }

        // Logs the volume read before any adjustment, not the new one.
        Logger.debug(TAG, "volume set to: $current, alert volume requested: $alertVolume")
    }

    /**
     * Same logic as applyAlertVolume, but using the alert's override-silent volume on the stream
     * chosen for the override.
     */
    private fun applyOverrideVolume(override: Int) {
        val current = audioManager.getStreamVolume(
            streamType
        )

        if (override > -1) {
            if (override != current) {
                Logger.debug(TAG, "Current volume not equal to requested override silent alert volume: adjusting volume to:  $override")
                audioManager.setStreamVolume(streamType, override, 0)
                if (override == audioManager.getStreamVolume(streamType)) {
                    Logger.debug(TAG, "Volume adjusted:  $override")
                    savedVolume = current
                } else {
                    Logger.info(TAG, "Attempt to set volume for alert failed")
                }
            }
        } else {
            Logger.debug(TAG, "No override silent volume set:  $current")
        }

        Logger.debug(TAG, "volume set to: $current, override silent alert volume requested: $override")
    }

    /**
     * Acts only when busy, which only the binder paths set. The player takes precedence over TTS,
     * and in either case the queue advances to its next item.
     */
    private fun stopAlert() {
        if (busy) {
            if (player?.isPlaying == true) {
                player!!.stop()
                playNextQueued()
            } else if (isTtsSpeaking) {
                stopTts()
                playNextQueued()
            }
            ActivityIntents.resetAudioMode(context)
        }
    }

    private fun stopTts() {
        try {
            tts.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Formats the text, then shuts down the current engine and creates a new one. Speaking starts
     * only inside the new engine's init callback, so it is asynchronous and sets ttsReady without
     * checking the status. The utterance listener calls playNextQueued when speech ends or fails.
     */
    private fun speakText(text: String?, speedIndex: Int, periodPosition: Int, priority: Int) {
        val txt = AlertRules.TextLengthOptions.formatText(periodPosition, text!!)

        val map = HashMap<String, String?>()
        // Legacy parameter map: speech goes to the current streamType, with utterance id "1".
        map[TextToSpeech.Engine.KEY_PARAM_STREAM] = streamType.toString()
        map[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "1"

        tts.stop()
        tts.shutdown()

        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status: Int ->
            ttsReady = true
            applySpeechParams(speedIndex, periodPosition, priority)
            tts.speak(txt, TextToSpeech.QUEUE_FLUSH, map)
            tts.setOnUtteranceProgressListener(TtsDoneListener(this@AlertSoundManager))
        })
    }

    /**
     * Binder path. Because forceVolume is set to true just before the check, makeAudible always
     * runs before speaking.
     */
    private fun startSpeech(text: String?, speedIndex: Int, periodPosition: Int, priority: Int) {
        busy = true
        forceVolume = true

        if (isTtsSpeaking) {
            stopTts()
        }

        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
            }
        }

        if (forceVolume) {
            makeAudible()
            forceVolume = false
        }

        speakText(text, speedIndex, periodPosition, priority)
    }

    /**
     * Used only to name the filter in the Do Not Disturb debug log.
     */
    private fun interruptionFilterName(filter: Int): String {
        when (filter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> return "INTERRUPTION_FILTER_ALL"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> return "INTERRUPTION_FILTER_ALARMS"
            NotificationManager.INTERRUPTION_FILTER_NONE -> return "INTERRUPTION_FILTER_NONE"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> return "INTERRUPTION_FILTER_PRIORITY"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> return "INTERRUPTION_FILTER_UNKNOWN"
            else -> return "NOT_FOUND"
        }
    }

    /**
     * Always returns true, so any attempt to vibrate counts as a delivered alert in dispatchAlert.
     */
    private fun vibrate(alert: Alert): Boolean {
        ActivityIntents.playVibration(context, alert.vibratePattern, alert.vibrateRepeatIndex)
        return true
    }

    /**
     * Appends to the end of the queue without locking. Callers in playAlert wrap it in queueLock,
     * while those in dispatchAlert and playSoundFile do not.
     */
    private fun enqueue(alert: Alert?, type: QueuedAlert.QueueType?) {
        val qa = QueuedAlert()
        qa.alert = alert
        qa.type = type
        queue.add(qa)
    }

    /**
     * Always true when the alert_every_message preference is on, for type 32, or for a file never
     * played. Otherwise at least QUEUE_TIMEOUT must have passed. For example, last played at
     * 100,000 ms and now 106,000 ms gives 6,000 < 10,000, so it returns false.
     */
    private fun canPlayAgain(soundFile: String, alertType: Int): Boolean {
        val duplicate = prefs.getBoolean("alert_every_message", false)

        if (duplicate) {
            return true
        }

        if (alertType == 32) {
            return true
        }

        val last = lastPlayedTimes[soundFile]
        if (last == null) {
            return true
        }

        val elapsed = SystemClock.elapsedRealtime() - last

        return elapsed >= QUEUE_TIMEOUT
    }

    /**
     * Stops the player if it is playing, then resets and releases it and clears the field. Any
     * later start must first go through loadSound or recreatePlayer.
     */
    private fun releasePlayer() {
        val mp: MediaPlayer? = player
        if (mp != null) {
            Logger.info(TAG, "Closing Player")
            val isPlaying = mp.isPlaying
            if (isPlaying) {
                mp.stop()
            }
            mp.reset()
            mp.release()
            player = null
        }
    }

    /**
     * The speed index is mapped to a speech rate, and the priority to a pitch through
     * PriorityOptions.getVolumeScale. Both apply to the engine currently held in tts.
     */
    private fun applySpeechParams(speedIndex: Int, periodPosition: Int, priority: Int) {
        val speechRate: Float = AlertRules.SpeedOptions.getSpeedScale(speedIndex)
        tts!!.setSpeechRate(speechRate)

        val priorityParam: Float = AlertRules.PriorityOptions.getVolumeScale(priority)
        tts!!.setPitch(priorityParam)
    }

    private fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Acts only when the player is null. loadSound then replaces the new player again with its own
     * freshly prepared one.
     */
    private fun recreatePlayer(r: Alert?) {
        Logger.error(TAG, "Media player has been destroyed -- recreating")
        if (player == null) {
            player = MediaPlayer()
            loadSound(r!!.soundFile, r.alertType)
        }
    }

    /**
     * Synchronized on the instance, like the public play*Alert callers. The finally clears
     * alertInProgress even if playAlert throws.
     */
    @Synchronized
    private fun playAlertLocked(alert: Alert?) {
        try {
            alertInProgress = true
            playAlert(alert)
        } finally {
            alertInProgress = false
        }
    }

    /**
     * True if the player is playing, TTS is speaking or an alert is being processed. Any exception
     * reads as inactive.
     */
    val isActive: Boolean
        get() = try {
            isPlaying(false) || isTtsSpeaking
        } catch (e: Exception) {
            Log.i(TAG, e.message!!)
            false
        }

    val isBusyFlagSet: Boolean
        get() = busy

    /** True while a sound is paused because a phone call started. */
    val isPausedForCall: Boolean
        get() = phoneListener?.isPaused == true

    /**
     * allowLocked false counts an alert still inside playAlertLocked as playing. TTS counts next,
     * then the player's own state. A null player or an exception reads as not playing.
     */
    fun isPlaying(allowLocked: Boolean): Boolean {
        try {
            if (!allowLocked && alertInProgress) return true
            if (isTtsSpeaking) return true
            if (player == null) return false
            return player!!.isPlaying
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The listener is always created, but registered only when READ_PHONE_STATE is granted.
     * Without that permission, calls never pause playback and isPausedForCall stays false.
     */
    fun startPhoneListening() {
        Log.i(TAG, "MusicService::onCreate()")

        phoneListener = PhoneCallListener()

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            phoneListener!!.register()
        }
    }

    /**
     * Fields read with !! must be present: ContentValues.getAsInteger returns null for a missing
     * key, so a missing key throws to the caller. The vibration fields and enabled flag are read
     * inside try, so a failure there is printed and the alert is still played, with the remaining
     * fields left at their defaults.
     */
    @Synchronized
    fun playDatabaseAlert(cv: ContentValues, vibrationCv: ContentValues, source: String?) {
        val alert = Alert()
        alert.id = ++alertCounter
        alert.overrideDowntime = cv.getAsInteger("overrideDowntime")!!
        alert.overrideSilent = cv.getAsInteger("overrideSilent") == 1
        alert.overrideVolume = cv.getAsInteger("overrideVolume")!!
        alert.volume = cv.getAsInteger("volume")!!
        alert.repeat = cv.getAsInteger("repeat") == 1
        alert.repeatCount = cv.getAsInteger("repeatCount")!!
        // The -1 "endless" marker becomes Int.MAX_VALUE here, before playSoundFile sees
        // repeatCount.
        if (alert.repeatCount == -1) {
            alert.repeatCount = Int.Companion.MAX_VALUE
        }
        alert.repeatInterval = cv.getAsInteger("repeatInterval")!!
        alert.soundFile = cv.getAsString("soundFile")
        alert.soundType = cv.getAsInteger("soundType")!!
        alert.displayName = cv.getAsString("displayName")
        alert.source = source
        try {
            alert.vibrateOnSound = cv.getAsInteger("vibrateOnSound")!!
            alert.vibratePattern = vibrationCv.getAsString("pattern")
            alert.vibrateRepeatIndex = vibrationCv.getAsInteger(
                "repeat_index"
            )!!
            Alert.setEnabledFlag(cv.getAsInteger("enabled")!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        alert.ttsOn = cv.getAsInteger("ttsOn")!!
        alert.ttsSpeed = cv.getAsInteger("ttsSpeed")!!
        alert.ttsPauses = cv.getAsInteger("ttsPauses")!!
        alert.ttsPitch = cv.getAsInteger("ttsPitch")!!
        playAlertLocked(alert)
    }

    @Synchronized
    fun playBatteryAlert(cv: ContentValues?, vibrationCv: ContentValues, source: String?) {
        if (cv == null) {
            Log.e(TAG, "com.example.mailapplib.service.SoundVibrateManager: RequestBatteryAlert: ContentValues null")
            return
        }

        val alert = Alert()
        alert.id = ++alertCounter
        if (cv.containsKey("overrideSilent")) {
            alert.overrideSilent = cv.getAsInteger("overrideSilent") == 1
        }
        if (cv.containsKey("overrideVolume")) {
            alert.overrideVolume = cv.getAsInteger("overrideVolume")!!
        }
        alert.repeat = false
        alert.repeatCount = 0
        alert.repeatInterval = 0
        alert.soundFile = cv.getAsString("soundFile")
        alert.soundType = cv.getAsInteger("soundType")!!
        alert.displayName = cv.getAsString("displayName")
        alert.source = source
        try {
            alert.vibrateOnSound = cv.getAsInteger("vibrateOnSound")!!
            alert.vibratePattern = vibrationCv.getAsString("pattern")
            alert.vibrateRepeatIndex = vibrationCv.getAsInteger(
                "repeat_index"
            )!!
            Alert.setEnabledFlag(cv.getAsInteger("enabled")!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        playAlertLocked(alert)
    }

    @Synchronized
    fun playDataAlert(cv: ContentValues, vibrationCv: ContentValues, source: String?) {
        val alert = Alert()
        alert.id = ++alertCounter
        alert.overrideSilent = cv.getAsInteger("overrideSilent") == 1
        alert.overrideVolume = cv.getAsInteger("overrideVolume")!!
        alert.soundFile = cv.getAsString("soundFile")
        alert.soundType = cv.getAsInteger("soundType")!!
        alert.displayName = cv.getAsString("displayName")
        alert.source = source
        try {
            alert.vibrateOnSound = cv.getAsInteger("vibrateOnSound")!!
            alert.vibratePattern = vibrationCv.getAsString("pattern")
            alert.vibrateRepeatIndex = vibrationCv.getAsInteger("repeat_index")!!
            Alert.setEnabledFlag(cv.getAsInteger("enabled")!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        playAlertLocked(alert)
    }

    /**
     * Replacing the listener with null stops playback-change callbacks, which close also does.
     */
    fun setPlaybackListener(playbackListener: PlaybackListener?) {
        this.playbackListener = playbackListener
    }

    /**
     * Zeroing repeatsLeft first makes playNextQueued advance to the next queued item instead of
     * replaying. Unlike stopAlert, it does not depend on busy, and it checks the player before
     * TTS.
     */
    fun stopAndClear() {
        repeatsLeft = 0

        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
                playNextQueued()
                ActivityIntents.resetAudioMode(context)
                return
            }
        }

        if (isTtsSpeaking) {
            stopTts()
            playNextQueued()
        }
        ActivityIntents.resetAudioMode(context)
    }

    /**
     * Clears the play history and listener, releases the player and shuts down TTS. Any exception
     * is logged and the remaining steps in the try are skipped.
     */
    fun close() {
        Logger.info(TAG, "com.example.mailapplib.service.SoundVibrateManager: close")
        try {
            lastPlayedTimes.clear()
            playbackListener = null
            releasePlayer()
            tts.stop()
            tts.shutdown()
            ttsReady = false
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Does nothing if startPhoneListening was never called. Otherwise it unregisters whichever of
     * the two listener mechanisms register used.
     */
    fun stopPhoneListening() {
        Log.i(TAG, "MusicService::onCreate()")

        if (phoneListener != null) {
            phoneListener!!.unregister()
        }
    }

    /**
     * One queue entry. BUSY means retry the alert through playAlert, and SPLIT means speak the
     * alert's text.
     */
    private class QueuedAlert {
        var alert: Alert? = null
        var type: QueueType? = null

        enum class QueueType {
            BUSY, SPLIT
        }
    }

    /**
     * Both completion and error advance the queue, so a failed utterance does not stall later
     * alerts.
     */
    private class TtsDoneListener(private val alertManager: AlertSoundManager) : UtteranceProgressListener() {
        override fun onStart(s: String) {
        }

        override fun onDone(s: String) {
            alertManager.playNextQueued()
        }

        override fun onError(s: String) {
            alertManager.playNextQueued()
        }
    }

    /**
     * Serves as the PhoneStateListener before API 31 and registers an inner TelephonyCallback from
     * API 31 on. isPaused is set only by its own pauses, so it resumes only playback it paused.
     */
    private inner class PhoneCallListener() : PhoneStateListener() {
        private val telephony: TelephonyManager?
        private var callback: Api31CallStateListener? = null
        var isPaused: Boolean = false

        init {
            this.telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }

        /**
         * Picks the registration mechanism by SDK level, and unregister mirrors that choice.
         */
        fun register() {
            if (telephony == null) return
            if (Build.VERSION.SDK_INT >= 31) {
                callback = Api31CallStateListener()
                telephony.registerTelephonyCallback(context.getMainExecutor(), callback!!)
            } else {
                @Suppress("deprecation")
                telephony.listen(
                    this,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }
        }

        fun unregister() {
            if (telephony == null) return
            if (Build.VERSION.SDK_INT >= 31) {
                if (callback != null) {
                    telephony.unregisterTelephonyCallback(callback!!)
                }
            } else {
                @Suppress("deprecation")
                telephony.listen(this, PhoneStateListener.LISTEN_NONE)
            }
        }

        /**
         * Any non-idle state pauses a playing sound, and idle resumes it only if this listener
         * paused it. When the alert_during_phone_call preference is on, call changes are ignored
         * entirely.
         */
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            if (player == null) return
            val alertDuringCall = prefs.getBoolean("alert_during_phone_call", false)
            if (alertDuringCall) return
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    if (this.isPaused) {
                        this.isPaused = false
                        player!!.start()
                    }
                }

                else -> if (player!!.isPlaying) {
                    this.isPaused = true
                    player!!.pause()
                }
            }
        }

        /**
         * Same pause and resume logic as onCallStateChanged, for the TelephonyCallback API,
         * sharing the outer listener's isPaused flag.
         */
        @RequiresApi(Build.VERSION_CODES.S)
        private inner class Api31CallStateListener() : TelephonyCallback(),
            TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                if (player == null) return
                val alertDuringCall = prefs.getBoolean("alert_during_phone_call", false)
                if (alertDuringCall) return
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        if (this@PhoneCallListener.isPaused) {
                            this@PhoneCallListener.isPaused = false
                            player!!.start()
                        }
                    }

                    else -> if (player!!.isPlaying) {
                        this@PhoneCallListener.isPaused = true
                        player!!.pause()
                    }
                }
            }
        }
    }

    companion object {
        private val TAG: String? = AlertSoundManager::class.java.getName()

        private var instance: AlertSoundManager? = null
        /**
         * Detects a call from the audio mode only, so MODE_IN_CALL must be the current mode.
         */
        fun isInCall(context: Context): Boolean {
            val inCallMode = checkInCallMode(context)
            return inCallMode
        }

        /**
         * Any exception while reading the audio mode is treated as not in a call.
         */
        private fun checkInCallMode(context: Context): Boolean {
            try {
                return (context .getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_IN_CALL
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Synchronized on the companion. The context from the first call is kept for the
         * singleton's lifetime, and the contexts of later calls are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): AlertSoundManager {
            var c = if (instance != null) instance else null
            if (c == null) {
                c = AlertSoundManager(context)
                instance = c
            }
            return c
        }

        /**
         * Shared id source, incremented once for each alert built by the play*Alert methods.
         */
        private var alertCounter = 0
    }

    /**
     * Runs after all property initializers above. The first TTS engine sets ttsReady when its init
     * callback fires, whatever the status. If getSystemService throws NullPointerException, the
     * error is logged.
     */
    init {
        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status: Int -> ttsReady = true })

        try {
            this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        } catch (nullPointerException: NullPointerException) {
            nullPointerException.printStackTrace()
            Logger.error(TAG, "Device error: Faulty media player framework")
        }
    }
}
