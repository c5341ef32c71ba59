/*
 * Draws the settings screen: a header with close, a scrollable tab row, and one scrolling column
 * whose content the selected tab index picks. Dialogs for model import, backup passwords, the
 * journal day, confirmations and legal documents follow after the Surface. Each dialog shows when
 * its caller-held value becomes non-null or true. Apart from the remembered tab index, all state
 * belongs to the caller and arrives as value and change lambda. File choices go out through
 * activity result launchers, and actions go to activity.vm. The shared widgets at the end are also
 * used by the main screen, except the private stepper and password field.
 */
package pl.priviza

import android.Manifest
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.priviza.core.ConversationStyle
import pl.priviza.core.DeclaredMood
import pl.priviza.core.DeviceProfile
import pl.priviza.core.LegalCompliance
import pl.priviza.core.NewsSource
import pl.priviza.core.PresenceState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/** Polskie głosy Piper, które zna SherpaSynthesizer. */
private val voiceChoices = listOf("gosia", "mc_speech")

/**
 * Tab titles in display order. Each title's index is the key matched in the when below: indices 0
 * to 9 have their own panels, and any later index, here the last title, falls to the legal
 * documents branch. Reordering titles without reordering the branches would put the wrong panel
 * under a title.
 */
private val settingsTabs = listOf(
    "Modele", "Głos", "Osobowość", "Urządzenie", "Kamery", "Inicjatywa",
    "Dziennik", "Nastrój", "Kopia", "Internet", "Dokumenty",
)

/** Tytuły dokumentów prawnych z ich treścią z LegalCompliance. */
private val legalTexts = linkedMapOf(
    "Polityka prywatności" to LegalCompliance.PRIVACY_SUMMARY,
    "Regulamin" to LegalCompliance.TERMS_SUMMARY,
    "Przejrzystość AI" to LegalCompliance.AI_TRANSPARENCY_INFO,
    "Dostępność" to LegalCompliance.ACCESSIBILITY_INFO,
    "Usługodawca" to """
        ${LegalCompliance.COMPANY_NAME}
        ${LegalCompliance.ADDRESS}, ${LegalCompliance.COUNTRY}
        Adres do korespondencji: ${LegalCompliance.BUSINESS_CORRESPONDENCE_ADDRESS}
        KRS: ${LegalCompliance.KRS}, NIP: ${LegalCompliance.NIP}, REGON: ${LegalCompliance.REGON}
        Kapitał zakładowy: ${LegalCompliance.SHARE_CAPITAL}
        Kontakt: ${LegalCompliance.CUSTOMER_SUPPORT_EMAIL}, ${LegalCompliance.CUSTOMER_SUPPORT_PHONE}
        Strona: ${LegalCompliance.DOMAIN}
        Prawo właściwe: ${LegalCompliance.APPLICABLE_LAW}
        Regulamin ${LegalCompliance.TERMS_VERSION}, polityka prywatności ${LegalCompliance.PRIVACY_POLICY_VERSION}, karta systemu AI ${LegalCompliance.AI_SYSTEM_CARD_VERSION}, obowiązują od ${LegalCompliance.EFFECTIVE_DATE}
    """.trimIndent(),
)

/**
 * Divides by 1,048,576, so the unit is binary megabytes with one decimal; 5,242,880 bytes gives
 * 5.0. The decimal separator follows the default locale.
 */
private fun megabytes(bytes: Long) = "%.1f MB".format(bytes / 1_048_576.0)

/**
 * Accepts only ISO yyyy-MM-dd days. Any parse failure becomes null, which the day fields below use
 * both for their error state and to enable confirmation.
 */
private fun isoDay(text: String) = runCatching { LocalDate.parse(text) }.getOrNull()

