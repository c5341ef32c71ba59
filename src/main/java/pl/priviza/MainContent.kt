/*
 * Draws the main screen as one composable that shows exactly one of three views: the settings
 * content passed in as a slot, the memory panel, or the conversation. The choice follows two
 * flags, and settings win when both are set. Buttons either call a caller-supplied change lambda
 * or a method on activity.vm, whose results come back through UiState on the next recomposition.
 * The task, memory-editor and confirmation dialogs are drawn after the Surface, so they float over
 * whichever view is showing. PendingMemoryCard is reused in two views, and the label helpers turn
 * enum values into the Polish text shown.
 */
package pl.priviza

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.priviza.core.ConversationState
import pl.priviza.core.EnvironmentObservation
import pl.priviza.core.Memory
import pl.priviza.core.MemoryKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's one screen: the conversation with tasks and the environment card, the memory panel
 * behind memoriesOpen, and the settings panels behind settingsOpen. Every value MainActivity
 * remembers comes in with the lambda that changes it there.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MainContent(
    activity: MainActivity,
    chatScroll: ScrollState,
    ui: UiState,
    settingsOpen: Boolean, onSettingsOpenChange: (Boolean) -> Unit,
    memoriesOpen: Boolean, onMemoriesOpenChange: (Boolean) -> Unit,
    onComposerActiveChange: (Boolean) -> Unit,
    addTaskOpen: Boolean, onAddTaskOpenChange: (Boolean) -> Unit,
    addTaskTitle: String, onAddTaskTitleChange: (String) -> Unit,
    uriHandler: UriHandler,
    draft: String, onDraftChange: (String) -> Unit,
    editingMemory: Memory?, onEditingMemoryChange: (Memory?) -> Unit,
    memoryText: String, onMemoryTextChange: (String) -> Unit,
    memoryEventDate: String, onMemoryEventDateChange: (String) -> Unit,
    memoryKind: MemoryKind, onMemoryKindChange: (MemoryKind) -> Unit,
    privateMemory: Boolean, onPrivateMemoryChange: (Boolean) -> Unit,
    memoryEditorOpen: Boolean, onMemoryEditorOpenChange: (Boolean) -> Unit,
    memoryToRemove: Memory?, onMemoryToRemoveChange: (Memory?) -> Unit,
    memoryExport: ActivityResultLauncher<String>,
    clearMemoriesOpen: Boolean, onClearMemoriesOpenChange: (Boolean) -> Unit,
    micPermission: ActivityResultLauncher<String>,
    settingsPanels: @Composable () -> Unit,
) {
    // All data shown here comes from ui, and all changes go to this view model; apart from the
    // memory panel's own scroll, the screen holds no state of its own.
    val vm = activity.vm
    // The conversation counts as visible only while neither panel covers it, so setting either
    // flag alone hides it.
    val conversationShown = !settingsOpen && !memoriesOpen
    // Keyed on the Boolean, this effect reruns only when the conversation appears or disappears,
    // so the view model is told once per switch and not on every recomposition.
    LaunchedEffect(conversationShown) { vm.setConversationScreen(conversationShown) }
    // Reloads the list each time the memory panel opens, so entries confirmed or saved from the
    // conversation show up; closing the panel triggers nothing.
    LaunchedEffect(memoriesOpen) { if (memoriesOpen) vm.refreshMemories() }
    // Opens the editor on an entry, or empty for a new one.
    val openEditor = { entry: Memory? ->
        onEditingMemoryChange(entry)
        onMemoryTextChange(entry?.text.orEmpty())
        onMemoryEventDateChange(entry?.eventDate.orEmpty())
        onMemoryKindChange(entry?.kind ?: MemoryKind.PREFERENCE)
        onPrivateMemoryChange(entry?.private ?: false)
        onMemoryEditorOpenChange(true)
    }
    // The branches are tested in order: settings, then memory, then the conversation as the
    // fallback.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (settingsOpen) {
            settingsPanels()
        } else if (memoriesOpen) {
            // The memory panel scrolls as a whole. Its scroll state is remembered inside this
            // branch, so it resets each time the panel is closed and reopened.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Pamięć", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = { onMemoriesOpenChange(false) }) { Text("Zamknij") }
                }
                Text(ui.memoryStatus, color = Color(0xFFB0BEC5))
                // Turning consent off disables only the new-entry button below; stored entries
                // stay listed and can still be edited or removed.
                SwitchRow("Zgoda na zapamiętywanie", ui.memoryEnabled, vm::setMemoryEnabled)
                // The pending proposal is shown here as well as in the conversation, so it can be
                // answered from either view; the card draws nothing when no proposal waits.
                PendingMemoryCard(ui, vm)
                ui.memories.forEach { entry ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(entry.text)
                            // Absent parts are skipped before joining. A private preference with
                            // no date reads as its kind label and the private word, joined by one
                            // bullet.
                            Text(
                                listOfNotNull(kindLabel(entry.kind), entry.eventDate, "prywatny".takeIf { entry.private })
                                    .joinToString(" • "),
                                color = Color(0xFFB0BEC5),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row {
                                // Edit fills the editor fields from this entry. Remove only
                                // records the entry; the confirmation dialog further down does the
                                // actual deletion.
                                TextButton(onClick = { openEditor(entry) }) { Text("Edytuj") }
                                TextButton(onClick = { onMemoryToRemoveChange(entry) }) { Text("Usuń") }
                            }
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A new entry opens the editor with empty text and date, kind PREFERENCE and
                    // private off. The button stays disabled while memory consent is off.
                    Button(onClick = { openEditor(null) }, enabled = ui.memoryEnabled) { Text("Nowy wpis") }
                    // This only opens a save picker with the suggested file name; what gets
                    // written is left to the launcher's result callback.
                    OutlinedButton(onClick = { memoryExport.launch("pamiec.json") }) { Text("Eksportuj") }
                    // Only raises the confirmation flag; memory is cleared when the dialog at the
                    // end is confirmed.
                    OutlinedButton(onClick = { onClearMemoriesOpenChange(true) }) { Text("Wyczyść pamięć") }
                }
                HorizontalDivider()
                SwitchRow("Przypominanie semantyczne", ui.semanticEnabled, vm::setSemanticEnabled)
                Text(ui.semanticStatus, color = Color(0xFFB0BEC5))
                // Lists the entries the last semantic recall drew on, each by its memory text.
                ui.semanticSources.forEach { Text("• ${it.memory.text}", style = MaterialTheme.typography.bodySmall) }
                // Clears only the semantic index; the memory entries listed above are not touched
                // by this call.
                OutlinedButton(onClick = vm::clearSemanticIndex) { Text("Wyczyść indeks semantyczny") }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Priviza", style = MaterialTheme.typography.titleLarge)
                        Text(stateLabel(ui.state), color = MaterialTheme.colorScheme.primary)
                    }
                    TextButton(onClick = { onMemoriesOpenChange(true) }) { Text("Pamięć") }
                    TextButton(onClick = { onSettingsOpenChange(true) }) { Text("Ustawienia") }
                }
                Text(ui.status, color = Color(0xFFB0BEC5))
                // Weight 1 gives the chat all the height left between the header and the controls.
                // Its scroll state comes from the caller, so the position survives a trip to the
                // panels and back.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(chatScroll),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The environment card appears only when an observation is present.
                    ui.environment?.let { env -> Card(Modifier.fillMaxWidth()) { EnvironmentCardContent(env, activity) } }
                    Text("Zadania", fontWeight = FontWeight.SemiBold)
                    ui.tasks.forEach { task ->
                        Row(
                            Modifier.fillMaxWidth().toggleable(task.isCompleted, role = Role.Checkbox) { vm.toggleTask(task.id) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(task.isCompleted, onCheckedChange = null)
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(task.title)
                                task.dueDate?.let { due ->
                                    Text(
                                        "termin: " + SimpleDateFormat("d.MM.yyyy HH:mm", Locale.forLanguageTag("pl")).format(Date(due)),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            // Deletes at once, with no confirmation step.
                            TextButton(onClick = { vm.deleteTask(task.id) }) { Text("Usuń") }
                        }
                    }
                    TextButton(onClick = { onAddTaskOpenChange(true) }) { Text("Dodaj zadanie") }
                    // The notes heading and list are left out entirely when there are no recent
                    // notes.
                    if (ui.recentNotes.isNotEmpty()) {
                        Text("Notatki", fontWeight = FontWeight.SemiBold)
                        ui.recentNotes.forEach { Text("• ${it.content}", style = MaterialTheme.typography.bodySmall) }
                    }
                    HorizontalDivider()
                    ui.messages.forEach { message ->
                        Text(if (message.role == "user") "Ty" else "Priviza", color = MaterialTheme.colorScheme.primary)
                        Text(message.text)
                    }
                    // A non-blank answer is drawn after the stored messages as the reply in
                    // progress. The feedback buttons appear only once it is blank and the last
                    // stored message has the "assistant" role.
                    if (ui.answer.isNotBlank()) {
                        Text("Priviza", color = MaterialTheme.colorScheme.primary)
                        Text(ui.answer)
                    } else if (ui.messages.lastOrNull()?.role == "assistant") {
                        Row {
                            // The two buttons send feedback true for a good answer and false for a
                            // poor one, with no link to a particular message.
                            TextButton(onClick = { vm.feedback(true) }) { Text("Dobra odpowiedź") }
                            TextButton(onClick = { vm.feedback(false) }) { Text("Słaba odpowiedź") }
                        }
                    }
                    ui.newsItems.forEach { item ->
                        TextButton(onClick = { uriHandler.openUri(item.url) }) { Text("${item.source.label}: ${item.title}") }
                    }
                    PendingMemoryCard(ui, vm)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Turning the microphone on goes through the RECORD_AUDIO permission launcher,
                    // and starting capture is left to that launcher's callback. Turning it off
                    // calls the view model directly.
                    if (ui.microphone) {
                        Button(onClick = vm::stopMicrophone) { Text("Wyłącz mikrofon") }
                    } else {
                        Button(onClick = { micPermission.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Włącz mikrofon") }
                    }
                    // Interrupt and stop show while a reply is being generated, is still shown as
                    // a non-blank answer, or is being spoken.
                    if (ui.generating || ui.answer.isNotBlank() || ui.state == ConversationState.SPEAKING) {
                        OutlinedButton(onClick = vm::interrupt) { Text("Przerwij") }
                        OutlinedButton(onClick = vm::stopAnswer) { Text("Zatrzymaj") }
                    }
                    if (ui.state == ConversationState.PAUSED) {
                        // Resume is offered only in the PAUSED state.
                        OutlinedButton(onClick = vm::resume) { Text("Wznów") }
                    }
                    // Repeat sends a fixed word through the same sendText path as typed text.
                    OutlinedButton(onClick = { vm.sendText("powtórz") }) { Text("Powtórz") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        draft,
                        onDraftChange,
                        Modifier.weight(1f).onFocusChanged { onComposerActiveChange(it.isFocused) },
                        label = { Text("Napisz do Privizy") }
                    )
                    Button(
                        onClick = { vm.sendText(draft); onDraftChange("") },
                        Modifier.padding(start = 8.dp),
                        enabled = draft.isNotBlank()
                    ) { Text("Wyślij") }
                }
            }
        }
    }
    // Confirm trims the title, adds the task, clears the field and closes. Dismissing only closes,
    // so the typed title is still there the next time the dialog opens.
    if (addTaskOpen) {
        AlertDialog(
            onDismissRequest = { onAddTaskOpenChange(false) },
            title = { Text("Nowe zadanie") },
            text = { OutlinedTextField(addTaskTitle, onAddTaskTitleChange, label = { Text("Treść zadania") }) },
            confirmButton = {
                TextButton(onClick = {
                    vm.addTask(addTaskTitle.trim())
                    onAddTaskTitleChange("")
                    onAddTaskOpenChange(false)
                }, enabled = addTaskTitle.isNotBlank()) { Text("Dodaj") }
            },
            dismissButton = { TextButton(onClick = { onAddTaskOpenChange(false) }) { Text("Anuluj") } }
        )
    }
    if (memoryEditorOpen) {
        // Save passes editingMemory's id, or null for a new entry. It sends the date only for
        // EVENT, so a date typed before switching to PREFERENCE is dropped. It then closes the
        // editor and clears editingMemory.
        AlertDialog(
            onDismissRequest = { onMemoryEditorOpenChange(false) },
            title = { Text(if (editingMemory == null) "Nowy wpis" else "Edycja wpisu") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(memoryText, onMemoryTextChange, label = { Text("Treść") })
                    // One chip per MemoryKind entry, labelled through kindLabel.
                    ChoiceChips(MemoryKind.entries, memoryKind, ::kindLabel, onMemoryKindChange)
                    // Only events carry a date.
                    if (memoryKind == MemoryKind.EVENT) {
                        OutlinedTextField(memoryEventDate, onMemoryEventDateChange, label = { Text("Data RRRR-MM-DD") })
                    }
                    // Stores the private flag that is passed to saveMemoryEntry with the entry.
                    CheckRow("Prywatny (bez przypominania)", privateMemory, onPrivateMemoryChange)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.saveMemoryEntry(
                        editingMemory?.id,
                        memoryText,
                        memoryKind,
                        memoryEventDate.takeIf { memoryKind == MemoryKind.EVENT },
                        privateMemory
                    )
                    onMemoryEditorOpenChange(false)
                    onEditingMemoryChange(null)
                }, enabled = memoryText.isNotBlank()) { Text("Zapisz") }
            },
            dismissButton = { TextButton(onClick = { onMemoryEditorOpenChange(false) }) { Text("Anuluj") } }
        )
    }
    memoryToRemove?.let { entry ->
        ConfirmDialog(entry.text, "Usuń wpis", { onMemoryToRemoveChange(null) }, title = "Usunąć wpis?") { vm.deleteMemory(entry.id) }
    }
    if (clearMemoriesOpen) {
        // Confirming calls clearMemories and then lowers the flag. Cancelling only lowers it.
        ConfirmDialog("Wszystkie zatwierdzone wpisy zostaną usunięte.", "Wyczyść", { onClearMemoriesOpenChange(false) }, title = "Wyczyścić całą pamięć?") {
            vm.clearMemories()
        }
    }
}

