package it.paolo.morph.lyrionserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Riavvia il server all'avvio del telefono e dopo l'aggiornamento dell'app,
 * a meno che l'utente non l'abbia spento.
 */
class AvvioAutomatico : BroadcastReceiver() {
    override fun onReceive(contesto: Context, intent: Intent) {
        // A broadcast without an action is ignored.
        val azione = intent.action ?: return
        // Only boot completion and the replacement of this app's own package start the server.
        if (azione != Intent.ACTION_BOOT_COMPLETED &&
            azione != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // Lo spegnimento dell'utente deve reggere anche al riavvio del telefono.
        if (ServizioServer.spentoDallUtente(contesto)) {
            Log.i(TAG, "$azione: il server era stato spento dall'utente, resta spento")
            return
        }
        Log.i(TAG, "$azione: avvio il server")
        // Android può vietare l'avvio del servizio da qui: l'errore si registra
        // senza far morire il processo.
        try {
            // Throwable is caught, so errors as well as exceptions are only logged.
            ServizioServer.avviaDaQui(contesto)
        } catch (e: Throwable) {
            Log.w(TAG, "avvio automatico non concesso da Android", e)
        }
    }

    private companion object {
        const val TAG = "MorphLyrion"
    }
}
