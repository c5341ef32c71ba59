/*
 * Turns a spoken Polish sentence into a TaskVoiceIntent, or returns null when nothing matches.
 * parse normalizes the text and compares it against fixed query phrases, then tries regexes for
 * completing, deleting, noting and adding in that order, and the first hit wins. Completion and
 * deletion match the normalized text, while notes and new tasks match the raw trimmed text so
 * their content keeps its spelling. New-task phrases go to parseTaskDetails, which extracts
 * priority, time and day and relies on getUpcomingDay for weekdays.
 */
package pl.priviza.core

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

object PolishTaskIntentParser {

    /**
     * Produces the lowercase ASCII form used for keyword matching; for example "Co mam na DZIŚ?"
     * becomes "co mam na dzis", because NFD splits "ś" into "s" plus a mark that is stripped, "?"
     * turns into a space, and the trailing space is trimmed.
     */
    internal fun normalize(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        // Normalizacja diakrytyków przez rozkładanie Unicode (NFD) - zamienia np. "ś" na "s" + znak łączący "◌́", a następnie usuwa znaki łączące
        val normalizedUnicode = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // NFD gives "ł" no decomposition, so it survives mark removal and needs its own
        // replacement; without it, the next step would turn it into a space.
        val clean = normalizedUnicode.replace(Regex("\\p{M}+"), "").replace('ł', 'l')
        
        return clean.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
    }

    fun parse(rawText: String): TaskVoiceIntent? {
        val t = normalize(rawText)

        // Semantic functional queries (Queries)
        val queryDayPhrases = listOf("co mam na dzis", "co dzis", "jakie mam zadania na dzis", "zadania na dzis", "zadania na dzisiaj", "co mam dzisiaj do zrobienia", "co mam na dzisiaj")
        // Queries need the whole normalized sentence to match exactly, so any extra word makes the
        // sentence fall through to the action regexes.
        if (t in queryDayPhrases) return TaskVoiceIntent.QueryTodayTasks

        val queryWeekPhrases = listOf("co mam na ten tydzien", "zadania na ten tydzien", "zadania na tydzien", "co w tym tygodniu", "przeglad tygodnia", "harmonogram tygodnia", "plan na tydzien")
        if (t in queryWeekPhrases) return TaskVoiceIntent.QueryWeekTasks

        val queryNotesPhrases = listOf("przeczytaj moje notatki", "jakie mam notatki", "przeczytaj zapiski", "co mam w zapiskach", "pokaz notatki", "moje zapiski")
        if (t in queryNotesPhrases) return TaskVoiceIntent.QueryNotes

        val queryEnvPhrases = listOf("co tam w otoczeniu", "jaki jest stan otoczenia", "co widzisz", "obserwacje otoczenia", "dane z otoczenia", "co slychac w otoczeniu")
        if (t in queryEnvPhrases) return TaskVoiceIntent.QueryEnvironment

        // Detect actions using structured regexes (to accurately extract and cleanly get the title)
        val completeRegex = Regex("^(?:oznacz|zrobione|ukonczone|odhacz|zrobilem)?\\s*(?:zadanie)?\\s*(.+?)\\s*(?:jako zrobione|jako wykonane|jako gotowe|zrobione)$")
        // Completion is tried first, so a sentence ending in "zrobione" becomes CompleteTask
        // whatever verb starts it. The two fallbacks catch "zrobilem zadanie X" and "odhacz X"
        // without a trailing "jako ..." suffix. Example: "oznacz zakupy jako zrobione" gives group
        // 1 "zakupy".
        val completeMatch = completeRegex.find(t) ?: Regex("^zrobilem zadanie (.+)$").find(t) ?: Regex("^odhacz (.+)$").find(t)
        if (completeMatch != null) {
            val name = completeMatch.groupValues[1].trim()
            // This rejects leftovers when no real name was spoken: "zadanie jako zrobione" leaves
            // "jako" in group 1, because the lazy group must take at least one character before
            // the closing "zrobione".
            if (name.isNotBlank() && name !in listOf("jako", "zadanie")) {
                return TaskVoiceIntent.CompleteTask(name)
            }
        }

        // Custom format: "usun (zadanie) ___"
        val deleteRegex = Regex("^(?:usun|skasuj|wykasuj|wyrzuc)\\s*(?:zadanie)?\\s*(.+)$")
        // Example: "usun zadanie mleko" yields "mleko". When nothing follows "zadanie",
        // backtracking skips the optional word, so "usun zadanie" alone yields the name "zadanie".
        val deleteMatch = deleteRegex.find(t)
        if (deleteMatch != null) {
            val name = deleteMatch.groupValues[1].trim()
            if (name.isNotBlank()) {
                return TaskVoiceIntent.DeleteTask(name)
            }
        }

        // custom format: "zanotuj / zapisz notatke / nowa notatka / zapisz mysl :___"
        val noteRegex = Regex("^(?:zanotuj|zapisz notatk[eę]|zapisz my[sś]l|zapisz uwag[eę]|nowa notatka)\\s*:?\\s*(.+)$", RegexOption.IGNORE_CASE)
        // This matches on the raw text, so the note keeps its case and diacritics; the prefix may
        // be in any case, with or without Polish letters.
        val noteMatch = noteRegex.find(rawText.trim())
        if (noteMatch != null) {
            val content = noteMatch.groupValues[1].trim()
            if (content.isNotBlank()) {
                return TaskVoiceIntent.AddNote(content)
            }
        }

        // custom format: "dodaj zadanie / przypomnij mi / przypomnij mi o / zapisz zadanie ___"
        val addTaskRegex = Regex(
            "^(?:dodaj zadanie|przypomnij mi o|przypomnij mi|zapisz zadanie|nowe zadanie|dodaj do zrobienia)\\s*(.+)$",
            RegexOption.IGNORE_CASE
        )
        // "przypomnij mi o" is listed before "przypomnij mi", so the "o" is consumed by the prefix
        // and does not reach the title. Any non-empty remainder becomes AddTask, which is the last
        // check before null.
        val addTaskMatch = addTaskRegex.find(rawText.trim())
        if (addTaskMatch != null) {
            val fullPhrase = addTaskMatch.groupValues[1].trim()
            return parseTaskDetails(fullPhrase)
        }

        return null
    }

