/*
 * Checks Riposo's pure rules: reading the idle limit from a property string, and deciding when the
 * server goes to rest.
 */
package it.paolo.morph.lyrionserver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RiposoTest {

    @Test
    fun limiteDellaProprietaSoloTraTrentaSecondiEDieciMinuti() {
        assertEquals(30_000L, Riposo.limiteMs(" 30 "))
        assertEquals(600_000L, Riposo.limiteMs("600"))
        // Values outside 30 to 600 seconds, non-numbers, blanks and null all fall back to 600 000
        // ms.
        for (fuori in listOf("29", "601", "abc", "", null)) assertEquals(600_000L, Riposo.limiteMs(fuori))
    }

    @Test
    fun riposoSoloDopoIlLimiteSenzaUsoNeRiproduzione() {
        // Riposo keeps state between calls, so the three checks below depend on running in this
        // order.
        val riposo = Riposo(60_000L, 0L)
        // In uso: il conto riparte.
        assertFalse(riposo.daMettereARiposo(100_000L, true, 100_000L))
        // Oltre il limite dall'uso, ma una riproduzione recente conta come uso.
        assertFalse(riposo.daMettereARiposo(170_000L, false, 10_000L))
        // Esattamente il limite dall'ultima riproduzione basta.
        assertTrue(riposo.daMettereARiposo(220_000L, false, 100_000L))
    }
}
