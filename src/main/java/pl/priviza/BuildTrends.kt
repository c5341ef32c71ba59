package pl.priviza

import java.time.LocalDate
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import pl.priviza.core.InteractionTrendRules
import pl.priviza.core.InteractionTrends

internal suspend fun CompanionViewModel.buildTrends(): InteractionTrends {
    val today = LocalDate.now()
    // Covers the 14 finished days before today, oldest first, and checks for cancellation once per
    // day.
    val days = (14 downTo 1).map { offset -> currentCoroutineContext().ensureActive(); val date = today.minusDays(offset.toLong()); InteractionTrendRules.daily(date, JSONObject(journal.export(date)).getJSONArray("events")) }
    return InteractionTrendRules.report(days)
}