    /**
     * Turns priority words, a clock time and one day phrase into priority and dueDate, and strips
     * them from the title. Detection runs on the normalized phrase, while removal runs on
     * cleanedTitle, which keeps the raw spelling. Example: "zakupach jutro o 16" finds 16:00,
     * takes the jutro branch for tomorrow at 16:00:00 and leaves the title "Zakupach".
     */
    private fun parseTaskDetails(phrase: String): TaskVoiceIntent.AddTask {
        val normalizedPhrase = normalize(phrase)
        val calendar = Calendar.getInstance()
        
        var dueDate: Long? = null
        var cleanedTitle = phrase
        var priority = TaskPriority.NORMAL

        // Priority
        if (normalizedPhrase.contains("pilne") || normalizedPhrase.contains("wazne") || normalizedPhrase.contains("priorytet")) {
            priority = TaskPriority.HIGH
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(pilne|ważne|priorytet)\\b"), "").trim()
        }

        // Time parsing: "o 16", "o 16:15"
        val timeRegex = Regex("(?i)\\bo\\s*(\\d{1,2})(?::(\\d{2}))?\\b")
        // Only the first match sets the hour and minute, but every match is removed from the
        // title. A bare hour gives minute 0, and the trailing \b stops a match inside a
        // three-digit number.
        val timeMatch = timeRegex.find(cleanedTitle)
        var targetHour: Int? = null
        var targetMinute: Int? = null
        if (timeMatch != null) {
            targetHour = timeMatch.groupValues[1].toIntOrNull()
            targetMinute = timeMatch.groupValues[2].toIntOrNull() ?: 0
            cleanedTitle = cleanedTitle.replace(timeRegex, "").trim()
        }

        // Date parsing: "dzisiaj", "jutro", "na jutro", "pojutrze", "na pojutrze", "w piątek", "w poniedziałek", etc.
        if (normalizedPhrase.contains("dzis") || normalizedPhrase.contains("dzisiaj")) {
            // Only the first matching day phrase applies, in the order written here; the today
            // branch keeps the current date.
            calendar.set(Calendar.HOUR_OF_DAY, targetHour ?: 20) // domyślnie ustawiamy na jakaś przyszła godzinę przypomnienia dzisiaj
            calendar.set(Calendar.MINUTE, targetMinute ?: 0)
            calendar.set(Calendar.SECOND, 0)
            dueDate = calendar.timeInMillis
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(na dzisiaj|na dziś|dzisiaj|dziś)\\b"), "").trim()
        } else if (normalizedPhrase.contains("pojutrze")) {
            // checked before "jutro", which is a substring of "pojutrze"
            calendar.add(Calendar.DAY_OF_YEAR, 2)
            calendar.set(Calendar.HOUR_OF_DAY, targetHour ?: 10)
            calendar.set(Calendar.MINUTE, targetMinute ?: 0)
            calendar.set(Calendar.SECOND, 0)
            dueDate = calendar.timeInMillis
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(na pojutrze|pojutrze)\\b"), "").trim()
        } else if (normalizedPhrase.contains("jutro")) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            calendar.set(Calendar.HOUR_OF_DAY, targetHour ?: 10) // domyślna godzina: 10:00
            calendar.set(Calendar.MINUTE, targetMinute ?: 0)
            calendar.set(Calendar.SECOND, 0)
            dueDate = calendar.timeInMillis
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(na jutro|jutro)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w piatek") || normalizedPhrase.contains("w ten piatek")) {
            // Weekday branches use getUpcomingDay. Friday defaults to 17:00, the weekend days to
            // 11:00 and the other weekdays to 10:00.
            dueDate = getUpcomingDay(Calendar.FRIDAY, targetHour ?: 17, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w ten piątek|w piątek)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w poniedzialek")) {
            dueDate = getUpcomingDay(Calendar.MONDAY, targetHour ?: 10, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w poniedziałek)\\b"), "").trim()
        } else if (normalizedPhrase.contains("we wtorek")) {
            dueDate = getUpcomingDay(Calendar.TUESDAY, targetHour ?: 10, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(we wtorek)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w srode")) {
            dueDate = getUpcomingDay(Calendar.WEDNESDAY, targetHour ?: 10, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w środę|w srode)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w czwartek")) {
            dueDate = getUpcomingDay(Calendar.THURSDAY, targetHour ?: 10, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w czwartek)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w sobote")) {
            dueDate = getUpcomingDay(Calendar.SATURDAY, targetHour ?: 11, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w sobotę|w sobote)\\b"), "").trim()
        } else if (normalizedPhrase.contains("w niedziele")) {
            dueDate = getUpcomingDay(Calendar.SUNDAY, targetHour ?: 11, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(w niedzielę|w niedziele)\\b"), "").trim()
        } else if (normalizedPhrase.contains("na ten tydzien") || normalizedPhrase.contains("w tym tygodniu")) {
            // Friday of this week
            dueDate = getUpcomingDay(Calendar.FRIDAY, targetHour ?: 17, targetMinute ?: 0)
            cleanedTitle = cleanedTitle.replace(Regex("(?i)\\b(na ten tydzień|na ten tydzien|w tym tygodniu)\\b"), "").trim()
        }

        // Cleanup leftover leading words ("o ", "ze ", "aby ", "by ", "na ") left in title after extracting date/time
        cleanedTitle = cleanedTitle.replace(Regex("^(o|ze|aby|by|ze|na)\\s+", RegexOption.IGNORE_CASE), "").trim()
        // If removing the date and time words leaves nothing, the whole phrase is used; for
        // example "jutro" alone becomes the title "Jutro", still due tomorrow at 10:00.
        if (cleanedTitle.isBlank()) {
            cleanedTitle = phrase.trim()
        }
        // Capitalize first character of the title
        if (cleanedTitle.isNotEmpty()) {
            cleanedTitle = cleanedTitle.replaceFirstChar { 
                if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() 
            }
        }

        return TaskVoiceIntent.AddTask(title = cleanedTitle, dueDate = dueDate, priority = priority)
    }

    /**
     * Starts from today at the given hour and minute and steps one day at a time until the weekday
     * matches and the moment lies after now. Example: Friday 17:00 requested on a Friday at 16:00
     * returns today, while at 18:00 it returns the next Friday after seven steps, the most the
     * loop can take.
     */
    private fun getUpcomingDay(targetDayOfWeek: Int, hour: Int, minute: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        
        // Advance to the next matching weekday whose time is still in the future
        while (calendar.get(Calendar.DAY_OF_WEEK) != targetDayOfWeek || calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return calendar.timeInMillis
    }
}
