/*
 * Drives MainActivity under Robolectric as a user would, through on-screen text nodes and a few
 * direct view model setters, then checks both the screen and the view model's state. Each test
 * calls start, which may copy the model files from stubs/models into the app's external model
 * folder, launches the activity and keeps its view model in vm. Every wait goes through waitFor,
 * which moves the paused main looper forward on each poll so that delayed work posted there can
 * run. close ends the scenario and clears the recorder source, so one test's audio never reaches
 * the next test.
 */
package pl.priviza

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import pl.priviza.core.ConversationState
import pl.priviza.core.ConversationStyle
import pl.priviza.core.InitiativeReason
import pl.priviza.core.InitiativeSettings
import pl.priviza.core.LocalInfoRouter
import java.io.File
import java.time.Duration
import java.time.LocalTime

/** The main screen driven as its user drives it (typed and spoken turns, local commands, the proactive turn, tasks, memory), with the stand-in engines behind it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Both rules do their setup before the test body, and the activity starts only inside the test
     * through start, so the static factory is cleared before any view model exists, whichever of
     * the two rules runs first.
     */
    @get:Rule
    val fresh = FreshViewModelFactory()

    /**
     * An empty compose rule launches nothing itself; it finds nodes in whatever Compose content
     * the scenario's activity is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set only by start; close reads it, so a test that skipped start would fail in close with an
     * uninitialized property.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The activity's own view model, so vm.ui.value is the same state the screen is drawn from.
     */
    private lateinit var vm: CompanionViewModel

    /** Installs the stand-in model files (when asked) before the activity starts, as an import would. */
    private fun start(models: Boolean) {
        // The Application Robolectric built for this test, so the copied files are visible only to
        // this test's activity.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With models false nothing is copied and the model folder stays as this test's
        // Application has it.
        if (models) File("stubs/models").copyRecursively(File(app.getExternalFilesDir(null), "models"), overwrite = true)
        // The launch must follow the copy so that the check at startup already sees the model
        // files.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs on the main thread and returns after the block, so vm is set before
        // start returns.
        scenario.onActivity { vm = it.vm }
    }

    @After
    fun close() { scenario.close(); ShadowAudioRecord.clearSource() }

    /**
     * Types into the field found by its text "Napisz do Privizy" and sends; each lookup fails if
     * no node, or more than one node, has that text.
     */
    private fun send(text: String) {
        rule.onNodeWithText("Napisz do Privizy").performTextInput(text)
        rule.onNodeWithText("Wyślij").performClick()
    }

    /** Polls the view model, letting the main looper's clock run so its delays (playback, housekeeping) pass. */
    private fun waitFor(timeoutMillis: Long = 20_000, condition: (UiState) -> Boolean) = rule.waitUntil(timeoutMillis) {
        // Each poll moves the looper clock on by 100 ms and runs whatever is due, so a 20 s
        // timeout covers far more than 20 s of the app's scheduled delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The condition reads the view model's state, not the semantics tree, so a caller that
        // needs the screen must still assert on nodes.
        condition(vm.ui.value)
    }

    /**
     * Without model files the status names the missing set and sending is disabled, while the
     * microphone button is still offered.
     */
    @Test
    fun startsWithModelsMissing() {
        start(models = false)
        rule.onNodeWithText("Brak kompletu modeli", substring = true).assertExists()
        rule.onNodeWithText("Wyślij").assertIsNotEnabled()
        rule.onNodeWithText("Włącz mikrofon").assertExists()
    }

    /**
     * A typed turn must end with the assistant's reply as the last message and generating false
     * before the text is compared.
     */
    @Test
    fun typedMessageIsAnsweredByTheLocalModelAndRated() {
        start(models = true)
        rule.onNodeWithText("Modele dostępne lokalnie", substring = true).assertExists()
        send("Opowiedz mi o morzu")
        waitFor { it.messages.lastOrNull()?.role == "assistant" && !it.generating }
        val answer = vm.ui.value.messages.last().text
        assertTrue(answer.isNotBlank())
        rule.onNodeWithText("Opowiedz mi o morzu").assertExists()
        rule.onNodeWithText(answer).assertExists()
        // The rating button can lie below the visible part of the list, so it is scrolled into
        // view before the click.
        rule.onNodeWithText("Dobra odpowiedź").performScrollTo().performClick()
        rule.onNodeWithText("Dziękuję za ocenę odpowiedzi").assertExists()
    }

    /**
     * The permission is granted after launch but before the click, so the microphone starts on
     * this first request.
     */
    @Test
    fun microphoneIsSwitchedOnWithPermissionAndOff() {
        start(models = true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Włącz mikrofon").performClick()
        waitFor { it.microphone }
        rule.onNodeWithText("Wyłącz mikrofon").performClick()
        waitFor { !it.microphone }
        rule.onNodeWithText("Mikrofon wyłączony").assertExists()
    }

    /**
     * The typed request for quiet moves the state to PAUSED; the on-screen resume returns it to
     * IDLE and shows a status.
     */
    @Test
    fun pausedConversationIsResumedFromTheScreen() {
        start(models = true)
        send("Daj mi spokój na dwie godziny")
        waitFor { it.state == ConversationState.PAUSED }
        rule.onNodeWithText("Wznów").performClick()
        waitFor { it.state == ConversationState.IDLE }
        rule.onNodeWithText("Pauza zakończona", substring = true).assertExists()
    }

    /**
     * Tasks and notes are made, changed and removed both by typed phrases and by on-screen
     * controls, one step after the other.
     */
    @Test
    fun taskAddedByPhraseAndOnScreenIsToggledAndDeleted() {
        start(models = true)
        send("Dodaj zadanie kupić mleko")
        // A phrase-added title gets a capital first letter: "kupić mleko" becomes "Kupić mleko".
        waitFor { state -> state.tasks.any { it.title == "Kupić mleko" } }
        rule.onNodeWithText("Kupić mleko").assertExists()
        send("Odhacz kupić mleko")
        // single also fails if the phrase had created a second task with the same title.
        waitFor { state -> state.tasks.single { it.title == "Kupić mleko" }.isCompleted }
        rule.onNodeWithText("Dodaj zadanie").performScrollTo().performClick()
        rule.onNodeWithText("Treść zadania").performTextInput("zapłacić rachunek")
        rule.onNodeWithText("Dodaj").performClick()
        // A task added through the dialog keeps its text as typed, in lower case; clicking its row
        // marks it done.
        rule.onNodeWithText("zapłacić rachunek").performScrollTo().performClick()
        rule.onNodeWithText("zapłacić rachunek").assertIsOn()
        assertTrue(vm.ui.value.tasks.single { it.title == "zapłacić rachunek" }.isCompleted)
        // Several rows have a "Usuń" button, so only the one inside the "Kupić mleko" row is
        // picked.
        rule.onNode(hasText("Usuń") and hasAnyAncestor(hasText("Kupić mleko"))).performScrollTo().performClick()
        rule.onNodeWithText("Kupić mleko").assertDoesNotExist()
        assertEquals(listOf("zapłacić rachunek"), vm.ui.value.tasks.map { it.title })
        // Deletion by phrase finds the task by its title as typed here, in lower case.
        send("Usuń zadanie zapłacić rachunek")
        waitFor { it.tasks.isEmpty() }
        rule.onNodeWithText("zapłacić rachunek").assertDoesNotExist()
        // The note keeps only the text after the colon, and its line on screen is that text with a
        // bullet in front.
        send("Zapisz notatkę: kod do furtki 4321")
        waitFor { state -> state.recentNotes.map { it.content } == listOf("kod do furtki 4321") }
        rule.onNodeWithText("• kod do furtki 4321").assertExists()
    }

    @Test
    fun storedTasksAndNotesOutliveOneUnreadableEntry() {
        // Written into this test's filesDir before start, so the app loads it when the activity
        // launches.
        val stored = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "tasks_storage.json")
        // The first task carries a priority value with no counterpart checked anywhere here, and
        // the note sits beside the tasks in the same file.
        stored.writeText("""{"tasks":[{"id":"1","title":"Stare","priority":"BARDZO_PILNE"},{"id":"2","title":"Podlać kwiaty"}],"notes":[{"id":"3","content":"Kod do furtki"}]}""")
        start(models = true)
        send("Dodaj zadanie wynieść śmieci")
        waitFor { state -> state.tasks.any { it.title == "Wynieść śmieci" } }
        // Adding a task makes the app write the file again; the check only asks that the second
        // task and the note are still in it.
        assertTrue("Podlać kwiaty" in stored.readText() && "Kod do furtki" in stored.readText())
    }

    /**
     * Memory needs consent first; a "Zapamiętaj, że" phrase only proposes a fact, which is kept
     * once it is confirmed.
     */
    @Test
    fun memoryIsProposedConfirmedEditedAndDeleted() {
        start(models = true)
        rule.onNodeWithText("Pamięć").performClick()
        rule.onNodeWithText("Zgoda na zapamiętywanie").performClick()
        waitFor { it.memoryEnabled }
        rule.onNodeWithText("Zamknij").performClick()
        send("Zapamiętaj, że lubię herbatę")
        // The proposal is the text after "Zapamiętaj, że ": "Zapamiętaj, że lubię herbatę" gives
        // "lubię herbatę".
        waitFor { it.pendingMemory == "lubię herbatę" }
        rule.onNodeWithText("Zapamiętaj").performScrollTo().performClick()
        waitFor { state -> state.memories.map { it.text } == listOf("lubię herbatę") }
        rule.onNodeWithText("Pamięć").performClick()
        rule.onNodeWithText("Edytuj").performClick()
        // The edit dialog's field is found by its label "Treść" and its whole text is replaced.
        rule.onNodeWithText("Treść").performTextReplacement("lubię zieloną herbatę")
        rule.onNodeWithText("Zapisz").performClick()
        waitFor { state -> state.memories.map { it.text } == listOf("lubię zieloną herbatę") }
        rule.onNodeWithText("lubię zieloną herbatę").assertExists()
        // Deleting asks for a second click in a confirmation before the entry goes.
        rule.onNodeWithText("Usuń").performClick()
        rule.onNodeWithText("Usuń wpis").performClick()
        waitFor { it.memories.isEmpty() }
        rule.onNodeWithText("lubię zieloną herbatę").assertDoesNotExist()
    }

    @Test
    fun memoryPanelClearsAllEntries() {
        start(models = true)
        // Consent is turned on through the view model, without the panel, since this test only
        // covers clearing.
        vm.setMemoryEnabled(true)
        waitFor { it.memoryEnabled }
        for (fact in listOf("mój kot ma na imię Filemon", "w piątki gram w szachy")) {
            send("Zapamiętaj, że $fact")
            waitFor { it.pendingMemory == fact }
            // The typed reply confirms the pending fact, in place of the on-screen button.
            send("Tak, zapisz")
            waitFor { state -> state.memories.any { it.text == fact } }
        }
        rule.onNodeWithText("Pamięć").performClick()
        // Clearing also asks for confirmation; afterwards both facts are gone.
        rule.onNodeWithText("Wyczyść pamięć").performScrollTo().performClick()
        rule.onNodeWithText("Wyczyść").performClick()
        waitFor { it.memories.isEmpty() }
        rule.onNodeWithText("w piątki gram w szachy").assertDoesNotExist()
    }

    @Test
    fun environmentCardRefreshReadsTheBattery() {
        // No models are needed, as the environment card shows device data only.
        start(models = false)
        // A sticky broadcast with level 15 of scale 100, which the card is expected to show as
        // 15%.
        ApplicationProvider.getApplicationContext<Application>().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        // The card does not change on the broadcast alone; only the refresh below reads the
        // battery.
        rule.onNodeWithText("Bateria 15%").assertDoesNotExist()
        rule.onNodeWithContentDescription("Odśwież").performScrollTo().performClick()
        rule.onNodeWithText("Bateria 15%").assertExists()
    }

    /** The turn has ended with an answer of the companion. */
    private fun answered(state: UiState) = state.messages.lastOrNull()?.role == "assistant" && !state.generating && state.answer.isEmpty()

    @Test
    fun spokenSentenceIsRecognisedAndAnswered() {
        // The recognised text must match this sentence exactly, with its capital letter and full
        // stop.
        val sentence = "Opowiedz mi o górach."
        val voice = "stubs/models/vits-piper-pl_PL-gosia-medium"
        // The text-to-speech engine from sherpa-onnx, built from the VITS voice files, makes the
        // audio the microphone will hear.
        val tts = OfflineTts(OfflineTtsConfig(OfflineTtsModelConfig(OfflineTtsVitsModelConfig(
            "$voice/pl_PL-gosia-medium.onnx", "$voice/tokens.txt", "$voice/espeak-ng-data"))))
        val spoken = tts.generate(sentence)
        // Linear resampling to the 16 kHz the microphone reads; the tones stay apart in frequency.
        val ratio = spoken.sampleRate / 16_000.0
        val speech = ShortArray((spoken.samples.size / ratio).toInt()) { index ->
            val at = index * ratio
            // Kept at most two below the end so that low + 1 stays inside the array for the last
            // output samples.
            val low = at.toInt().coerceAtMost(spoken.samples.size - 2)
            // Linear interpolation between the two neighbouring samples, weighted by the
            // fractional part of at, before scaling to 16-bit values.
            val value = spoken.samples[low] + (spoken.samples[low + 1] - spoken.samples[low]) * (at - low).toFloat()
            (value * Short.MAX_VALUE).toInt().toShort()
        }
        // The microphone hears the sentence once (also across the restart after the answer is
        // spoken), then silence paced like a real microphone.
        var position = 0
        // position lives outside the source and only moves forward, so the sentence plays once
        // even when the app opens a new recorder.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Once the speech has run out, a short pause stops the reading thread from
                // spinning over silence.
                if (position >= speech.size) Thread.sleep(5)
                // Every read is filled completely, first with speech and then with zeros, and the
                // full requested size is reported back.
                for (index in 0 until sizeInShorts) audioData[offsetInShorts + index] = if (position < speech.size) speech[position++] else 0
                return sizeInShorts
            }
        })
        // The source is set before start, so the first recorder the app opens already reads the
        // sentence.
        start(models = true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Włącz mikrofon").performClick()
        // The user's recognised message and the finished answer can arrive in either order, so
        // both are awaited in one condition.
        waitFor(30_000) { state -> state.messages.any { it.role == "user" } && answered(state) }
        assertEquals(sentence, vm.ui.value.messages.first().text)
        rule.onNodeWithText(sentence).assertExists()
        rule.onNodeWithText(vm.ui.value.messages.last().text).assertExists()
    }

    /**
     * Questions about the time, a joke, a change of style and switching the microphone off are
     * each answered or carried out by the app itself.
     */
    @Test
    fun localCommandsAreHandledOnTheDevice() {
        start(models = true)
        // The time is taken before and after the turn, so an answer given just as the minute
        // changes still passes.
        val before = LocalInfoRouter.timeAnswer()
        send("Która godzina?")
        waitFor(30_000, ::answered)
        val time = vm.ui.value.messages.last().text
        assertTrue(time, time == before || time == LocalInfoRouter.timeAnswer())
        rule.onNodeWithText(time).assertExists()
        send("Opowiedz żart")
        // Each turn adds a user and an assistant message, so the second turn ends at 4 messages
        // and the third at 6.
        waitFor(30_000) { answered(it) && it.messages.size == 4 }
        rule.onNodeWithText(vm.ui.value.messages.last().text).performScrollTo().assertExists()
        send("Mów rzeczowo")
        waitFor(30_000) { answered(it) && it.messages.size == 6 }
        assertEquals(ConversationStyle.FACTUAL, vm.ui.value.personality.style)
        // The settings line shows the chosen style's label, found as part of a longer text.
        rule.onNodeWithText("Styl: ${ConversationStyle.FACTUAL.label}", substring = true).performScrollTo().assertExists()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Włącz mikrofon").performClick()
        waitFor(30_000) { it.microphone }
        // Typing the command turns the microphone off, just as the on-screen button does.
        send("Wyłącz mikrofon")
        waitFor(30_000) { !it.microphone }
        rule.onNodeWithText("Mikrofon wyłączony").assertExists()
        rule.onNodeWithText("Włącz mikrofon").assertExists()
    }

    @Test
    fun proactiveTurnProposesAConversation() {
        start(models = true)
        // Initiative set to the top of its range, so the personality never holds back the
        // proactive turn.
        vm.setPersonality(vm.ui.value.personality.copy(initiative = 1f))
        // Quiet hours that now lies outside of.
        val hour = LocalTime.now().hour
        // At 22:00, for example, quiet hours run from 0 to 1, which leaves the current hour
        // outside them.
        vm.setInitiativeSettings(InitiativeSettings((hour + 2) % 24, (hour + 3) % 24, 3))
        rule.onNodeWithText("Ustawienia").performClick()
        // The settings tab, then the consent switch and the availability button, are each scrolled
        // into view before the click.
        rule.onNodeWithText("Inicjatywa").performScrollTo().performClick()
        rule.onNodeWithText("Inicjatywa asystenta").performScrollTo().performClick()
        rule.onNodeWithText("Jestem dostępny (10 minut)").performScrollTo().performClick()
        // The settings panel hides the conversation: no proposal there.
        waitFor(30_000) { it.initiativeReason == InitiativeReason.NOT_VISIBLE }
        rule.onNodeWithText("Zamknij").performClick()
        // The housekeeping loop runs the proactive turn once the conversation is visible.
        waitFor(30_000, ::answered)
        rule.onNodeWithText("Cześć, masz ochotę pogadać?", substring = true).assertExists()
        // A decision counts only if its entry ends with the allowed reason's label.
        assertTrue(vm.ui.value.initiativeDecisions.any { it.endsWith(InitiativeReason.ALLOWED.label) })
    }
}
