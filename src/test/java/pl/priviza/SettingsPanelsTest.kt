/*
 * Opens one tab of the settings panel per test, on MainActivity launched by the compose rule, and
 * checks the view model's state and the texts on screen. The rule order matters: the view model
 * factory is cleared first, then a temporary folder is made, then the activity starts. File
 * exchange with the host goes through document and pick: document gives a content URI whose
 * streams read and write a temporary file, and pick answers the picker intent the screen has just
 * started. ui reads the view model's current state on each access, and waitFor polls the semantics
 * tree for a text.
 */
package pl.priviza

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.priviza.core.ConversationStyle
import pl.priviza.core.DeclaredMood
import pl.priviza.core.NewsSource
import pl.priviza.stubs.UvcCameraConnection
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyPairGenerator
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsPanelsTest {
    /**
     * Order 0, so the static factory is cleared before the activity and its view model exist.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    /**
     * Order 1, so the folder exists before any test registers documents in it.
     */
    @get:Rule(order = 1) val folder = TemporaryFolder()
    /**
     * Order 2: the activity is launched last, after the other two rules have run.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read on every access, so it is always this test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, not a stored value, so each assertion sees the newest state and not a copy taken
     * earlier.
     */
    private val ui get() = rule.activity.vm.ui.value

    private fun open(tab: String) {
        rule.onNodeWithText("Ustawienia").performClick()
        click(tab)
    }

    /**
     * Scrolling first brings into view items further down the panel; it fails on nodes with no
     * scrolling parent, which is why dialogs use answer.
     */
    private fun click(text: String) = node(text).performScrollTo().performClick()

    /** A button of a dialog, which has its own window and no scrolling parent. */
    private fun answer(text: String) = node(text).performClick()

    /**
     * Fails later, when acted on, if no node or more than one node has exactly this text.
     */
    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text)

    /**
     * onAllNodes does not fail on zero or on several matches, so the wait ends as soon as at least
     * one node shows the text.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** A document of the host's local storage provider, kept in a temporary file. */
    private fun document(name: String, content: ByteArray? = null): Pair<Uri, File> {
        // Content is written only when given; a file meant for export is created by the first
        // output stream opened on it.
        val file = File(folder.root, name).apply { content?.let(::writeBytes) }
        // The name goes after the encoded colon of the primary storage root, so each document name
        // gets its own URI.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
        // Each open of the URI gets a new stream on the same file, so the app can read it more
        // than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        return uri to file
    }

    /** Answers the document picker the screen has just started, as the host's picker would. */
    private fun pick(uri: Uri, action: String): Intent {
        // The next activity started for a result is the picker that the last click opened.
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        // An import must have opened an ACTION_OPEN_DOCUMENT picker and an export an
        // ACTION_CREATE_DOCUMENT one.
        assertEquals(action, started.intent.action)
        // Answers with RESULT_OK and the URI as data, the way a successful pick would.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the screen handle the result before the test goes on.
        rule.waitForIdle()
        // Returned so that callers can check extras such as the suggested file name.
        return started.intent
    }

    /**
     * Imports the same model file three times, then changes one byte of it and expects
     * verification to fail.
     */
    @Test
    fun modelFileImportedForItsBundle() {
        open("Modele")
        // The bundle's row must be on screen before its import button index is used.
        waitFor("Qwen3 1.7B (GGUF)")
        // A copy of the model file in the temporary folder, offered through the document URI.
        val (uri, _) = document("qwen3-1.7b.gguf", File("stubs/models/qwen3-1.7b.gguf").readBytes())
        // One "Importuj" button per bundle, in the order of the inventory.
        val index = ui.modelInventory.indexOfFirst { it.bundle.id == "qwen3-1_7b" }
        // Installed three times: only the copy kept by the latest install stays for a rollback.
        repeat(3) {
            rule.onAllNodes(hasText("Importuj"))[index].performScrollTo().performClick()
            pick(uri, Intent.ACTION_OPEN_DOCUMENT)
            node("Import: Qwen3 1.7B (GGUF)").assertExists()
            answer("Importuj model")
            // Each round waits until one file of the bundle is present and no operation is
            // running, so the next import does not start too early.
            rule.waitUntil(15_000) { ui.modelInventory.firstOrNull { it.bundle.id == "qwen3-1_7b" }?.present == 1 && !ui.modelOperationBusy }
        }
        // After three installs the bundle still counts one file out of one.
        waitFor("Pliki: 1/1", substring = true)
        // Only rollback entries that still have a content file are counted; exactly one must
        // remain.
        val kept = File(app.getExternalFilesDir(null), "models/.model-rollback").listFiles()!!.filter { File(it, "content").exists() }
        assertEquals(1, kept.size)
        // Verification reads the installed file again: a changed byte fails the catalog's SHA-256.
        val installed = File(app.getExternalFilesDir(null), "models/qwen3-1.7b.gguf")
        // The first byte is raised by one, wrapping from 127 to -128, so the file always changes.
        installed.writeBytes(installed.readBytes().also { it[0] = (it[0] + 1).toByte() })
        // The same row index picks this bundle's verify button.
        rule.onAllNodes(hasText("Sprawdź SHA"))[index].performScrollTo().performClick()
        waitFor("Operacja nie powiodła się", substring = true)
    }

    @Test
    fun signerPreviewedApprovedAndRevoked() {
        // A new 3072-bit RSA public key on every run, so its fingerprint is never known in
        // advance.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair().public
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the END line
        // starts on a line of its own.
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(key.encoded, Base64.DEFAULT) + "-----END PUBLIC KEY-----\n"
        val (uri, _) = document("signer.pem", pem.toByteArray())
        open("Modele")
        click("Wybierz publiczny klucz")
        pick(uri, Intent.ACTION_OPEN_DOCUMENT)
        waitFor("Nowy klucz, odcisk SHA-256:")
        // Read from the preview the screen made before approval, so the expected text comes from
        // the app itself.
        val fingerprint = ui.modelSignerPreview!!.fingerprint
        click("Zatwierdź klucz")
        // An approved key is listed by the first 16 characters of its fingerprint followed by an
        // ellipsis.
        waitFor(fingerprint.take(16) + "…")
        click("Usuń zaufanie")
        // Revoking trust must empty the list of trusted signers.
        rule.waitUntil(5_000) { ui.trustedModelSigners.isEmpty() }
    }

    @Test
    fun voiceRateAndModelChoice() {
        open("Głos")
        // Expects exactly one node with a set-progress action, the rate slider, and sets it to
        // 1.0.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.0f) }
        assertEquals(1.0f, ui.speechRate, 0.001f)
        click("mc_speech")
        // Without the voice in the app's model folder the choice is refused with a word why.
        rule.waitUntil(5_000) { ui.status == "Wybrano polski głos mc_speech" || ui.status == "Najpierw zaimportuj wybrany głos" }
        click("Bielik 1.5B")
        // The same applies to the local model choice and its status.
        rule.waitUntil(5_000) { ui.status == "Wybrano lokalny model Bielik 1.5B" || ui.status == "Najpierw zaimportuj wybrany model" }
    }

    /**
     * Picks a conversation style, then checks that flirt consent depends on the adult declaration.
     */
    @Test
    fun personalityChangedOnScreen() {
        open("Osobowość")
        click(ConversationStyle.WITTY.label)
        node(ConversationStyle.WITTY.label).assertIsSelected()
        // Flirt consent holds only after the adult declaration.
        click("Zgoda na delikatny flirt")
        // The first click on the consent switch leaves consent false, because no adult declaration
        // has been made yet.
        assertFalse(ui.personality.flirtConsent)
        click("Jestem pełnoletni")
        click("Zgoda na delikatny flirt")
        // After the declaration the same click turns the switch on.
        node("Zgoda na delikatny flirt").assertIsOn()
        assertEquals(ConversationStyle.WITTY, ui.personality.style)
        assertTrue(ui.personality.adult && ui.personality.flirtConsent)
    }

    /**
     * Turns on resource sampling, waits for at least one sample, then exports it to a new
     * document.
     */
    @Test
    fun diagnosticsSampledAndExported() {
        open("Urządzenie")
        click("Diagnostyka zużycia zasobów")
        node("Diagnostyka zużycia zasobów").assertIsOn()
        // Six seconds of the main looper clock pass at once, so the sampling scheduled there gets
        // a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        rule.waitUntil(5_000) { ui.metricCount > 0 }
        // No content is given, so the file is first written by the export.
        val (uri, file) = document("diagnostyka.json")
        click("Eksportuj diagnostykę")
        pick(uri, Intent.ACTION_CREATE_DOCUMENT)
        waitFor("Wyeksportowano diagnostykę własnego procesu, bez treści rozmów")
        // The export must have written something into the chosen file.
        assertTrue(file.readText().isNotEmpty())
    }

    /**
     * Camera permission is granted before the tab opens, so the rear camera starts on the first
     * click.
     */
    @Test
    fun camerasStartedAfterPermissionWithPresenceAndStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open("Kamery")
        click("Tylna kamera")
        // A first frame proves the camera is running, before the presence analysis is switched on.
        rule.waitUntil(10_000) { ui.cameraFrame != null }
        rule.onNodeWithContentDescription("Bieżąca klatka kamery").assertExists()
        click("Analiza obecności")
        rule.waitUntil(5_000) { ui.presenceEnabled }
        click("Wyłącz kamerę")
        waitFor("Kamera wyłączona")
        // Stopping the camera also turns off the presence analysis.
        assertFalse(ui.presenceEnabled)
        // A Wi-Fi address must be a private IPv4 one; a host name is refused before any connection.
        rule.onNode(hasSetTextAction()).performTextInput("http://kamera.local/")
        click("Połącz z kamerą Wi-Fi")
        rule.waitUntil(5_000) { ui.cameraStatus.startsWith("Kamera niedostępna") }
        // An external camera of the host's camera service is listed and started by its id.
        val external = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Marked as facing outward, which lists it with the external cameras.
        shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
        // Registered under id 7 with the host's camera service, so the button below is labelled
        // with that id.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("7", external)
        click("Szukaj kamer USB")
        waitFor("Wybierz kamerę i włącz ją świadomie")
        click("Kamera USB 7")
        // The id reached startUsbCamera, not the rear camera: Robolectric's camera service opens
        // no device for it, so the source reports itself unavailable.
        rule.waitUntil(5_000) { ui.cameraStatus.startsWith("Kamera niedostępna") }
        // The failed start leaves the camera off.
        assertFalse(ui.camera)
        // A UVC camera plugged in is read directly: its MJPEG stream shows as frames until stopped.
        val uvc = UvcCameraConnection.device("/dev/bus/usb/001/002")
        // The second argument gives the app permission for the device, so no permission request
        // stands in the way.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(uvc, true)
        click("Szukaj kamer USB")
        // UVC devices are listed under a label with the "uvc:" prefix followed by the device name.
        click("Kamera USB uvc:${uvc.deviceName}")
        rule.waitUntil(10_000) { ui.cameraFrame != null }
        rule.onNodeWithContentDescription("Bieżąca klatka kamery").assertExists()
        // stubs/camera/frame.jpg, the stand-in's stream, is 320x240.
        assertEquals(320 to 240, ui.cameraFrame!!.let { it.width to it.height })
        click("Wyłącz kamerę")
        waitFor("Kamera wyłączona")
        // Half a second of real time lets other threads post their last updates, and idle runs
        // them, so the null check sees the state after any late frame.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ui.cameraFrame)
    }

    /**
     * Turns on initiative and availability, then steps the quiet-hours start up once and the daily
     * limit down once.
     */
    @Test
    fun initiativeConsentQuietHoursAndLimit() {
        open("Inicjatywa")
        click("Inicjatywa asystenta")
        node("Inicjatywa asystenta").assertIsOn()
        click("Jestem dostępny (10 minut)")
        rule.onNodeWithContentDescription("Cisza od godziny: więcej").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Dzienny limit: mniej").performScrollTo().performClick()
        // After one press on "more", the quiet hours start at 23.
        node("Cisza od godziny: 23").assertExists()
        assertEquals(23, ui.initiativeSettings.quietStart)
        // After one press on "less", the daily limit is 2.
        assertEquals(2, ui.initiativeSettings.dailyLimit)
        // Both the consent switch and the availability button must have taken effect.
        assertTrue(ui.initiativeEnabled && ui.available)
    }

    /**
     * Turns on the journal, picks yesterday, exports and deletes that day, shows the statistics
     * and deletes the whole journal.
     */
    @Test
    fun journalPickedDayExportedDeletedAndCleared() {
        open("Dziennik")
        click("Dziennik zdarzeń")
        waitFor("Dziennik zdarzeń włączony")
        // Yesterday as an ISO date, the format typed into the day dialog.
        val day = LocalDate.now().minusDays(1).toString()
        click("Zmień dzień")
        // The only text field here is the day field of the dialog.
        rule.onNode(hasSetTextAction()).performTextReplacement(day)
        answer("Wybierz")
        node("Dzień: $day").assertExists()
        val (uri, _) = document("dziennik.json")
        click("Eksportuj dzień")
        // The export suggests the name "dziennik-" plus the day plus ".json".
        assertEquals("dziennik-$day.json", pick(uri, Intent.ACTION_CREATE_DOCUMENT).getStringExtra(Intent.EXTRA_TITLE))
        waitFor("Wyeksportowano zdarzenia dnia $day")
        click("Usuń dzień")
        answer("Usuń")
        waitFor("Usunięto dziennik dnia $day")
        click("Statystyki interakcji")
        rule.waitUntil(5_000) { ui.trends != null }
        // Waits for the comparison text that the statistics put into the state.
        waitFor(ui.trends!!.comparison)
        click("Usuń cały dziennik")
        answer("Usuń dziennik")
        waitFor("Dziennik usunięty i wyłączony", substring = true)
        // Deleting the whole journal also turns it off.
        assertFalse(ui.journalEnabled)
    }

    /**
     * Declares a mood, records it in the history, exports today's entries, shows the two-week
     * report and deletes the history.
     */
    @Test
    fun moodDeclaredRecordedExportedAndCleared() {
        open("Nastrój")
        click("Nastrój w rozmowie")
        click("Historia samooceny")
        click(DeclaredMood.HAPPY.label)
        node("Obecny nastrój: ${DeclaredMood.HAPPY.label}").assertExists()
        click("Pokaż wpisy")
        // The history lists each entry with a bullet before the mood's label, so it is matched as
        // part of a longer line.
        waitFor(" • ${DeclaredMood.HAPPY.label}", substring = true)
        val today = LocalDate.now().toString()
        // The day field is set to today, the day whose entries are exported.
        rule.onNode(hasSetTextAction()).performTextReplacement(today)
        val (uri, file) = document("nastroj.json")
        click("Eksportuj dzień samooceny")
        pick(uri, Intent.ACTION_CREATE_DOCUMENT)
        waitFor("Wyeksportowano dzień $today", substring = true)
        // The export is pretty-printed JSON, with a space after the colon of the day field.
        assertTrue(file.readText().contains("\"day\": \"$today\""))
        click("Raport dwóch tygodni")
        rule.waitUntil(5_000) { ui.moodReport != null }
        // Waits until the report's own text is on screen.
        waitFor(ui.moodReport!!.text)
        click("Usuń historię")
        answer("Usuń historię samooceny")
        waitFor("Historia samooceny usunięta i zapis wyłączony", substring = true)
        // Deleting the history also empties the samples held in the state.
        assertTrue(ui.moodHistorySamples.isEmpty())
    }

    /**
     * Saves an encrypted backup under a password, opens it again, unticks one item and restores
     * the rest.
     */
    @Test
    fun backupExportedThenPreviewedAndRestored() {
        val password = "dlugie haslo 123"
        val (uri, file) = document("priviza.backup")
        open("Kopia")
        click("Zapisz kopię")
        // The save picker suggests "priviza.backup" as the file name.
        assertEquals("priviza.backup", pick(uri, Intent.ACTION_CREATE_DOCUMENT).getStringExtra(Intent.EXTRA_TITLE))
        // Both password fields are text fields, so each is found together with its own label.
        rule.onNode(hasSetTextAction().and(hasText("Hasło"))).performTextInput(password)
        rule.onNode(hasSetTextAction().and(hasText("Powtórz hasło"))).performTextInput(password)
        answer("Zaszyfruj i zapisz")
        waitFor("Zapisano szyfrowany backup", substring = true)
        assertTrue(file.length() > 0)

        click("Otwórz kopię")
        pick(uri, Intent.ACTION_OPEN_DOCUMENT)
        // Opening asks for the password in a single field.
        rule.onNode(hasSetTextAction()).performTextInput(password)
        answer("Odszyfruj podgląd")
        waitFor("Zawartość kopii")
        // Clicking the personality entry changes whether it is restored.
        click("Osobowość: ${ConversationStyle.FRIENDLY.label}")
        click("Przywróć wybrane")
        // The memories in the backup are already held by the app, so the restore reports them
        // skipped as duplicates.
        waitFor("Duplikaty wspomnień pominięto", substring = true)
        // After the restore the preview is cleared.
        assertEquals(null, ui.backupPreview)
    }

    /**
     * Turns internet access on, removes one news source, then turns access off again.
     */
    @Test
    fun internetAndNewsSources() {
        open("Internet")
        click("Dostęp do internetu (wiadomości)")
        node("Dostęp do internetu (wiadomości)").assertIsOn()
        click(NewsSource.ONET.label)
        // Clicking a source's label removes it from the chosen sources.
        assertFalse(NewsSource.ONET in ui.newsSources)
        click("Dostęp do internetu (wiadomości)")
        // The second click on the switch turns access off again.
        assertFalse(ui.internetEnabled)
    }

    /**
     * Opens the terms and the provider document in turn, each in a dialog.
     */
    @Test
    fun legalDocumentReadOnScreen() {
        open("Dokumenty")
        click("Regulamin")
        // The document is on screen once a line containing "KRS" appears.
        waitFor("KRS", substring = true)
        // The document is shown in a dialog, so its close button is clicked without scrolling.
        answer("Zamknij dokument")
        click("Usługodawca")
        // The provider document is on screen once a line containing "NIP" appears.
        waitFor("NIP", substring = true)
    }
}
