/*
 * Drives the screen through Robolectric. It checks that the first two buttons start ServizioServer
 * with the start and stop actions, that the start intent carries ServizioServer.gettone, and that
 * the open-screen counter rises by one on setup and returns to its old value on stop.
 */
package it.paolo.morph.lyrionserver

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttivitaPrincipaleTest {

    @Test
    fun pulsantiComandanoIlServizioELaSchermataConta() {
        val prima = ServizioServer.schermateAperte
        // setup() runs create, start and resume, so onStart has already registered the screen.
        val controllo = Robolectric.buildActivity(AttivitaPrincipale::class.java).setup()
        assertEquals(prima + 1, ServizioServer.schermateAperte)
        val attivita = controllo.get()
        // Destructuring takes the first two buttons in tree order, which follows the order
        // onCreate adds them.
        val (avvia, ferma) = viste(attivita.window.decorView).filterIsInstance<Button>()
        assertEquals("Avvia", avvia.text.toString())

        avvia.performClick()
        val avvio = shadowOf(attivita.application).nextStartedService
        assertEquals(ServizioServer.AZIONE_AVVIA, avvio.action)
        assertEquals(ServizioServer.gettone, avvio.getStringExtra(ServizioServer.EXTRA_GETTONE))
        ferma.performClick()
        assertEquals(ServizioServer.AZIONE_FERMA, shadowOf(attivita.application).nextStartedService.action)

        // Stopping runs onStop, which releases the screen's count.
        controllo.pause().stop()
        assertEquals(prima, ServizioServer.schermateAperte)
    }
}
