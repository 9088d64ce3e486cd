/*
 * Sends broadcasts to the app's own package and reads which service start each one caused.
 * Boot-completed and package-replaced start ServizioServer, an unrelated broadcast starts nothing,
 * and boot starts nothing after the user has stopped the server.
 */
package it.paolo.morph.lyrionserver

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvvioAutomaticoTest {
    private val telefono = Telefono()

    private fun avviatoDa(azione: String): Intent? {
        telefono.app.sendBroadcast(Intent(azione).setPackage(telefono.app.packageName))
        // Idling the main looper lets the broadcast reach its receiver before the started-service
        // queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(telefono.app).nextStartedService
    }

    @Test
    fun avviaAlBootEDopoLAggiornamentoSalvoSpentoDallUtente() {
        assertEquals(ServizioServer.AZIONE_AVVIA, avviatoDa(Intent.ACTION_BOOT_COMPLETED)?.action)
        assertEquals(ServizioServer.AZIONE_AVVIA, avviatoDa(Intent.ACTION_MY_PACKAGE_REPLACED)?.action)
        assertNull(avviatoDa(Intent.ACTION_TIME_CHANGED))

        // L'utente lo spegne: al boot resta spento.
        ServizioServer.fermaDaQui(telefono.app)
        // Drains the queued stop intent first; otherwise avviatoDa would pop that intent instead
        // of whatever boot starts.
        telefono.consegna()
        assertNull(avviatoDa(Intent.ACTION_BOOT_COMPLETED))
    }
}
