/*
 * Sends the same news question twice through the conversation screen, first with internet access
 * off and then after switching it on in the settings panel. The class rule serves the news pages
 * for the whole class, and the view model factory is cleared before each test. ask records the
 * message count, sends the question, then moves the main looper on until exactly two more messages
 * exist and the last one is a finished assistant reply.
 */
package pl.priviza

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.priviza.core.NewsSource
import pl.priviza.core.NewsStandIn
import java.io.File
import java.time.Duration

/**
 * A news question asked on the screen, answered from the news portals' stand-in (stubs/news),
 * reached through surefire's hosts file and trust store; Interia is marked down there.
 */
@RunWith(RobolectricTestRunner::class)
class NewsScreenTest {
    companion object {
        @JvmField @ClassRule val news = NewsStandIn()
    }

    @get:Rule
    val fresh = FreshViewModelFactory()

    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: CompanionViewModel

    @After
    fun close() = scenario.close()

    private fun ask(question: String) {
        // A question and its reply add two messages: the first ask waits for 2 messages, the
        // second for 4.
        val asked = vm.ui.value.messages.size + 2
        rule.onNodeWithText("Napisz do Privizy").performTextInput(question)
        rule.onNodeWithText("Wyślij").performClick()
        // The online answer waits on fetched pages, so the timeout is longer than in the other
        // screen tests.
        rule.waitUntil(40_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            vm.ui.value.let { it.messages.size == asked && it.messages.last().role == "assistant" && it.answer.isEmpty() }
        }
    }

    @Test
    fun newsQuestionIsRefusedOfflineAndAnsweredFromThePortalsOnline() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The model files are copied before the launch, so the chat is enabled from the first
        // frame.
        File("stubs/models").copyRecursively(File(app.getExternalFilesDir(null), "models"), overwrite = true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.vm }
        ask("Jakie są najnowsze wiadomości?")
        // With internet access off, the question gets a refusal instead of any fetched content.
        rule.onNodeWithText("Dostęp do internetu jest wyłączony", substring = true).assertExists()
        rule.onNodeWithText("Ustawienia").performClick()
        rule.onNodeWithText("Internet").performScrollTo().performClick()
        rule.onNodeWithText("Dostęp do internetu (wiadomości)").performScrollTo().performClick()
        rule.onNodeWithText("Zamknij").performClick()
        // The same question again, now with access switched on in the panel just closed.
        ask("Jakie są najnowsze wiadomości?")
        val answer = vm.ui.value.messages.last().text
        // The answer itself is the failure message, and it must both quote a headline and name the
        // source listed as unavailable.
        assertTrue(answer, answer.contains("W bieżących publikacjach: Onet: Nowy rozkład jazdy") && answer.contains("Niedostępne źródła: Interia."))
        rule.onNodeWithText(answer).assertExists()
        // One link per available portal's headline.
        val items = vm.ui.value.newsItems
        // One item for each source that answered, in this order; the source marked down has no
        // item.
        assertEquals(listOf(NewsSource.ONET, NewsSource.WP, NewsSource.WYBORCZA), items.map { it.source })
        // Each item is shown as its source label, a colon and its title.
        items.forEach { rule.onNodeWithText("${it.source.label}: ${it.title}").performScrollTo().assertExists() }
    }
}
