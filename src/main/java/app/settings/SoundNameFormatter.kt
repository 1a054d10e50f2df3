package app.settings

/** Turns a sound file name (without extension) into the name the sound lists show. */
object SoundNameFormatter {
    /** Underscores become spaces, e.g. "soft_chime" shows as "soft chime". */
    @JvmStatic
    fun format(fileName: String): String = fileName.replace('_', ' ').trim()
}
