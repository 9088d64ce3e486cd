package it.paolo.morph.lyrionserver

import android.content.res.AssetManager

/**
 * Ponte verso la libreria nativa che gestisce il processo del server.
 */
object Nativo {

    init {
        // Runs once, on first use of Nativo, before any external function. If the library cannot
        // be loaded, that first use throws UnsatisfiedLinkError.
        System.loadLibrary("morphguscio")
    }

    @JvmStatic
    external fun spacchetta(assets: AssetManager, cartella: String): Int

    @JvmStatic
    external fun avvia(
        eseguibile: String,
        radice: String,
        dati: String,
        porta: Int,
    ): Int

    @JvmStatic
    external fun scongela(): Int

    @JvmStatic
    external fun congela(): Int

    /** Lo stato del server: vedi le costanti. */
    @JvmStatic
    external fun stato(): Int

    @JvmStatic
    external fun congelato(): Boolean

    @JvmStatic
    external fun proprieta(nome: String): String

    @JvmStatic
    external fun tocca()

    @JvmStatic
    external fun inattivita(): Int

    @JvmStatic
    external fun ferma()

    /** Il server è fermo. */
    const val FERMO = 0

    /** Il server è in avvio. */
    const val IN_AVVIO = 1

    /** Il server è pronto. */
    const val PRONTO = 2
}
