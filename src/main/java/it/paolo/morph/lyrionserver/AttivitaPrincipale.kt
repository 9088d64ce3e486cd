/*
 * Builds the screen's views in code and sends each button tap to ServizioServer. onStart registers
 * the screen with ServizioServer.schermataAperta and starts a status poll on the main looper.
 * onStop cancels that poll before calling schermataChiusa, so every registration is balanced by
 * exactly one release.
 */
package it.paolo.morph.lyrionserver

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * La schermata dell'app: stato del server e i pulsanti Avvia, Ferma e
 * Nascondi icona. Finché è aperta tiene sveglio Lyrion.
 * Le poche viste si costruiscono nel codice: non ci sono layout.
 */
class AttivitaPrincipale : Activity() {

    /**
     * Assigned in onCreate; the first poll runs only in onStart, which the activity lifecycle
     * always calls after onCreate.
     */
    private lateinit var stato: TextView
    /**
     * Bound to the main looper, so the poll writes the TextView on the UI thread and
     * removeCallbacks in onStop finds the posted runnable.
     */
    private val principale = Handler(Looper.getMainLooper())

    // Aggiorna la riga di stato circa una volta al secondo finché la schermata si vede.
    private val aggiorna = object : Runnable {
        override fun run() {
            stato.text = when (Nativo.stato()) {
                Nativo.PRONTO -> getString(R.string.stato_pronto, ServizioServer.PORTA)
                Nativo.IN_AVVIO -> getString(R.string.stato_in_avvio)
                else -> getString(R.string.stato_fermo)
            }
            // Reposts itself every second; only removeCallbacks in onStop ends the loop, so
            // without that line the poll would keep running after the screen is hidden.
            principale.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels: at density 2.0 this is 32 px of padding on every side.
        val margine = (16 * resources.displayMetrics.density).toInt()
        stato = TextView(this)
        val colonna = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(margine, margine, margine, margine)
            addView(TextView(this@AttivitaPrincipale).apply { setText(R.string.spiegazione) })
            addView(stato)
            addView(pulsante(R.string.pulsante_avvia) { ServizioServer.avviaDaQui(this@AttivitaPrincipale) })
            addView(pulsante(R.string.pulsante_ferma) { ServizioServer.fermaDaQui(this@AttivitaPrincipale) })
            addView(pulsante(R.string.pulsante_icona) {
                startActivity(ServizioServer.impostazioniIcona(this@AttivitaPrincipale))
            })
            addView(TextView(this@AttivitaPrincipale).apply { setText(R.string.spiegazione_icona) })
        }
        setContentView(colonna)
    }

    private fun pulsante(testo: Int, azione: () -> Unit) =
        Button(this).apply {
            setText(testo)
            setOnClickListener { azione() }
        }

    override fun onStart() {
        super.onStart()
        ServizioServer.schermataAperta(this)
        aggiorna.run()
    }

    override fun onStop() {
        principale.removeCallbacks(aggiorna)
        ServizioServer.schermataChiusa()
        super.onStop()
    }
}
