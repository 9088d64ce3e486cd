package it.paolo.morph.lyrionserver

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accesso al JSON-RPC locale di Lyrion Music Server.
 */
object Lyrion {

    data class Plugin(
        val nome: String,
        val titolo: String,
        val descrizione: String,
        val autore: String,
        val versioneDeposito: String,
        val versioneInstallata: String,
        val stato: String,
        val aggiornamento: Boolean,
        val errore: String,
        val impostazioni: String,
    ) {
        /**
         * Installed exactly when the installed version is non-empty.
         */
        val installato: Boolean
            get() = versioneInstallata.isNotEmpty()
    }

    data class Stato(
        val plugin: List<Plugin>,
        val riavvioNecessario: Boolean,
        val scaricamenti: Int,
        val riavvioPossibile: Boolean,
        val erroreDeposito: String,
    )

    /**
     * I servizi musicali gestiti: nome del plugin e comando del menu.
     */
    val SERVIZI = listOf(
        Servizio("Qobuz", "qobuz"),
        Servizio("TIDAL", "tidal"),
        Servizio("Deezer", "deezer"),
    )

    data class Servizio(val plugin: String, val comando: String)

    /**
     * Invia una slim.request al server e restituisce il campo "result",
     * o un oggetto vuoto se manca.
     */
    fun chiama(giocatore: String, comando: Array<Any>, attesaMs: Int = 30_000): JSONObject {
        /**
         * Every command part is sent as a string, so arrayOf("players", 0, 20) becomes
         * ["players","0","20"].
         */
        val richiesta = JSONObject()
            .put("id", 1)
            .put("method", "slim.request")
            .put("params", JSONArray().put(giocatore).put(JSONArray(comando.map { it.toString() })))
        val connessione = URL("http://127.0.0.1:9000/jsonrpc.js").openConnection() as HttpURLConnection
        try {
            connessione.apply {
                // The connect timeout is always 5 seconds; only the read timeout varies per call.
                connectTimeout = 5_000
                readTimeout = attesaMs
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connessione.outputStream.use { it.write(richiesta.toString().toByteArray()) }
            // Any non-200 status throws before the body is read.
            if (connessione.responseCode != 200) error("HTTP ${connessione.responseCode}")
            val testo = BufferedReader(InputStreamReader(connessione.inputStream, Charsets.UTF_8)).use { it.readText() }
            // A response without "result" becomes an empty object, so the helpers below read ""
            // for "esito" and return false.
            return JSONObject(testo).optJSONObject("result") ?: JSONObject()
        } finally {
            // Runs on both success and exception.
            connessione.disconnect()
        }
    }

    /**
     * Legge lo stato dei plugin dei servizi. Se la risposta non porta lo
     * stato, il plugin interno non è caricato e si lancia un'eccezione.
     */
    fun stato(): Stato {
        // Builds "nomi:Qobuz,TIDAL,Deezer" from SERVIZI, with a 45-second read timeout instead of
        // 30.
        val risposta = chiama("", arrayOf("morphservizi", "stato", "nomi:${SERVIZI.joinToString(",") { it.plugin }}"), 45_000)
        // Only the key's presence is checked, because a missing "riavvio_possibile" would
        // otherwise read as 0, indistinguishable from "restart not possible".
        if (!risposta.has("riavvio_possibile")) error("risposta senza stato: plugin interno non caricato")
        val loop = risposta.optJSONArray("plugin_loop") ?: JSONArray()
        // A blank "titolo" falls back to "nome"; a missing "plugin_loop" gives an empty list.
        return Stato(
            plugin = (0 until loop.length()).map { i ->
                loop.getJSONObject(i).let { p ->
                    Plugin(
                        nome = p.optString("nome"),
                        titolo = p.optString("titolo").ifBlank { p.optString("nome") },
                        descrizione = p.optString("descrizione"),
                        autore = p.optString("autore"),
                        versioneDeposito = p.optString("versione_deposito"),
                        versioneInstallata = p.optString("versione_installata"),
                        stato = p.optString("stato"),
                        aggiornamento = p.optInt("aggiornamento") != 0,
                        errore = p.optString("errore"),
                        impostazioni = p.optString("impostazioni"),
                    )
                }
            },
            riavvioNecessario = risposta.optInt("riavvio_necessario") != 0,
            scaricamenti = risposta.optInt("scaricamento"),
            riavvioPossibile = risposta.optInt("riavvio_possibile") != 0,
            erroreDeposito = risposta.optString("errore_deposito"),
        )
    }

    /**
     * Lancia l'installazione. true se il Server ha risposto "in_corso".
     */
    fun installa(nome: String): Boolean =
        chiama("", arrayOf("morphservizi", "installa", "nome:$nome"), 45_000).optString("esito") == "in_corso"

    /**
     * Abilita il plugin indicato. true se il Server ha risposto "ok".
     */
    fun abilita(nome: String): Boolean =
        chiama("", arrayOf("morphservizi", "abilita", "nome:$nome")).optString("esito") == "ok"

    /**
     * Chiede il riavvio del Server. true se il Server ha risposto "ok".
     */
    fun riavvia(): Boolean =
        chiama("", arrayOf("morphservizi", "riavvia")).optString("esito") == "ok"

    /**
     * L'id del primo lettore collegato, o null se non ce n'è nessuno.
     */
    fun lettore(): String? {
        // Only the first 20 players are examined; a connected player with a blank "playerid"
        // yields null.
        val players = chiama("", arrayOf("players", 0, 20)).optJSONArray("players_loop") ?: return null
        return (0 until players.length())
            .map { players.getJSONObject(it) }
            .firstOrNull { it.optInt("connected") != 0 }
            ?.optString("playerid")
            ?.ifBlank { null }
    }

    /**
     * Una voce di un menu del servizio, quanto basta a capire se si può
     * far partire qualcosa.
     */
    data class Voce(val tipo: String, val suonabile: Boolean, val haVoci: Boolean)

    /**
     * Controlla dal menu del servizio sul lettore se c'è qualcosa di
     * utilizzabile.
     *
     * null quando il menu è assente o vuoto, o la chiamata fallisce.
     */
    fun accessoFatto(comando: String, lettore: String): Boolean? = try {
        /**
         * Only the first 50 entries are read; a missing "loop_loop" gives null, not false.
         */
        val items = chiama(lettore, arrayOf(comando, "items", 0, 50)).optJSONArray("loop_loop") ?: return null
        /**
         * An empty menu gives null, so callers can tell "nothing to show" from "nothing usable".
         */
        if (items.length() == 0) null else accessoDa((0 until items.length()).map {
            items.getJSONObject(it).let { o -> Voce(o.optString("type"), o.optInt("isaudio") != 0, o.optInt("hasitems") != 0) }
        })
    } catch (e: Throwable) {
        // Any failure, network errors included, becomes null as well.
        null
    }

    private val TIPI_CARTELLA = setOf("link", "playlist", "opml", "album", "artist")

    /**
     * Text entries never count, even when marked playable; one "search" entry alone gives true.
     */
    fun accessoDa(voci: List<Voce>): Boolean =
        voci.isNotEmpty() && voci.any { v ->
            v.tipo != "textarea" && v.tipo != "text" &&
                (v.suonabile || v.tipo == "search" || v.haVoci || v.tipo in TIPI_CARTELLA)
        }
}