/** The proposal waiting for the user's word, with the similar entries it may replace. */
@Composable
private fun PendingMemoryCard(ui: UiState, vm: CompanionViewModel) {
    // No pending proposal means nothing is drawn, so callers can place this card without a check.
    val pending = ui.pendingMemory ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Zapamiętać?", fontWeight = FontWeight.SemiBold)
            Text(pending)
            Row {
                Button(onClick = vm::confirmMemory) { Text("Zapamiętaj") }
                TextButton(onClick = vm::rejectMemory) { Text("Odrzuć") }
            }
            // Each similar entry can be replaced by the pending proposal. The view model receives
            // the similar entry's id.
            ui.similarMemories.forEach { similar ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(similar.memory.text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { vm.replaceWithPendingMemory(similar.memory.id) }) { Text("Zastąp") }
                }
            }
        }
    }
}

/**
 * A when on the enum without else: adding a MemoryKind forces a label here before the code
 * compiles.
 */
private fun kindLabel(kind: MemoryKind) = when (kind) {
    MemoryKind.PREFERENCE -> "Preferencja"
    MemoryKind.EVENT -> "Wydarzenie"
}

/**
 * Maps every ConversationState to the status word under the title; like kindLabel, it must cover
 * each new state.
 */
private fun stateLabel(state: ConversationState) = when (state) {
    ConversationState.IDLE -> "Gotowa"
    ConversationState.LISTENING -> "Słucham"
    ConversationState.TRANSCRIBING -> "Rozpoznaję mowę"
    ConversationState.THINKING -> "Myślę"
    ConversationState.SPEAKING -> "Mówię"
    ConversationState.PAUSED -> "Pauza"
}

@Composable
internal fun TimeOfDayChipLabel(env: EnvironmentObservation) {
    // Shows the description as given, with no formatting.
    Text(env.timeOfDayDescription)
}

@Composable
internal fun BatteryChipLabel(env: EnvironmentObservation) {
    // The charging note is appended only while charging, so 80 percent on charge reads "Bateria
    // 80%, ładowanie".
    Text("Bateria ${env.batteryPercent}%" + if (env.isCharging) ", ładowanie" else "")
}

@Composable
internal fun AcousticLevelChipLabel(env: EnvironmentObservation) {
    // Shows the acoustic level string as given.
    Text(env.acousticLevel)
}
