package app.alert

import com.pelvofen.mailapplib.R

/**
 * The five steps (-2..2, 0 normal) of an alert's speech settings: speed, pitch and pauses. Each
 * step has the label the settings show and the value the speech engine gets.
 */
object AlertRules {
    /** Steps outside -2..2 count as the nearest end. */
    private fun step(index: Int): Int = index.coerceIn(-2, 2) + 2

    /** A setting's five steps, with the label of each. */
    abstract class Steps(private vararg val labels: Int) {
        fun getStringResId(index: Int): Int = labels[step(index)]
    }

    /** Speech rate. */
    object SpeedOptions : Steps(
        R.string.speed_very_slow, R.string.speed_slow, R.string.speed_normal,
        R.string.speed_fast, R.string.speed_very_fast
    ) {
        private val scales = floatArrayOf(0.5f, 0.75f, 1.0f, 1.5f, 2.0f)

        /** The TextToSpeech speech rate, 1.0 normal. */
        fun getSpeedScale(index: Int): Float = scales[step(index)]
    }

    /** Voice pitch. */
    object PriorityOptions : Steps(
        R.string.pitch_very_low, R.string.pitch_low, R.string.pitch_normal,
        R.string.pitch_high, R.string.pitch_very_high
    ) {
        private val scales = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f)

        /** The TextToSpeech pitch, 1.0 normal. */
        fun getVolumeScale(index: Int): Float = scales[step(index)]
    }

    /** Pauses between the parts of the spoken text (one part per line). */
    object TextLengthOptions : Steps(
        R.string.pauses_very_short, R.string.pauses_short, R.string.pauses_normal,
        R.string.pauses_long, R.string.pauses_very_long
    ) {
        /** What joins two parts: the engine pauses longer at more punctuation. */
        private val separators = arrayOf(" ", ", ", ". ", ". . ", ". . . . ")

        /** The text with its blank lines dropped and its lines joined by the step's pause. */
        fun formatText(index: Int, text: String): String =
            text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(separators[step(index)])
    }
}
