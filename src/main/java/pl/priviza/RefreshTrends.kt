package pl.priviza

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun CompanionViewModel.refreshTrends(version: Long) {
    try {
        val trends = withContext(Dispatchers.IO) { buildTrends() }
        // Results from a superseded refresh, or arriving after trends were disabled, are dropped.
        if (version == trendVersion && ui.value.trendsEnabled) mutable.update { it.copy(trends = trends, trendsStatus = "Zakończone dni według czasu telefonu; częściowy dziennik nie mierzy wszystkich rozmów.") }
    } catch (e: CancellationException) { } catch (e: Exception) {
        if (version == trendVersion) mutable.update { it.copy(trends = null, trendsStatus = "Nie można odczytać statystyk. Nie formułuję wniosków z brakujących lub uszkodzonych danych.") }
    }
}
