/*
 * Runs ServizioServer under Robolectric through Telefono, which delivers started intents and
 * advances the main looper in real time. The tests check the foreground notification while
 * starting and when ready, and that a stop remembers the user's choice. They also cover a stop
 * sent while the start thread is still unpacking, a restart after a kill, and the Messenger
 * interface with its caller checks. The remaining cases are resting after idle time, waking when a
 * screen opens, and the notification's intent targets. Every test ends in Telefono.spegni, so the
 * next one starts from a stopped server.
 */
package it.paolo.morph.lyrionserver

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ServizioServerTest {
    private val telefono = Telefono()

    @After
    fun spegni() = telefono.spegni()

    /**
     * Polls for up to 15 s for the ready text, which also confirms the port is 9000.
     */
    private fun attendiPronto() =
        assertTrue(telefono.attendi(15_000) { telefono.testoNotifica == "Server pronto sulla porta 9000" })

    private fun avviaFinoAPronto() {
        ServizioServer.avviaDaQui(telefono.app)
        attendiPronto()
    }

    @Test
    fun avvioPortaInPrimoPianoFinoAPronto() {
        ServizioServer.avviaDaQui(telefono.app)
        // A short wait delivers the start intent, so the in-progress notification can be read
        // before the server is ready.
        telefono.attendi(100)
        assertTrue(telefono.inPrimoPiano)
        assertEquals("Server in avvio…", telefono.testoNotifica)
        attendiPronto()
        assertEquals(Nativo.PRONTO, Nativo.stato())
        // Once the server is ready, a file under filesDir/lyrion must also exist.
        assertTrue(File(telefono.app.filesDir, "lyrion/menu/qobuz.json").isFile)
    }

    @Test
    fun fermaRicordaLaSceltaEdEsceDalPrimoPiano() {
        avviaFinoAPronto()
        ServizioServer.fermaDaQui(telefono.app)
        assertTrue(telefono.attendi(15_000) { telefono.servizio == null })
        assertTrue(ServizioServer.spentoDallUtente(telefono.app))
        assertEquals(Nativo.FERMO, Nativo.stato())
        assertNull(telefono.notifica)
    }

    @Test
    fun fermaDuranteLoSpacchettamentoNonLasciaLyrionAcceso() {
        // Chi tiene gli asset ferma lo spacchettamento del thread di avvio.
        synchronized(telefono.app.assets) {
            // Both calls run while this thread holds the assets monitor, so the stop arrives while
            // the start thread is still blocked.
            ServizioServer.avviaDaQui(telefono.app)
            telefono.attendi(100)
            ServizioServer.fermaDaQui(telefono.app)
            telefono.attendi(100)
        }
        // Joining every thread named avvio-lyrion waits until the start thread, freed by leaving
        // the synchronized block, has finished, so the checks below see its final outcome.
        Thread.getAllStackTraces().keys.filter { it.name == "avvio-lyrion" }.forEach { it.join() }
        assertTrue(telefono.attendi(15_000) { telefono.servizio == null })
        assertEquals(Nativo.FERMO, Nativo.stato())
    }

    @Test
    fun dopoUnKillRiparteSoloSeNonSpentoDallUtente() {
        telefono.riavviaDopoKill()
        assertTrue(telefono.attendi(15_000) { Nativo.stato() == Nativo.PRONTO })
        // spegni stops through fermaDaQui, which records the user's stop, so the second restart
        // after a kill must stay stopped.
        telefono.spegni()

        telefono.riavviaDopoKill()
        // A fixed 500 ms gives any restart time to begin before the state is read.
        telefono.attendi(500)
        assertEquals(Nativo.FERMO, Nativo.stato())
        assertNull(telefono.servizio)
    }

    @Test
    fun clientAmmessiRispostiGliAltriIgnorati() {
        val risposte = mutableListOf<Message>()
        // Each reply is copied with Message.obtain because the looper recycles the original once
        // the callback returns.
        val risposta = Messenger(Handler(Looper.getMainLooper()) { risposte += Message.obtain(it); true })
        val servizio = telefono.collega()
        fun manda(cosa: Int) = servizio.send(Message.obtain(null, cosa).apply { replyTo = risposta })

        // Un'altra app con un'altra firma: nessuna risposta, nessun avvio.
        val pi = PackageInfo().apply {
            packageName = "altro.pacchetto"
            applicationInfo = android.content.pm.ApplicationInfo().apply { uid = 12345; packageName = "altro.pacchetto" }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0102"))
        }
        shadowOf(telefono.app.packageManager).installPackage(pi)
        shadowOf(telefono.app.packageManager).setPackagesForUid(12345, "altro.pacchetto")
        // The next binder call appears to come from uid 12345; FirmePerUid then compares that
        // package's one-entry signature with the app's, and the two do not match.
        ShadowBinder.setCallingUid(12345)
        manda(ServizioServer.MSG_AVVIA)
        telefono.attendi(500)
        assertTrue(risposte.isEmpty())
        assertEquals(Nativo.FERMO, Nativo.stato())

        // Noi stessi: stato e porta, poi avvio e arresto.
        ShadowBinder.setCallingUid(android.os.Process.myUid())
        manda(ServizioServer.MSG_STATO)
        assertTrue(telefono.attendi(2_000) { risposte.isNotEmpty() })
        assertEquals(ServizioServer.MSG_STATO_RISPOSTA, risposte[0].what)
        // A MSG_STATO reply carries the native state in arg1 and the port in arg2.
        assertEquals(Nativo.FERMO, risposte[0].arg1)
        assertEquals(ServizioServer.PORTA, risposte[0].arg2)
        manda(ServizioServer.MSG_AVVIA)
        assertTrue(telefono.attendi(15_000) { Nativo.stato() == Nativo.PRONTO })
        manda(ServizioServer.MSG_FERMA)
        assertTrue(telefono.attendi(15_000) { Nativo.stato() == Nativo.FERMO })

        // Un intent senza il nostro gettone non avvia nulla.
        telefono.app.startService(Intent(telefono.app, ServizioServer::class.java).setAction(ServizioServer.AZIONE_AVVIA))
        telefono.attendi(500)
        assertEquals(Nativo.FERMO, Nativo.stato())
        // A null controller means the service that received this intent stopped itself, and
        // Telefono destroyed it.
        assertNull(telefono.servizio)
    }

    @Test
    fun senzaUsoVaARiposoEUnaSchermataLoRisveglia() {
        // Limite di prova: debug.morphlyrion.riposo_s=30 nell'ambiente dei test.
        avviaFinoAPronto()
        // 90 s leaves room for the 30 s idle limit plus the time to reach ready and to notice the
        // idleness.
        assertTrue(telefono.attendi(90_000) { telefono.testoNotifica == "Server a riposo: si risveglia appena serve" })
        assertTrue(Nativo.congelato())
        // Opening a screen must thaw the server within 2 s; schermataChiusa in finally rebalances
        // the counter, so later tests do not start with a screen counted as open.
        ServizioServer.schermataAperta(telefono.app)
        try {
            assertTrue(telefono.attendi(2_000) { !Nativo.congelato() })
            assertEquals("Server pronto sulla porta 9000", telefono.testoNotifica)
        } finally {
            ServizioServer.schermataChiusa()
        }
    }

    @Test
    fun nascondiIconaAprePreferenzeDelCanaleODellApp() {
        avviaFinoAPronto()
        val notifica = telefono.notifica!!
        assertEquals(AttivitaPrincipale::class.java.name, shadowOf(notifica.contentIntent).savedIntent.component?.className)
        // With notifications enabled, the second action opens channel settings; once they are
        // disabled, impostazioniIcona falls back to app-level settings with no channel extra.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(notifica.actions[1].actionIntent).savedIntent.action)

        shadowOf(telefono.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val intent = ServizioServer.impostazioniIcona(telefono.app)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertFalse(intent.hasExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
