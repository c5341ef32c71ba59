package pl.priviza.core

/**
 * Closed set of voice commands. The add, complete and delete cases carry the parsed title, content
 * or search text, while the query cases carry no data, so a when over them can be exhaustive.
 */
sealed class TaskVoiceIntent {
    data class AddTask(val title: String, val dueDate: Long?, val priority: TaskPriority) : TaskVoiceIntent()
    data class AddNote(val content: String) : TaskVoiceIntent()
    data class CompleteTask(val query: String) : TaskVoiceIntent()
    data class DeleteTask(val query: String) : TaskVoiceIntent()
    object QueryTodayTasks : TaskVoiceIntent()
    object QueryWeekTasks : TaskVoiceIntent()
    object QueryEnvironment : TaskVoiceIntent()
    object QueryNotes : TaskVoiceIntent()
}
