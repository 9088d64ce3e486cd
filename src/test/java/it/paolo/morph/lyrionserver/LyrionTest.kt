/*
 * Starts the server through ServizioServer and exercises the plugin calls: listing, installing,
 * enabling and restarting, then per-player login checks. It also tests the pure rule in
 * Lyrion.accessoDa and checks that a state reply lacking the expected field throws. After each
 * test, Telefono.spegni shuts the server down.
 */
package it.paolo.morph.lyrionserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyrionTest {
    private val telefono = Telefono()

    @After
    fun spegni() = telefono.spegni()

    /**
     * first throws NoSuchElementException when no plugin has that name.
     */
    private fun plugin(nome: String) = Lyrion.stato().plugin.first { it.nome == nome }

    /** Attende [condizione] sullo stato del server, che nel riavvio non risponde. */
    private fun attendiStato(condizione: (Lyrion.Stato) -> Boolean) =
        assertTrue(telefono.attendi(15_000) { runCatching { condizione(Lyrion.stato()) }.getOrDefault(false) })

    @Test
    fun serviziInstallatiAbilitatiERiavviatiSulServer() {
        ServizioServer.avviaDaQui(telefono.app)
        assertTrue(telefono.attendi(15_000) { Nativo.stato() == Nativo.PRONTO })

        assertEquals(listOf("Qobuz", "TIDAL", "Deezer"), Lyrion.stato().plugin.map { it.nome })
        assertTrue(Lyrion.installa("Qobuz"))
        // Installing alone leaves the first plugin pending with riavvioNecessario set; only after
        // riavvia does the state show it installed with the flag cleared.
        attendiStato { s -> s.riavvioNecessario && s.plugin[0].stato == "da_installare_al_riavvio" }
        assertEquals("spento", plugin("Deezer").stato)
        assertTrue(Lyrion.abilita("Deezer"))
        assertTrue(Lyrion.riavvia())
        attendiStato { s -> s.plugin[0].installato && !s.riavvioNecessario }
        assertEquals("installato", plugin("Deezer").stato)

        val lettore = Lyrion.lettore()
        assertEquals("00:04:20:aa:bb:02", lettore)
        // Three-valued per service: true and false for the first two names, null for the third, so
        // callers must treat null apart from false.
        assertEquals(true, Lyrion.accessoFatto("qobuz", lettore!!))
        assertEquals(false, Lyrion.accessoFatto("deezer", lettore))
        assertNull(Lyrion.accessoFatto("tidal", lettore))
    }

    @Test
    fun accessoSoloDaVociUtilizzabili() {
        // Entries whose first flag is true give false, a single entry with both flags false gives
        // true, and an empty list gives false.
        assertFalse(Lyrion.accessoDa(listOf(Lyrion.Voce("text", true, true), Lyrion.Voce("textarea", true, false))))
        assertTrue(Lyrion.accessoDa(listOf(Lyrion.Voce("search", false, false))))
        assertFalse(Lyrion.accessoDa(emptyList()))
    }

    @Test
    fun statoSenzaIlPluginInternoEUnErrore() {
        // Un server che risponde senza lo stato di morphservizi.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", ServizioServer.PORTA), 0)
        server.createContext("/jsonrpc.js") { scambio ->
            val corpo = """{"id":1,"result":{}}""".toByteArray()
            scambio.sendResponseHeaders(200, corpo.size.toLong())
            scambio.responseBody.use { it.write(corpo) }
        }
        server.start()
        try {
            // The reply parses but lacks the expected state, and stato() reports that as
            // IllegalStateException instead of returning defaults.
            assertThrows(IllegalStateException::class.java) { Lyrion.stato() }
        } finally {
            // Binding this port fails if a server is still listening on it; stop(0) in finally
            // frees the port at once, even when the assertion fails.
            server.stop(0)
        }
    }
}