/**
 * Panele ustawień pokazywane, gdy settingsOpen jest prawdą. Stan zapamiętany w MainActivity
 * przychodzi jako wartość z funkcją zmiany; wybory plików idą przez launchery aktywności.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsPanels(
    activity: MainActivity,
    ui: UiState,
    onClose: () -> Unit,
    cameraAddress: String, onCameraAddressChange: (String) -> Unit,
    usbCameraId: String?, onUsbCameraIdChange: (String?) -> Unit,
    cameraPermission: ActivityResultLauncher<String>,
    signerFile: ActivityResultLauncher<Array<String>>,
    modelImport: ActivityResultLauncher<Array<String>>,
    pendingModelFileName: String?, onPendingModelFileNameChange: (String?) -> Unit,
    modelPack: Boolean, onModelPackChange: (Boolean) -> Unit,
    pendingModelUpdateId: String?, onPendingModelUpdateIdChange: (String?) -> Unit,
    pendingModelUri: Uri?, onPendingModelUriChange: (Uri?) -> Unit,
    modelSignatureRequired: Boolean, onModelSignatureRequiredChange: (Boolean) -> Unit,
    usageExport: ActivityResultLauncher<String>,
    backupSave: ActivityResultLauncher<String>,
    backupOpen: ActivityResultLauncher<Array<String>>,
    backupUri: Uri?, onBackupUriChange: (Uri?) -> Unit,
    backupPassword: String, onBackupPasswordChange: (String) -> Unit,
    backupPasswordConfirmation: String, onBackupPasswordConfirmationChange: (String) -> Unit,
    backupImport: Boolean, onBackupImportChange: (Boolean) -> Unit,
    backupIncludeJournal: Boolean, onBackupIncludeJournalChange: (Boolean) -> Unit,
    backupIncludeMoods: Boolean, onBackupIncludeMoodsChange: (Boolean) -> Unit,
    backupImportEntries: Set<String>, onBackupImportEntriesChange: (Set<String>) -> Unit,
    backupImportProfile: Boolean, onBackupImportProfileChange: (Boolean) -> Unit,
    backupImportJournal: Boolean, onBackupImportJournalChange: (Boolean) -> Unit,
    backupImportMoods: Boolean, onBackupImportMoodsChange: (Boolean) -> Unit,
    legalDocument: String?, onLegalDocumentChange: (String?) -> Unit,
    journalPickerOpen: Boolean, onJournalPickerOpenChange: (Boolean) -> Unit,
    journalDay: String, onJournalDayChange: (String) -> Unit,
    journalDeleteOpen: Boolean, onJournalDeleteOpenChange: (Boolean) -> Unit,
    journalClearOpen: Boolean, onJournalClearOpenChange: (Boolean) -> Unit,
    journalExport: ActivityResultLauncher<String>,
    moodClearOpen: Boolean, onMoodClearOpenChange: (Boolean) -> Unit,
    moodExportDate: String, onMoodExportDateChange: (String) -> Unit,
    moodExport: ActivityResultLauncher<String>,
) {
    val vm = activity.vm
    // The selected tab survives configuration changes through rememberSaveable and starts at the
    // models tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // While the settings are composed, system back closes them instead of leaving the activity.
    BackHandler(onBack = onClose)

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Ustawienia", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
                TextButton(onClick = onClose) { Text("Zamknij") }
            }
            // Tapping a tab only changes the index; the content below recomposes from it.
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
                settingsTabs.forEachIndexed { index, title ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                }
            }
            // A single scroll state serves every tab, so the offset carries over when switching
            // tabs.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (tab) {
                    // Modele lokalne: stan, import pliku lub paczki, sprawdzanie, wycofanie i klucze podpisu.
                    0 -> {
                        // The status line shows even when no operation is running.
                        Text(ui.modelOperationStatus)
                        if (ui.modelOperationBusy) {
                            val total = ui.modelTransferTotal
                            // Zero total means the size is not known yet, so no ratio is drawn.
                            if (total > 0) {
                                // The ratio is clamped to 0..1, so a done count above the total
                                // still draws a full bar; 512 MB done of 1024 MB gives 0.5.
                                LinearProgressIndicator(
                                    progress = { (ui.modelTransferDone.toFloat() / total).coerceIn(0f, 1f) },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Text("${megabytes(ui.modelTransferDone)} z ${megabytes(total)}")
                            } else {
                                // Without a known size the bar runs indeterminate and no byte
                                // counts are shown.
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            // Cancelling is offered only while an operation is busy.
                            OutlinedButton(onClick = vm::cancelModelOperation) { Text("Przerwij operację") }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = vm::refreshModelInventory) { Text("Odśwież stan modeli") }
                            OutlinedButton(onClick = vm::retryModelRecovery) { Text("Odzyskaj przerwaną wymianę") }
                        }
                        // One card per bundle in the inventory, each with its own import, SHA
                        // check and optional rollback.
                        ui.modelInventory.forEach { item ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(item.bundle.title, style = MaterialTheme.typography.titleMedium)
                                    // Present files are counted against the bundle's entry count,
                                    // for example 2/3, followed by the total size on disk.
                                    Text("Pliki: ${item.present}/${item.bundle.entries.size} • ${megabytes(item.totalBytes)}")
                                    Text(item.status)
                                    Text(item.bundle.licenseNote, style = MaterialTheme.typography.bodySmall)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Import records the target bundle and its default pack
                                        // mode before opening a picker for any file type. The
                                        // import dialog further down appears only after both a
                                        // picked URI and this id are set.
                                        Button(
                                            onClick = {
                                                onPendingModelUpdateIdChange(item.bundle.id)
                                                // Bundles kept in a directory come only as a pack.
                                                onModelPackChange(item.bundle.directory)
                                                modelImport.launch(arrayOf("*/*"))
                                            },
                                        ) { Text("Importuj") }
                                        OutlinedButton(onClick = { vm.verifyLocalModel(item.bundle.id) }) { Text("Sprawdź SHA") }
                                        // Rollback is offered only when the inventory reports a
                                        // replaced version to return to.
                                        if (item.rollback) {
                                            OutlinedButton(onClick = { vm.rollbackLocalModel(item.bundle.id) }) { Text("Wycofaj wymianę") }
                                        }
                                    }
                                }
                            }
                        }
                        HorizontalDivider()
                        Text("Klucze podpisu paczek", style = MaterialTheme.typography.titleMedium)
                        // Picks a public key file for any type; the result comes back as
                        // ui.modelSignerPreview for approval.
                        OutlinedButton(onClick = { signerFile.launch(arrayOf("*/*")) }) { Text("Wybierz publiczny klucz") }
                        // A previewed key is not trusted until it is approved; approving or
                        // rejecting goes to the view model.
                        ui.modelSignerPreview?.let { signer ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp)) {
                                    Text("Nowy klucz, odcisk SHA-256:")
                                    Text(signer.fingerprint, style = MaterialTheme.typography.bodySmall)
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Button(onClick = vm::approveModelSigner) { Text("Zatwierdź klucz") }
                                        OutlinedButton(onClick = vm::dismissModelSigner) { Text("Odrzuć klucz") }
                                    }
                                }
                            }
                        }
                        ui.trustedModelSigners.forEach { signer ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Only the first 16 characters of the fingerprint are shown, but
                                // revoking uses the full fingerprint.
                                Text(signer.fingerprint.take(16) + "…", Modifier.weight(1f).padding(top = 12.dp))
                                TextButton(onClick = { vm.revokeModelSigner(signer.fingerprint) }) { Text("Usuń zaufanie") }
                            }
                        }
                    }
                    // Model językowy, głos, tempo mowy i próbka głosu.
                    1 -> {
                        Text(ui.status)
                        Text("Model językowy: ${ui.llmSize}", style = MaterialTheme.typography.titleMedium)
                        // The language model choices are the keys of vm.llmFiles, each label being
                        // the key itself.
                        ChoiceChips(vm.llmFiles.keys, ui.llmSize, { it }, vm::selectLlm)
                        Text("Głos: ${ui.voiceName}", style = MaterialTheme.typography.titleMedium)
                        ChoiceChips(voiceChoices, ui.voiceName, { it }, vm::selectVoice)
                        // The rate is shown with two decimals, so 0.95 reads as "0.95".
                        Text("Tempo mowy: ${"%.2f".format(ui.speechRate)}")
                        // 0.8–1.1 is the range an encrypted backup accepts for the rate.
                        Slider(value = ui.speechRate, onValueChange = vm::setSpeechRate, valueRange = 0.8f..1.1f)
                        // Plays a sample with the currently selected voice and rate.
                        OutlinedButton(onClick = vm::previewVoice) { Text("Posłuchaj próbki głosu") }
                    }
                    // Osobowość rozmówcy.
                    2 -> {
                        // Each control copies this snapshot with one field changed and sends the
                        // whole profile, so setPersonality always receives a complete profile.
                        val profile = ui.personality
                        Text("Styl rozmowy", style = MaterialTheme.typography.titleMedium)
                        ChoiceChips(ConversationStyle.entries, profile.style, { it.label }) { vm.setPersonality(profile.copy(style = it)) }
                        // The sliders use the default 0..1 range, and the fraction is shown as a
                        // rounded percent; 0.354 reads 35%.
                        Text("Humor: ${(profile.humor * 100).roundToInt()}%")
                        Slider(value = profile.humor, onValueChange = { vm.setPersonality(profile.copy(humor = it)) })
                        Text("Rozmowność: ${(profile.talkativeness * 100).roundToInt()}%")
                        Slider(value = profile.talkativeness, onValueChange = { vm.setPersonality(profile.copy(talkativeness = it)) })
                        Text("Inicjatywa: ${(profile.initiative * 100).roundToInt()}%")
                        Slider(value = profile.initiative, onValueChange = { vm.setPersonality(profile.copy(initiative = it)) })
                        SwitchRow("Jestem pełnoletni", profile.adult) {
                            // Turning adult off also clears flirt consent through it &&
                            // flirtConsent. Turning it on keeps the previous consent, which is
                            // false after an earlier switch off.
                            vm.setPersonality(profile.copy(adult = it, flirtConsent = it && profile.flirtConsent))
                        }
                        SwitchRow("Zgoda na delikatny flirt", profile.flirtConsent) {
                            vm.setPersonality(profile.copy(flirtConsent = it))
                        }
                    }
                    // Profil urządzenia, tryb stacjonarny i diagnostyka z eksportem.
                    3 -> {
                        Text(ui.deviceStatus)
                        Text("Plan: ${ui.devicePlan.label}")
                        val resources = ui.resources
                        // Only readings the system provided are joined with bullets; when none are
                        // present, a fallback sentence is shown instead.
                        Text(
                            listOfNotNull(
                                resources.batteryPercent?.let { "Bateria $it%" },
                                resources.charging?.let { if (it) "ładowanie" else "bez ładowania" },
                                resources.availableRam?.let { "wolna RAM ${megabytes(it)}" },
                            ).joinToString(" • ").ifEmpty { "Brak odczytów systemu" }
                        )
                        Text("Profil urządzenia", style = MaterialTheme.typography.titleMedium)
                        // Device profile chips are labelled by each profile's label.
                        ChoiceChips(DeviceProfile.entries, ui.deviceProfile, { it.label }, vm::setDeviceProfile)
                        SwitchRow("Tryb stacjonarny (ekran nie gaśnie)", ui.stationaryEnabled, onChange = vm::setStationaryEnabled)
                        SwitchRow("Diagnostyka zużycia zasobów", ui.diagnosticsEnabled) { vm.setDiagnosticsEnabled(it) }
                        if (ui.diagnosticsEnabled) {
                            // The peak PSS part is appended only when a peak is known.
                            Text("Próbek: ${ui.metricCount}" + (ui.peakProcessPss?.let { " • szczyt PSS ${megabytes(it)}" } ?: ""))
                            val format = DateTimeFormatter.ofPattern("HH:mm:ss")
                            // Each metric line starts with its time in the system zone as
                            // HH:mm:ss. Missing readings are skipped, and CPU is shown with no
                            // decimals.
                            ui.deviceMetrics.forEach { metric ->
                                Text(
                                    listOfNotNull(
                                        Instant.ofEpochMilli(metric.time).atZone(ZoneId.systemDefault()).format(format),
                                        metric.processPss?.let { "PSS ${megabytes(it)}" },
                                        metric.javaHeap?.let { "Java ${megabytes(it)}" },
                                        metric.nativeHeap?.let { "natywna ${megabytes(it)}" },
                                        metric.cpuPercent?.let { "CPU ${"%.0f".format(it)}%" },
                                    ).joinToString(" • "),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The save picker opens only when prepareMetricExport returns true,
                            // and the suggested file name carries today's date.
                            OutlinedButton(onClick = {
                                if (vm.prepareMetricExport()) usageExport.launch("diagnostyka-${LocalDate.now()}.json")
                            }) { Text("Eksportuj diagnostykę") }
                        }
                    }
                    // Kamery: tylna, USB, Wi-Fi, podgląd klatki i analiza obecności.
                    4 -> {
                        Text(ui.cameraStatus)
                        // The latest frame is scaled to fit within the full width and at most 240
                        // dp of height.
                        ui.cameraFrame?.let { frame ->
                            Image(
                                bitmap = frame.asImageBitmap(),
                                contentDescription = "Bieżąca klatka kamery",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                            )
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The rear camera clears the USB selection before asking for the
                            // CAMERA permission. The USB chips below set their id before making
                            // the same request.
                            Button(onClick = {
                                onUsbCameraIdChange(null)
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }) { Text("Tylna kamera") }
                            OutlinedButton(onClick = vm::refreshUsbCameras) { Text("Szukaj kamer USB") }
                            OutlinedButton(onClick = vm::stopCamera) { Text("Wyłącz kamerę") }
                        }
                        // One chip per USB camera id, selected when it equals the caller's
                        // usbCameraId.
                        ui.usbCameras.forEach { id ->
                            FilterChip(
                                selected = usbCameraId == id,
                                onClick = {
                                    onUsbCameraIdChange(id)
                                    cameraPermission.launch(Manifest.permission.CAMERA)
                                },
                                label = { Text("Kamera USB $id") },
                            )
                        }
                        OutlinedTextField(
                            value = cameraAddress,
                            onValueChange = onCameraAddressChange,
                            label = { Text("Adres kamery Wi-Fi (http, https, rtsp)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The address is passed exactly as typed; this screen does no checking of
                        // the scheme.
                        OutlinedButton(onClick = { vm.startWifiCamera(cameraAddress) }) { Text("Połącz z kamerą Wi-Fi") }
                        OutlinedButton(onClick = vm::describeCamera) { Text("Opisz obraz") }
                        HorizontalDivider()
                        SwitchRow("Analiza obecności", ui.presenceEnabled, onChange = vm::setPresenceEnabled)
                        Text(ui.presenceStatus)
                        if (ui.presenceEnabled) {
                            val evidence = ui.presence
                            // Maps each PresenceState to its Polish word; the when must cover any
                            // new state.
                            val state = when (evidence.state) {
                                PresenceState.UNKNOWN -> "nieznana"
                                PresenceState.POSSIBLE -> "możliwa"
                                PresenceState.LIKELY -> "prawdopodobna"
                                PresenceState.NO_DETECTION -> "nie wykryto"
                            }
                            // The score is shown as a rounded percent next to position, posture,
                            // activity and processing time.
                            Text(
                                "Obecność: $state • pewność ${(evidence.score * 100).roundToInt()}% • " +
                                    "pozycja ${evidence.position} • postawa ${evidence.posture} • " +
                                    "aktywność ${evidence.activity} • ${evidence.processingMs} ms"
                            )
                        }
                    }
                    // Inicjatywa: zgoda, dostępność, godziny ciszy, limit i decyzje.
                    5 -> {
                        SwitchRow("Inicjatywa asystenta", ui.initiativeEnabled, onChange = vm::setInitiativeEnabled)
                        Text(ui.initiativeReason.label)
                        // Declaring availability goes through the view model's declareAvailable
                        // with the switch value.
                        SwitchRow("Jestem dostępny (10 minut)", ui.available, onChange = vm::declareAvailable)
                        // Each stepper copies this snapshot with one field changed, so the other
                        // settings are sent back unchanged.
                        val settings = ui.initiativeSettings
                        // Quiet hours are whole hours from 0 to 23. The steppers stop at the ends
                        // instead of wrapping, and nothing here requires start to come before end.
                        Stepper("Cisza od godziny", settings.quietStart, 0..23) {
                            vm.setInitiativeSettings(settings.copy(quietStart = it))
                        }
                        Stepper("Cisza do godziny", settings.quietEnd, 0..23) {
                            vm.setInitiativeSettings(settings.copy(quietEnd = it))
                        }
                        // The daily limit steps only between 1 and 3.
                        Stepper("Dzienny limit", settings.dailyLimit, 1..3) {
                            vm.setInitiativeSettings(settings.copy(dailyLimit = it))
                        }
                        SwitchRow("Dopytywanie o wydarzenia (wymaga pamięci)", ui.followUpEnabled, onChange = vm::setFollowUpEnabled)
                        // The recent-decisions heading and list appear only when the view model
                        // has any decisions.
                        if (ui.initiativeDecisions.isNotEmpty()) {
                            Text("Ostatnie decyzje", style = MaterialTheme.typography.titleMedium)
                            ui.initiativeDecisions.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // Dziennik: zgoda, dzień, eksport, usuwanie i statystyki.
                    6 -> {
                        SwitchRow("Dziennik zdarzeń", ui.journalEnabled, onChange = vm::setJournalEnabled)
                        // The status line is left out while its text is empty.
                        if (ui.journalStatus.isNotEmpty()) Text(ui.journalStatus)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Dzień: $journalDay", Modifier.padding(top = 12.dp))
                            // The day changes only through the picker dialog further down, which
                            // stores a normalized ISO day.
                            TextButton(onClick = { onJournalPickerOpenChange(true) }) { Text("Zmień dzień") }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The suggested export file name carries the selected day.
                            OutlinedButton(onClick = { journalExport.launch("dziennik-$journalDay.json") }) { Text("Eksportuj dzień") }
                            // This raises a confirmation flag; the deletion runs from the dialog
                            // further down.
                            OutlinedButton(onClick = { onJournalDeleteOpenChange(true) }) { Text("Usuń dzień") }
                            OutlinedButton(onClick = { onJournalClearOpenChange(true) }) { Text("Usuń cały dziennik") }
                        }
                        HorizontalDivider()
                        SwitchRow("Statystyki interakcji", ui.trendsEnabled, onChange = vm::setTrendsEnabled)
                        Text(ui.trendsStatus)
                        ui.trends?.let { Text(it.comparison) }
                        // Refreshing is offered only while statistics are enabled.
                        if (ui.trendsEnabled) OutlinedButton(onClick = vm::refreshTrends) { Text("Odśwież statystyki") }
                    }
                    // Nastrój: kontekst, deklaracja, historia, eksport dnia i raport.
                    7 -> {
                        SwitchRow("Nastrój w rozmowie", ui.moodEnabled, onChange = vm::setMoodEnabled)
                        Text("Obecny nastrój: " + (ui.declaredMood?.label ?: "nie podano"))
                        // declaredMood may be null, in which case no chip is selected.
                        ChoiceChips(DeclaredMood.entries, ui.declaredMood, { it.label }, vm::declareMood)
                        OutlinedButton(onClick = vm::clearMood) { Text("Zapomnij nastrój") }
                        HorizontalDivider()
                        SwitchRow("Historia samooceny", ui.moodHistoryEnabled, onChange = vm::setMoodHistoryEnabled)
                        Text(ui.moodHistoryStatus)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = vm::refreshMoodHistory) { Text("Pokaż wpisy") }
                            OutlinedButton(onClick = { onMoodClearOpenChange(true) }) { Text("Usuń historię") }
                        }
                        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                        // Each sample shows its local date and time with the mood label, and can
                        // be deleted by its id.
                        ui.moodHistorySamples.forEach { sample ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(
                                    Instant.ofEpochMilli(sample.time).atZone(ZoneId.systemDefault()).format(format) + " • " + sample.mood.label,
                                    Modifier.weight(1f).padding(top = 12.dp),
                                )
                                TextButton(onClick = { vm.deleteMoodSample(sample.id) }) { Text("Usuń wpis") }
                            }
                        }
                        // The field turns to its error state while the text is not a valid ISO
                        // day.
                        OutlinedTextField(
                            value = moodExportDate,
                            onValueChange = onMoodExportDateChange,
                            label = { Text("Dzień eksportu (RRRR-MM-DD)") },
                            singleLine = true,
                            isError = isoDay(moodExportDate) == null,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The suggested file name is built from the export day as typed.
                        OutlinedButton(onClick = { moodExport.launch("nastroj-$moodExportDate.json") }) {
                            Text("Eksportuj dzień samooceny")
                        }
                        SwitchRow("Raport dwóch tygodni", ui.moodTrendsEnabled, onChange = vm::setMoodTrendsEnabled)
                        ui.moodReport?.let { Text(it.text) }
                    }
                    // Szyfrowana kopia zapasowa: zapis, otwarcie, podgląd i przywracanie.
                    8 -> {
                        Text(ui.backupStatus)
                        // The progress bar runs indeterminate while a backup operation is busy.
                        if (ui.backupBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Save and open only pick a file. The password dialog further down
                            // opens once the caller sets backupUri, and backupImport tells the two
                            // cases apart.
                            Button(onClick = { backupSave.launch("priviza.backup") }) { Text("Zapisz kopię") }
                            OutlinedButton(onClick = { backupOpen.launch(arrayOf("*/*")) }) { Text("Otwórz kopię") }
                            // Discard is offered while an operation runs or a preview is loaded.
                            if (ui.backupBusy || ui.backupPreview != null) {
                                OutlinedButton(onClick = vm::discardBackup) { Text("Odrzuć") }
                            }
                        }
                        // The preview lists what the decrypted archive holds, and nothing is
                        // restored until the restore button is pressed.
                        ui.backupPreview?.let { archive ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text("Zawartość kopii", style = MaterialTheme.typography.titleMedium)
                                    archive.memories.forEach { memory ->
                                        CheckRow(memory.text, memory.id in backupImportEntries) { checked ->
                                            onBackupImportEntriesChange(if (checked) backupImportEntries + memory.id else backupImportEntries - memory.id)
                                        }
                                    }
                                    CheckRow("Osobowość: ${archive.profile.style.label}", backupImportProfile, onChange = onBackupImportProfileChange)
                                    // The journal and mood rows show only when the archive holds
                                    // such data, but their flags are still passed to restore
                                    // either way.
                                    if (archive.journal.isNotEmpty()) {
                                        CheckRow("Dziennik: ${archive.journal.size} dni", backupImportJournal, onChange = onBackupImportJournalChange)
                                    }
                                    if (archive.moodHistory.isNotEmpty()) {
                                        CheckRow("Samoocena: ${archive.moodHistory.size} wpisów", backupImportMoods, onChange = onBackupImportMoodsChange)
                                    }
                                    // Restore receives the chosen ids and the three part flags
                                    // exactly as they are checked now.
                                    Button(onClick = { vm.restoreBackup(backupImportEntries, backupImportProfile, backupImportJournal, backupImportMoods) }) {
                                        Text("Przywróć wybrane")
                                    }
                                }
                            }
                        }
                    }
                    // Internet i wybrane portale informacyjne.
                    9 -> {
                        SwitchRow("Dostęp do internetu (wiadomości)", ui.internetEnabled, onChange = vm::setInternetEnabled)
                        Text("Wiadomości pobierane są tylko z zaznaczonych portali i tylko na Twoją prośbę.")
                        // One check row per news source, checked when the source is in
                        // ui.newsSources.
                        NewsSource.entries.forEach { source ->
                            CheckRow(source.label, source in ui.newsSources) {
                                vm.setNewsSource(source, it)
                            }
                        }
                    }
                    // Dokumenty prawne.
                    else -> {
                        // One button per legal title, in the map's insertion order, which opens
                        // that document's dialog.
                        legalTexts.keys.forEach { title ->
                            OutlinedButton(onClick = { onLegalDocumentChange(title) }, modifier = Modifier.fillMaxWidth()) { Text(title) }
                        }
                    }
                }
            }
        }
    }

    // The picked file's shown name, or its last path segment when the provider gives none.
    LaunchedEffect(pendingModelUri) {
        // Runs each time the picked URI changes, and a null URI clears the name. A thrown query, a
        // null cursor, an empty result or a null value all fall back to lastPathSegment.
        onPendingModelFileNameChange(pendingModelUri?.let { uri ->
            runCatching {
                // Only DISPLAY_NAME is requested, so it is column 0; use closes the cursor.
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment
        })
    }
    // Local copies let the null checks below smart-cast the values.
    val importUri = pendingModelUri
    // If the pending id matches no bundle in the inventory, the import dialog does not show.
    val importBundle = ui.modelInventory.firstOrNull { it.bundle.id == pendingModelUpdateId }?.bundle
    if (importUri != null && importBundle != null) {
        // Clearing the URI, id and name together removes the dialog, because the dialog shows only
        // while the URI is set.
        val dismiss = {
            onPendingModelUriChange(null)
            onPendingModelUpdateIdChange(null)
            onPendingModelFileNameChange(null)
        }
        // Confirming passes the bundle id, the URI, the pack mode and the signature flag to
        // importLocalModel, then clears the pending values.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Import: ${importBundle.title}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // While the display name is not yet resolved, the raw URI string is shown.
                    Text("Plik: ${pendingModelFileName ?: importUri.toString()}")
                    // These two rows are two views of the single modelPack flag, so exactly one of
                    // them is always checked.
                    CheckRow("Pojedynczy plik modelu", !modelPack) {
                        onModelPackChange(!it)
                    }
                    CheckRow("Paczka ZIP z manifestem", modelPack) {
                        onModelPackChange(it)
                    }
                    CheckRow("Wymagaj zaufanego podpisu paczki", modelSignatureRequired) {
                        onModelSignatureRequiredChange(it)
                    }
                    Text("Sumy SHA-256 z katalogu są sprawdzane zawsze.", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.importLocalModel(importBundle.id, importUri, modelPack, modelSignatureRequired)
                    dismiss()
                }) { Text("Importuj model") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Anuluj") } },
        )
    }

    // A local copy lets the confirm lambda capture a non-null URI.
    val chosenBackup = backupUri
    if (chosenBackup != null) {
        // Dismissing clears the URI and both password fields, so no typed password outlives the
        // dialog.
        val dismiss = {
            onBackupUriChange(null)
            onBackupPasswordChange("")
            onBackupPasswordConfirmationChange("")
        }
        // A new backup's password is typed twice; the two must match.
        val ready = backupPassword.isNotEmpty() && (backupImport || backupPassword == backupPasswordConfirmation)
        // Confirm calls previewBackup when opening and exportBackup when saving, passing the
        // journal and mood choices, then dismisses.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(if (backupImport) "Hasło kopii zapasowej" else "Zaszyfruj kopię zapasową") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    PasswordField("Hasło", backupPassword, onBackupPasswordChange)
                    // The repeat field and the content options appear only when a new backup is
                    // being saved.
                    if (!backupImport) {
                        PasswordField("Powtórz hasło", backupPasswordConfirmation, onBackupPasswordConfirmationChange)
                        Text("Co najmniej 12 znaków. Hasło nie jest zapisywane.", style = MaterialTheme.typography.bodySmall)
                        CheckRow("Dołącz dziennik", backupIncludeJournal, onChange = onBackupIncludeJournalChange)
                        CheckRow("Dołącz historię samooceny", backupIncludeMoods, onChange = onBackupIncludeMoodsChange)
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = ready, onClick = {
                    // The view model wipes the array after use; the typed text is dropped here.
                    val password = backupPassword.toCharArray()
                    if (backupImport) vm.previewBackup(chosenBackup, password)
                    else vm.exportBackup(chosenBackup, password, backupIncludeJournal, backupIncludeMoods)
                    dismiss()
                }) { Text(if (backupImport) "Odszyfruj podgląd" else "Zaszyfruj i zapisz") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Anuluj") } },
        )
    }

    if (journalPickerOpen) {
        // typed starts from journalDay each time the dialog enters composition and is forgotten
        // when it closes.
        var typed by remember { mutableStateOf(journalDay) }
        AlertDialog(
            onDismissRequest = { onJournalPickerOpenChange(false) },
            title = { Text("Dzień dziennika") },
            text = {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = { Text("RRRR-MM-DD") },
                    singleLine = true,
                    isError = isoDay(typed) == null,
                )
            },
            confirmButton = {
                TextButton(enabled = isoDay(typed) != null, onClick = {
                    isoDay(typed)?.let { onJournalDayChange(it.toString()) }
                    onJournalPickerOpenChange(false)
                }) { Text("Wybierz") }
            },
            dismissButton = { TextButton(onClick = { onJournalPickerOpenChange(false) }) { Text("Anuluj") } },
        )
    }
    if (journalDeleteOpen) {
        // Deletes only the currently selected day's journal.
        ConfirmDialog("Usunąć dziennik dnia $journalDay?", "Usuń", { onJournalDeleteOpenChange(false) }) {
            vm.deleteJournal(journalDay)
        }
    }
    if (journalClearOpen) {
        // Confirming calls clearJournal and then lowers the flag.
        ConfirmDialog("Usunąć cały dziennik i wyłączyć go?", "Usuń dziennik", { onJournalClearOpenChange(false) }) {
            vm.clearJournal()
        }
    }
    if (moodClearOpen) {
        ConfirmDialog("Usunąć całą historię samooceny i wyłączyć zapis?", "Usuń historię samooceny", { onMoodClearOpenChange(false) }) {
            // Confirming calls clearMoodHistory with true and then lowers the flag.
            vm.clearMoodHistory(true)
        }
    }
    // A non-null title keeps the document dialog open; both the close button and dismissing set it
    // back to null.
    legalDocument?.let { title ->
        AlertDialog(
            onDismissRequest = { onLegalDocumentChange(null) },
            title = { Text(title) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // A title missing from the map shows empty text instead of failing.
                    Text(legalTexts[title].orEmpty())
                }
            },
            confirmButton = { TextButton(onClick = { onLegalDocumentChange(null) }) { Text("Zamknij dokument") } },
        )
    }
}

