/*
 * Keeps tasks and voice notes in two in-memory lists, newest first, and mirrors both into a single
 * JSON file under storageDir when one is given. Every method that changes a list takes tasksLock
 * and calls saveToDisk while still holding it, so the file is rewritten from a consistent state.
 * Lookups by text normalize both the query and each title, then take the first substring match.
 * The speech builders read through the locked getters and turn their copies into Polish sentences.
 */
package pl.priviza.core

import java.io.File
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class TaskManager(private val storageDir: File? = null) {

    /**
     * One lock guards both lists; saveToDisk reads tasks and notes without locking, so it must
     * only run under this lock or during construction.
     */
    private val tasksLock = Any()
    private val tasks: MutableList<TaskItem> = mutableListOf()
    private val notes: MutableList<NoteItem> = mutableListOf()

    init {
        // Runs before any other method can be called. An entry that fails to parse is skipped;
        // other read or parse errors are swallowed, and the lists keep whatever was loaded before.
        loadFromDisk()
    }

    // ── Zadania (Tasks) ──────────────────────────────────────────────────────────

    fun addTask(title: String, dueDate: Long? = null, priority: TaskPriority = TaskPriority.NORMAL, category: String = "Ogólne"): TaskItem {
        val item = TaskItem(title = title, dueDate = dueDate, priority = priority, category = category)
        synchronized(tasksLock) {
            // Inserting at index 0 keeps the newest task first, so text lookups hit the most
            // recent match and the speech summaries name recent tasks first.
            tasks.add(0, item)
            saveToDisk()
        }
        return item
    }

    fun completeTask(query: String): TaskItem? {
        synchronized(tasksLock) {
            val q = PolishTaskIntentParser.normalize(query)
            // Only incomplete tasks can match, so repeating the same phrase completes the next
            // matching task instead of touching one already done.
            val index = tasks.indexOfFirst { !it.isCompleted && PolishTaskIntentParser.normalize(it.title).contains(q) }
            if (index != -1) {
                // The copy keeps the id and other fields and only stamps completion.
                val updated = tasks[index].copy(isCompleted = true, completedAt = System.currentTimeMillis())
                tasks[index] = updated
                saveToDisk()
                return updated
            }
            return null
        }
    }

    fun toggleTask(id: String): TaskItem? {
        synchronized(tasksLock) {
            val index = tasks.indexOfFirst { it.id == id }
            if (index != -1) {
                // Both fields read the old state. For an open task this gives isCompleted = true
                // and completedAt = now; for a done task it gives false and null.
                val updated = tasks[index].copy(isCompleted = !tasks[index].isCompleted, completedAt = if (!tasks[index].isCompleted) System.currentTimeMillis() else null)
                tasks[index] = updated
                saveToDisk()
                return updated
            }
            return null
        }
    }

    fun deleteTask(query: String): TaskItem? {
        synchronized(tasksLock) {
            val q = PolishTaskIntentParser.normalize(query)
            // Unlike completeTask, completed tasks also match here, so the newest matching task is
            // removed whatever its state.
            val index = tasks.indexOfFirst { PolishTaskIntentParser.normalize(it.title).contains(q) }
            if (index != -1) {
                val removed = tasks.removeAt(index)
                saveToDisk()
                return removed
            }
            return null
        }
    }

    fun deleteById(id: String): Boolean {
        synchronized(tasksLock) {
            // Removes every entry with this id and only writes the file when something was
            // removed.
            val removed = tasks.removeAll { it.id == id }
            if (removed) saveToDisk()
            return removed
        }
    }

    fun getTasksToday(): List<TaskItem> {
        synchronized(tasksLock) {
            return tasks.filter { !it.isCompleted && it.isDueToday }
        }
    }

    fun getTasksThisWeek(): List<TaskItem> {
        synchronized(tasksLock) {
            return tasks.filter { !it.isCompleted && it.isDueThisWeek }
        }
    }

    fun getAllTasks(): List<TaskItem> {
        synchronized(tasksLock) {
            // Returns a copy, so callers can iterate it after the lock is released.
            return tasks.toList()
        }
    }

    // ── Zapiski głosowe (Voice Notes) ───────────────────────────────────────────

    fun addNote(content: String, category: String = "Zapiski"): NoteItem {
        val note = NoteItem(content = content, category = category)
        synchronized(tasksLock) {
            notes.add(0, note)
            saveToDisk()
        }
        return note
    }

    fun getRecentNotes(limit: Int = 5): List<NoteItem> {
        synchronized(tasksLock) {
            // Newest notes first; a limit above the size returns all of them, and a negative limit
            // makes take throw.
            return notes.take(limit)
        }
    }

    // ── Podsumowania głosowe ──────────────────────────────────────────────────────

    fun formatTodaySpeech(): String {
        val today = getTasksToday()
        if (today.isEmpty()) return "Na dzisiaj nie masz zaplanowanych żadnych zadań. Wszystko zrobione lub masz wolne!"
        
        val count = today.size
        // Only the counts 2 to 4 get "zadania". Any other count, such as 5 or 12, gets "zadań".
        val intro = if (count == 1) "jedno zadanie" else if (count in 2..4) "$count zadania" else "$count zadań"
        
        val descriptions = today.take(3).joinToString(", ") { it.title }
        // With 5 tasks, three titles are read out and the suffix is " i jeszcze 2 inne".
        val suffix = if (today.size > 3) " i jeszcze ${today.size - 3} inne" else ""
        
        return "Na dzisiaj masz $intro: $descriptions$suffix."
    }

    fun formatWeekSpeech(): String {
        val week = getTasksThisWeek()
        if (week.isEmpty()) return "W tym tygodniu nie masz żadnych pilnych zadań w harmonogramie."

        val count = week.size
        val intro = if (count == 1) "jedno zadanie" else if (count in 2..4) "$count zadania" else "$count zadań"
        
        // At most four tasks are spoken, with no mention of any others.
        val descriptions = week.take(4).joinToString(", ") { task ->
            task.dueDate?.let {
                // EEEE gives the full Polish weekday name in the JVM default time zone; a task
                // without a dueDate is read as its title alone.
                val sdf = SimpleDateFormat("EEEE", java.util.Locale.forLanguageTag("pl"))
                "${task.title} w ${sdf.format(java.util.Date(it))}"
            } ?: task.title
        }
        
        return "W tym tygodniu masz zaplanowane $intro: $descriptions."
    }

    fun formatNotesSpeech(): String {
        val recent = getRecentNotes(3)
        if (recent.isEmpty()) return "Nie masz jeszcze żadnych zapisanych notatek."
        
        // Up to three notes are joined with ". ", newest first.
        val items = recent.joinToString(". ") { it.content }
        return "Twoje ostatnie zapiski to: $items."
    }

    // ── System Persistence ──────────────────────────────────────────────────────

    private fun saveToDisk() {
        // Without a storage directory the manager is memory-only and nothing is persisted.
        val dir = storageDir ?: return
        try {
            val file = File(dir, "tasks_storage.json")
            val rootObj = JSONObject()

            val tasksArray = JSONArray()
            for (task in tasks) {
                val tObj = JSONObject()
                tObj.put("id", task.id)
                tObj.put("title", task.title)
                // Null optional fields are left out, and loadFromDisk uses has() to turn a missing
                // key back into null.
                if (task.dueDate != null) tObj.put("dueDate", task.dueDate)
                tObj.put("isCompleted", task.isCompleted)
                // Stored by enum name and read back with valueOf, so renaming a constant makes the
                // stored tasks with that priority fail to load.
                tObj.put("priority", task.priority.name)
                tObj.put("category", task.category)
                tObj.put("createdAt", task.createdAt)
                if (task.completedAt != null) tObj.put("completedAt", task.completedAt)
                tasksArray.put(tObj)
            }
            rootObj.put("tasks", tasksArray)

            val notesArray = JSONArray()
            for (note in notes) {
                val nObj = JSONObject()
                nObj.put("id", note.id)
                nObj.put("content", note.content)
                nObj.put("category", note.category)
                nObj.put("createdAt", note.createdAt)
                notesArray.put(nObj)
            }
            rootObj.put("notes", notesArray)

            // The whole file is rewritten on each change. A write error is swallowed, so memory
            // can be ahead of disk until the next successful save.
            file.writeText(rootObj.toString())
        } catch (e: Exception) { }
    }

    private fun loadFromDisk() {
        val dir = storageDir ?: return
        try {
            val file = File(dir, "tasks_storage.json")
            // A missing file leaves both lists empty, which is the normal first-run case.
            if (!file.exists()) return
            val rootObj = JSONObject(file.readText())

            // If the "tasks" key is absent, the list is left as it is rather than cleared.
            val tasksArray = rootObj.optJSONArray("tasks")
            if (tasksArray != null) {
                tasks.clear()
                for (i in 0 until tasksArray.length()) {
                    // This call is outside runCatching, so a non-object entry ends the whole load
                    // here and the notes section never runs.
                    val tObj = tasksArray.getJSONObject(i)
                    // A task with no id or title, or with an unknown priority name, is skipped.
                    // Missing optional keys fall back to defaults, and a missing createdAt becomes
                    // the load time.
                    runCatching { tasks.add(TaskItem(
                        id = tObj.getString("id"),
                        title = tObj.getString("title"),
                        dueDate = if (tObj.has("dueDate")) tObj.getLong("dueDate") else null,
                        isCompleted = tObj.optBoolean("isCompleted", false),
                        priority = TaskPriority.valueOf(tObj.optString("priority", TaskPriority.NORMAL.name)),
                        category = tObj.optString("category", "Ogólne"),
                        createdAt = tObj.optLong("createdAt", System.currentTimeMillis()),
                        completedAt = if (tObj.has("completedAt")) tObj.getLong("completedAt") else null
                    )) }
                }
            }

            val notesArray = rootObj.optJSONArray("notes")
            if (notesArray != null) {
                // Notes follow the same rules as tasks: an entry without an id or content is
                // skipped.
                notes.clear()
                for (i in 0 until notesArray.length()) {
                    val nObj = notesArray.getJSONObject(i)
                    runCatching { notes.add(NoteItem(
                        id = nObj.getString("id"),
                        content = nObj.getString("content"),
                        category = nObj.optString("category", "Zapiski"),
                        createdAt = nObj.optLong("createdAt", System.currentTimeMillis())
                    )) }
                }
            }
        } catch (e: Exception) { }
    }
}
