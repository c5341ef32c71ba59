/*
 * Tests MemoryProposal, which holds one pending candidate until it is confirmed once or expires,
 * and MemoryCommands, which maps chat phrases to memory actions or extracts the text to remember.
 */
package pl.priviza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MemoryProposalTest {
    @Test
    fun confirmationIsOneShotAndExpiresAfterTwoMinutes() {
        val proposal = MemoryProposal()
        proposal.offer("lubię herbatę", 1_000L, MemoryKind.PREFERENCE, null)
        // Offered at 1_000 and confirmed at 121_000, exactly 120_000 ms later, so the boundary
        // itself still counts as valid.
        assertEquals("lubię herbatę", proposal.confirmCandidate(121_000L)?.text)
        // A second "tak" must not save the same entry again.
        assertNull(proposal.confirmCandidate(121_000L))

        proposal.offer("koncert", 1_000L, MemoryKind.EVENT, "2026-10-16")
        // At 121_001 the offer is 120_001 ms old, so confirmation fails and the pending candidate
        // is cleared.
        assertNull(proposal.confirmCandidate(121_001L))
        assertNull(proposal.pending)
        // A clock that reads earlier than the offer counts as expired too.
        proposal.offer("koncert", 5_000L, MemoryKind.EVENT, "2026-10-16")
        assertNull(proposal.confirmCandidate(4_999L))
    }

    @Test
    fun chatPhrasesMapToMemoryCommands() {
        assertEquals(MemoryAction.Confirm, MemoryCommands.action("Tak, zapisz!"))
        assertEquals(MemoryAction.Clear, MemoryCommands.action("usuń wszystkie wspomnienia"))
        assertEquals(MemoryAction.Resume, MemoryCommands.action("Włącz pamięć."))
        // Unlike the confirmation phrase, this sentence with further words maps to no action.
        assertNull(MemoryCommands.action("zapisz mi to na jutro"))
        assertEquals("lubię herbatę", MemoryCommands.proposal("Zapamiętaj, że lubię herbatę"))
        assertNull(MemoryCommands.proposal("lubię herbatę"))
        // A text of 1_201 characters after the keyword yields no proposal, so proposals have a
        // length cap.
        assertNull(MemoryCommands.proposal("zapamiętaj " + "x".repeat(1_201)))
    }
}