/**
 * The whole row toggles and carries the switch role, while the Switch itself has a null callback,
 * so each tap reaches onChange once.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One chip per choice, the current one selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceChips(choices: Iterable<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    // Selection is tested with ==, so a null selected value leaves every chip unselected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { choice ->
            FilterChip(selected = selected == choice, onClick = { onSelect(choice) }, label = { Text(label(choice)) })
        }
    }
}

/**
 * The whole row toggles with the checkbox role, and the checkbox only mirrors checked.
 */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange)) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, Modifier.padding(top = 12.dp, start = 8.dp))
    }
}

/**
 * Minus and plus step by one and disable at the range ends, so starting inside the range never
 * leaves it; at 23 in 0..23, plus is disabled. Each button gets a spoken description built from
 * the label.
 */
@Composable
private fun Stepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("$label: $value", Modifier.weight(1f).padding(top = 12.dp))
        TextButton(
            onClick = { onChange(value - 1) },
            enabled = value > range.first,
            modifier = Modifier.semantics { contentDescription = "$label: mniej" },
        ) { Text("−") }
        TextButton(
            onClick = { onChange(value + 1) },
            enabled = value < range.last,
            modifier = Modifier.semantics { contentDescription = "$label: więcej" },
        ) { Text("+") }
    }
}

/**
 * A single-line field that masks its text and asks for a password keyboard.
 */
@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/**
 * Confirm runs onConfirm and then onDismiss, so callers lower their open flag only through
 * onDismiss. When title is null, the dialog has no title.
 */
@Composable
internal fun ConfirmDialog(question: String, action: String, onDismiss: () -> Unit, title: String? = null, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = { Text(question) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}
