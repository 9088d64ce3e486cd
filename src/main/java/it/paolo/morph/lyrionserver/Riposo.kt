package it.paolo.morph.lyrionserver

/**
 * Decide quando il server va messo a riposo: dopo [limiteMs] senza uso
 * e senza riproduzione.
 */
class Riposo(
    /** Oltre questa pausa il server va a riposo. */
    val limiteMs: Long,
    adessoMs: Long,
) {

    private var ultimoUsoMs: Long = adessoMs

    /** Registra un uso: il conto del riposo riparte da qui. */
    fun uso(adessoMs: Long) {
        // Mai indietro: l'ultimo uso non può spostarsi verso il passato.
        if (adessoMs > ultimoUsoMs) ultimoUsoMs = adessoMs
    }

    /**
     * [inUso] dice se il server è in uso, [msSenzaRiproduzione] da quanto
     * non si riproduce nulla.
     */
    fun daMettereARiposo(adessoMs: Long, inUso: Boolean, msSenzaRiproduzione: Long): Boolean {
        if (inUso) {
            uso(adessoMs)
            return false
        }
        // L'ultima riproduzione conta come un uso.
        uso(adessoMs - msSenzaRiproduzione.coerceAtLeast(0L))
        // Waiting exactly limiteMs is already enough.
        return adessoMs - ultimoUsoMs >= limiteMs
    }

    fun msSenzaUso(adessoMs: Long): Long = adessoMs - ultimoUsoMs

    companion object {
        const val MINUTI = 10

        /** Proprietà di prova con il limite in secondi. */
        const val PROPRIETA_PROVA = "debug.morphlyrion.riposo_s"

        /**
         * Il limite da usare, in millisecondi. [proprieta] è il valore di
         * [PROPRIETA_PROVA] in secondi: vale solo tra 30 secondi e [MINUTI] minuti,
         * altrimenti si usano [MINUTI] minuti.
         */
        fun limiteMs(proprieta: String?): Long {
            val secondi = proprieta?.trim()?.toLongOrNull()
            // Bounds are inclusive: " 45 " gives 45000 ms, while "10", "abc" or null give 600000
            // ms.
            return if (secondi == null || secondi !in 30L..(MINUTI * 60L)) {
                MINUTI * 60L * 1000L
            } else {
                secondi * 1000L
            }
        }
    }
}
