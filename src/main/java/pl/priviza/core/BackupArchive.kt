package pl.priviza.core

/** Pełny snapshot prywatnego stanu do kopii zapasowej. */
data class BackupArchive(
    val memories: List<Memory>,
    val profile: PersonalityProfile,
    val speechRate: Float,
    val journal: List<BackupDay>,
    val moodHistory: List<MoodSample> = emptyList()
)
