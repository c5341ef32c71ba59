/*
 * Hosts the app's Compose screen. It collects the view model's ui state, keeps every dialog flag,
 * draft text and pending picker result as local Compose state, and passes each one as a value plus
 * a setter into MainContent and the SettingsPanels nested inside it. Activity-result launchers for
 * permissions and document pickers hand their results straight to view-model calls, except the
 * model-file and backup pickers, which only store the picked Uri for the settings panels to use
 * later. Lifecycle callbacks report foreground changes and stop the camera and microphone, and two
 * effects tie the keep-screen-on flag and the microphone to UI state.
 */
package pl.priviza

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import pl.priviza.core.Memory
import pl.priviza.core.MemoryKind
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes; onStop
     * depends on this when it keeps the microphone running across them.
     */
    internal val vm: CompanionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Each new ui value recomposes the whole tree, and the effects below are keyed on
            // parts of it.
            val ui by vm.ui.collectAsState()
            val uriHandler = LocalUriHandler.current
            // Plain remember, not rememberSaveable, so the camera address and USB selection reset
            // to empty and null whenever the activity is recreated.
            var cameraAddress by remember { mutableStateOf("") }
            var usbCameraId by remember { mutableStateOf<String?>(null) }
            // The callback reads usbCameraId when the permission result arrives, so whatever was
            // selected before the request decides between the rear camera and the USB camera.
            val cameraPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    if (usbCameraId == null) {
                        vm.startRearCamera(this)
                    } else {
                        // A delegated local var cannot be smart-cast after the null check, so the
                        // id is unwrapped again here.
                        usbCameraId?.let(vm::startUsbCamera)
                    }
                } else {
                    vm.cameraPermissionDenied()
                }
            }
            var memoriesOpen by remember { mutableStateOf(false) }
            var editingMemory by remember { mutableStateOf<Memory?>(null) }
            var memoryEditorOpen by remember { mutableStateOf(false) }
            var memoryText by remember { mutableStateOf("") }
            var memoryEventDate by remember { mutableStateOf("") }
            var memoryKind by remember { mutableStateOf(MemoryKind.PREFERENCE) }
            var privateMemory by remember { mutableStateOf(false) }
            var memoryToRemove by remember { mutableStateOf<Memory?>(null) }
            var clearMemoriesOpen by remember { mutableStateOf(false) }
            // A cancelled save dialog yields null and exports nothing.
            val memoryExport = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json")
            ) { picked -> picked?.let(vm::exportMemories) }
            var settingsOpen by remember { mutableStateOf(false) }
            var legalDocument by remember { mutableStateOf<String?>(null) }
            var draft by remember { mutableStateOf("") }
            var composerActive by remember { mutableStateOf(false) }
            var addTaskTitle by remember { mutableStateOf("") }
            var addTaskOpen by remember { mutableStateOf(false) }
            // LocalDate.toString gives the ISO form, for example 2024-03-05. rememberSaveable
            // keeps the chosen day across recreation, unlike moodExportDate, which returns to
            // today.
            var journalDay by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
            // Keyed on journalDay, so a newly picked day replaces the copy and the export writes it.
            var exportDay by rememberSaveable(journalDay) { mutableStateOf(journalDay) }
            var journalPickerOpen by remember { mutableStateOf(false) }
            var journalDeleteOpen by remember { mutableStateOf(false) }
            var journalClearOpen by remember { mutableStateOf(false) }
            var moodClearOpen by remember { mutableStateOf(false) }
            var moodExportDate by remember { mutableStateOf(LocalDate.now().toString()) }
            var pendingModelFileName by remember { mutableStateOf<String?>(null) }
            var modelPack by remember { mutableStateOf(false) }
            var modelSignatureRequired by remember { mutableStateOf(false) }
            var pendingModelUri by remember { mutableStateOf<Uri?>(null) }
            var pendingModelUpdateId by remember { mutableStateOf<String?>(null) }

            // Cancelling stores null, which clears any previously pending model Uri.
            val modelImport = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { picked -> pendingModelUri = picked }
            val signerFile = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { picked -> picked?.let(vm::previewModelSigner) }
            // Unlike the other exports, a cancelled save dialog is reported to the view model
            // through cancelMetricExport instead of being ignored.
            val usageExport = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json")
            ) { picked -> if (picked == null) vm.cancelMetricExport() else vm.exportDeviceMetrics(picked) }
            // moodExportDate is read when the save dialog returns, so the date set before
            // launching is the one exported.
            val moodExport = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json")
            ) { picked -> picked?.let { vm.exportMoodHistory(it, moodExportDate) } }
            val journalExport = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json")
            ) { picked -> picked?.let { vm.exportJournal(it, exportDay) } }
            var backupUri by remember { mutableStateOf<Uri?>(null) }
            var backupImport by remember { mutableStateOf(false) }
            var backupPassword by remember { mutableStateOf("") }
            var backupPasswordConfirmation by remember { mutableStateOf("") }
            var backupIncludeJournal by remember { mutableStateOf(false) }
            var backupIncludeMoods by remember { mutableStateOf(false) }
            var backupImportEntries by remember { mutableStateOf<Set<String>>(emptySet()) }
            var backupImportProfile by remember { mutableStateOf(false) }
            var backupImportJournal by remember { mutableStateOf(false) }
            var backupImportMoods by remember { mutableStateOf(false) }

            // Backup secrets and the chosen file are dropped when the activity stops.
            DisposableEffect(Unit) {
                // Registered on the activity's lifecycle once, because the effect is keyed on
                // Unit, and removed on dispose so a discarded composition leaves no observer
                // behind.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) {
                        backupPassword = ""
                        backupPasswordConfirmation = ""
                        backupUri = null
                    }
                }
                lifecycle.addObserver(observer)
                onDispose { lifecycle.removeObserver(observer) }
            }

            // Creating a file switches the panel to export mode. Both pickers wipe the password
            // fields, so a newly chosen file never reuses a password typed for the previous one. A
            // cancelled pick sets backupUri to null.
            val backupSave = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/octet-stream")
            ) { picked ->
                backupImport = false
                backupUri = picked
                backupPassword = ""
                backupPasswordConfirmation = ""
            }
            val backupOpen = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { picked ->
                backupImport = true
                backupUri = picked
                backupPassword = ""
                backupPasswordConfirmation = ""
            }
            val backupPreview = ui.backupPreview
            // Whenever the view model publishes a different preview, including on first
            // composition, the import selections are cleared so choices made for one backup never
            // carry over to another.
            LaunchedEffect(backupPreview) {
                backupImportEntries = emptySet()
                backupImportProfile = false
                backupImportJournal = false
                backupImportMoods = false
            }

            // When stationaryEnabled changes, onDispose first clears the flag for the old key, and
            // then the flag is added again only if the new value is true.
            DisposableEffect(ui.stationaryEnabled) {
                if (ui.stationaryEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }

            val chatScroll = rememberScrollState()
            // Runs whenever any of the three flags changes but only stops the microphone. Opening
            // settings, memories or the composer turns it off, and closing them does not start it
            // again.
            LaunchedEffect(settingsOpen, memoriesOpen, composerActive) {
                if (settingsOpen || memoriesOpen || composerActive) vm.stopMicrophone()
            }
            // Either a change in the answer text or a new message scrolls the chat to its current
            // maximum offset, which keeps the newest content in view.
            LaunchedEffect(ui.answer, ui.messages.size) { chatScroll.scrollTo(chatScroll.maxValue) }
            val micPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted -> if (granted) vm.startMicrophone() else vm.permissionDenied() }

            // Only primary, background and surface are overridden; every other role keeps the dark
            // scheme's default.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF9ED8C5),
                    background = Color(0xFF101C22),
                    surface = Color(0xFF1B2A32),
                )
            ) {
                // State stays in this activity and the children change it only through the setter
                // lambdas. The trailing lambda supplies SettingsPanels, whose close callback just
                // sets settingsOpen to false.
                MainContent(
                    this@MainActivity, chatScroll, ui, settingsOpen, { settingsOpen = it }, memoriesOpen, { memoriesOpen = it },
                    { composerActive = it }, addTaskOpen, { addTaskOpen = it }, addTaskTitle, { addTaskTitle = it }, uriHandler,
                    draft, { draft = it }, editingMemory, { editingMemory = it }, memoryText, { memoryText = it },
                    memoryEventDate, { memoryEventDate = it }, memoryKind, { memoryKind = it }, privateMemory, { privateMemory = it },
                    memoryEditorOpen, { memoryEditorOpen = it }, memoryToRemove, { memoryToRemove = it }, memoryExport,
                    clearMemoriesOpen, { clearMemoriesOpen = it }, micPermission
                ) {
                    SettingsPanels(
                        this@MainActivity, ui, { settingsOpen = false },
                        cameraAddress, { cameraAddress = it }, usbCameraId, { usbCameraId = it }, cameraPermission,
                        signerFile, modelImport, pendingModelFileName, { pendingModelFileName = it },
                        modelPack, { modelPack = it }, pendingModelUpdateId, { pendingModelUpdateId = it },
                        pendingModelUri, { pendingModelUri = it }, modelSignatureRequired, { modelSignatureRequired = it },
                        usageExport, backupSave, backupOpen, backupUri, { backupUri = it },
                        backupPassword, { backupPassword = it }, backupPasswordConfirmation, { backupPasswordConfirmation = it },
                        backupImport, { backupImport = it }, backupIncludeJournal, { backupIncludeJournal = it },
                        backupIncludeMoods, { backupIncludeMoods = it }, backupImportEntries, { backupImportEntries = it },
                        backupImportProfile, { backupImportProfile = it }, backupImportJournal, { backupImportJournal = it },
                        backupImportMoods, { backupImportMoods = it }, legalDocument, { legalDocument = it },
                        journalPickerOpen, { journalPickerOpen = it }, journalDay, { journalDay = it },
                        journalDeleteOpen, { journalDeleteOpen = it }, journalClearOpen, { journalClearOpen = it }, journalExport,
                        moodClearOpen, { moodClearOpen = it }, moodExportDate, { moodExportDate = it }, moodExport
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Called on every start, paired with setForeground(false) in onStop.
        vm.setForeground(true)
    }

    override fun onStop() {
        // The screen-on flag is dropped whenever the activity stops, whatever stationaryEnabled
        // says.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        vm.setForeground(false)
        super.onStop()
        // The camera stops on every stop, configuration changes included.
        vm.stopCamera()
        // During a configuration change the view model survives, so the microphone keeps running.
        // Only a real stop turns it off.
        if (!isChangingConfigurations) vm.stopMicrophone()
    }
}
