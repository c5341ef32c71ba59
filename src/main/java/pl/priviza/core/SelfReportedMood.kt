/*
 * Keeps a mood the user declared and offers it as a prompt fragment for thirty minutes by the
 * injected clock. It stores a mood only while enabled, and current() clears it on every read once
 * it is disabled, expired or the clock runs behind. Changing enabled always wipes the stored mood.
 */
package pl.priviza.core

class SelfReportedMood(
    private val clock: () -> Long
) : MoodContextProvider {

    private companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
         */
        const val ACTIVE_FOR_MS = 30 * 60 * 1000L
    }
    private var value: DeclaredMood? = null
    private var declaredAt = 0L

    var enabled = false
        set(allow) {
            field = allow
            clear()
        }

    fun clear() {
        value = null
        declaredAt = 0L
    }

    fun declare(mood: DeclaredMood): Boolean {
        if (!enabled) return false
        val now = clock()
        if (now < 0L) return false
        value = mood
        declaredAt = now
        return true
    }

    fun current(): DeclaredMood? {
        val now = clock()
        // For example, a mood declared at 1,000 ms and read at 1,801,000 ms gives a difference of
        // 1,800,000, which is not below the limit, so it is cleared.
        if (!enabled || now < declaredAt || now - declaredAt >= ACTIVE_FOR_MS) clear()
        return value
    }

    override fun declaredMood(): String = current()?.label.orEmpty()

    /**
     * This is empty when no mood is active, and otherwise a newline-prefixed block that frames the
     * mood as the user's own statement.
     */
    fun prompt(): String = declaredMood().takeIf { it.isNotEmpty() }?.let {
        "\nUżytkownik sam podał w tej sesji samopoczucie: $it. To deklaracja użytkownika, nie obserwacja ani diagnoza. Uwzględnij ją tylko gdy pasuje do pytania. Odpowiadaj empatycznie bez etykiet klinicznych. Nie ustalaj przyczyny, nie udawaj terapeuty ani monitoringu, nie twierdź że kamera lub głos dowodzą emocji."
    }.orEmpty()
}
