package app.backup;

/**
 * One alert handed to AlertSoundManager: the sound, volume, repeat, vibration and speech settings
 * copied from an alert, battery or data row, and the text it was raised with.
 */
public final class Alert {
    /** The enabled flag of the last row handed to the sound manager. */
    private static int enabledFlag = 1;

    public int id;
    public int overrideDowntime;
    public boolean overrideSilent;
    public int overrideVolume;
    /** -1 keeps the stream's current volume. */
    public int volume = -1;
    public boolean repeat;
    public int repeatCount;
    /** Milliseconds between repeats; -1 repeats the sound continuously. */
    public int repeatInterval;
    public String soundFile;
    /** 2 silent, 8 bundled sound, 16 user sound file, 32 text to speech, 64 device sound uri. */
    public int soundType;
    public String displayName;
    /** The text the alert was raised with (sender and subject, battery or data message). */
    public String source;
    public int vibrateOnSound;
    public String vibratePattern;
    /** Index of the vibration pattern to repeat from; -1 plays it once. */
    public int vibrateRepeatIndex = -1;
    /** 1 speaks the text after the sound. */
    public int ttsOn;
    public int ttsSpeed;
    public int ttsPauses;
    public int ttsPitch;
    /** SystemClock.elapsedRealtime() of the last play. */
    public long lastPlayed;

    /** How the alert sounds: its sound type. */
    public int getAlertType() {
        return soundType;
    }

    /** -1 (continuous) or the repeat interval while repeat is on, 0 while it is off. */
    public int getRepeatMode() {
        return repeat ? repeatInterval : 0;
    }

    /** 1 when the sound is followed by speech (ttsOn). */
    public int getSplit() {
        return ttsOn;
    }

    /** The text spoken for the alert. */
    public String getText() {
        return source;
    }

    public static int currentMode() {
        return enabledFlag;
    }

    public static void setEnabledFlag(int flag) {
        enabledFlag = flag;
    }
}
