/*
 * Immutable task record with due-date helpers; each helper returns a fixed answer when dueDate is
 * null and otherwise compares it with the current time.
 */
package pl.priviza.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

// Model zadania
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val dueDate: Long? = null, // timestamp — null jeśli nie ma terminu
    val isCompleted: Boolean = false,
    val priority: TaskPriority = TaskPriority.NORMAL,
    val category: String = "Ogólne",
    val reminderMinutesBefore: Int = 15,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
) {
    /**
     * Compares year and day of year, so only the calendar date matters, not the hour.
     */
    val isDueToday: Boolean get() {
        val due = dueDate ?: return false
        val calDue = Calendar.getInstance().also { it.timeInMillis = due }
        val calNow = Calendar.getInstance()
        return calDue.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
               calDue.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)
    }

    val isDueThisWeek: Boolean get() {
        val due = dueDate ?: return false
        val calDue = Calendar.getInstance().also { it.timeInMillis = due }
        val calNow = Calendar.getInstance()
        // Integer division truncates toward zero, so a task due 30 hours ahead gives 1 and one due
        // a few hours ago gives 0; both count.
        val diffDays = (calDue.timeInMillis - calNow.timeInMillis) / (1000 * 60 * 60 * 24)
        return diffDays in 0..7
    }

    fun formatDueDatePolish(): String {
        val due = dueDate ?: return "bez terminu"
        // The Polish locale yields full weekday and month names with 24-hour time.
        val fmt = SimpleDateFormat("EEEE, d MMMM HH:mm", Locale.forLanguageTag("pl"))
        return fmt.format(Date(due))
    }
}
