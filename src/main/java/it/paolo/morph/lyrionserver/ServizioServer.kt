package it.paolo.morph.lyrionserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Tiene acceso Lyrion (processo nativo) e lo mette a riposo dopo un periodo
 * senza uso, delegando il conteggio a [Riposo] e il congelamento a [Nativo].
 * Accetta comandi solo dai chiamanti ammessi (vedi [ammesso]) o dagli intent
 * interni che portano il nostro gettone.
 */
class ServizioServer : Service() {

    // Messaggi dai client collegati: avvio, arresto e richiesta di stato;
    // ogni messaggio ammesso conta come uso e risveglia Lyrion.
    private val messaggi = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (!ammesso(msg.sendingUid)) {
            // A refused message is consumed here, so it gets no reply and does not count as use.
            Log.w(ETICHETTA, "chiamata rifiutata: uid ${msg.sendingUid} non ha una firma ammessa")
            return@Handler true
        }
        // Un client ammesso si è fatto vedere: il suo legame tiene Lyrion sveglio.
        if (collegato) collegatoAmmesso = true
        risveglia("messaggio ${msg.what} da uid ${msg.sendingUid}")
        // Any other value, MSG_STATO included, counts as use and still gets the status reply
        // below.
        when (msg.what) {
            MSG_AVVIA -> avvia()
            MSG_FERMA -> ferma()
        }
        // Rispondo sul canale fornito dal client (replyTo) con stato e porta.
        msg.replyTo?.let { canale ->
            runCatching { canale.send(Message.obtain(null, MSG_STATO_RISPOSTA, Nativo.stato(), PORTA)) }
        }
        true
    })

    private val principale = Handler(Looper.getMainLooper())
    private lateinit var riposo: Riposo
    @Volatile private var acceso = false        // "vogliamo Lyrion acceso"
    private var inPrimoPiano = false

    // Legame aperto; conta per il riposo solo se il client collegato ha
    // mandato almeno un messaggio ammesso.
    private var collegato = false
    private var collegatoAmmesso = false

    // Spacchettamento + avvio in corso: intanto il giro non spegne il servizio.
    @Volatile private var inPreparazione = false
    private var ultimoStatoMostrato = -1

    // Controllo periodico: spegne il servizio se Lyrion si è fermato, lo mette
    // a riposo dopo l'inattività e aggiorna la notifica.
    private val giro = object : Runnable {
        override fun run() {
            val stato = Nativo.stato()
            // While unpacking, the state is still 0, so inPreparazione keeps this check from
            // shutting the service down before Lyrion has started.
            if (acceso && stato == Nativo.FERMO && !inPreparazione) {
                spegniServizio()
                return
            }
            var aRiposo = Nativo.congelato()
            // Only a ready Lyrion (state 2) that is not already frozen can be put to rest.
            if (acceso && stato == Nativo.PRONTO && !aRiposo) {
                // Un client ammesso collegato o una schermata aperta valgono come uso.
                val inUso = collegatoAmmesso || schermateAperte > 0
                val ora = SystemClock.elapsedRealtime()
                // Inactivity comes back in seconds. For example, 45 becomes 45 000 ms.
                val msSenzaRiproduzione = Nativo.inattivita() * 1000L
                if (riposo.daMettereARiposo(ora, inUso, msSenzaRiproduzione)) {
                    // A negative result means freezing failed. In that case aRiposo stays false, so
                    // the loop keeps the 5 s pace.
                    if (Nativo.congela() >= 0) {
                        Log.i(ETICHETTA, "nessun uso da ${riposo.msSenzaUso(ora) / 1000} s: Lyrion a riposo")
                        aRiposo = true
                    }
                }
            }
            if (acceso) mostraStato(stato, aRiposo)

            // A riposo il giro rallenta a 30 s.
            principale.postDelayed(this, if (aRiposo) 30_000L else 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Tempo di riposo di prova, letto da una proprietà di sistema.
        // A result other than 600 000 ms (600 s) comes from the system property and is logged as a
        // test value.
        val msRiposo = Riposo.limiteMs(Nativo.proprieta(Riposo.PROPRIETA_PROVA))
        if (msRiposo != 600_000L) Log.w(ETICHETTA, "tempo di riposo di prova: ${msRiposo / 1000} s")
        riposo = Riposo(msRiposo, SystemClock.elapsedRealtime())
    }

    override fun onBind(intent: Intent?): IBinder {
        collegato = true                      // arriva un client
        // The new client must send an accepted message before its binding holds off rest.
        collegatoAmmesso = false              // lo rendiamo ammesso solo con un messaggio ammesso
        return messaggi.binder
    }

    // Ogni nuovo legame riparte non ammesso: non eredita l'ammissione del precedente.
    override fun onRebind(intent: Intent?) {
        collegato = true
        collegatoAmmesso = false
    }

    // Il distacco conta come uso.
    override fun onUnbind(intent: Intent?): Boolean {
        collegato = false
        collegatoAmmesso = false
        if (::riposo.isInitialized) riposo.uso(SystemClock.elapsedRealtime())
        Nativo.tocca()
        // Returning true makes later bindings go through onRebind instead of onBind.
        return true            // vogliamo la onRebind
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Senza intent (riavvio dopo un kill, START_STICKY) si riparte solo se
        // l'utente non l'ha spento. I comandi interni devono portare il nostro gettone.
        val conGettone = intent?.getStringExtra(EXTRA_GETTONE) == gettone
        if (intent == null) {
            // After a restart from a kill, acceso is false, so the service stops unless something
            // already turned it on.
            if (spentoDallUtente(this)) {
                if (!acceso) stopSelf(startId)
            } else {
                mettiInPrimoPiano()
                avvia()
            }
        } else if (conGettone && intent.action == AZIONE_AVVIA) {
            mettiInPrimoPiano()
            avvia()
        } else if (conGettone && intent.action == AZIONE_FERMA) {
            impostaSpentoDallUtente(this, true)  // lo spegnimento è una scelta, va ricordata
            ferma()
        } else if (conGettone && intent.action == AZIONE_RISVEGLIA) {
            // Riapertura della schermata: solo se il server è già acceso.
            if (acceso) risveglia("schermata dell'app") else stopSelf(startId)
        } else if (!acceso) {
            stopSelf(startId)
        }
        return START_STICKY
    }

    // Segna un uso e scongela Lyrion se era a riposo; solo allora aggiorna la
    // notifica e riprogramma il giro.
    private fun risveglia(motivo: String) {
        if (!::riposo.isInitialized) return
        riposo.uso(SystemClock.elapsedRealtime())
        // Only a result of 1 means Lyrion was frozen. Otherwise the notification and the loop are
        // left as they are.
        if (Nativo.scongela() != 1) return                    // non era a riposo
        Log.i(ETICHETTA, "Lyrion risvegliato: $motivo")
        if (acceso) mostraStato(Nativo.stato(), false)
        // Removing before posting keeps exactly one scheduled run of the loop.
        principale.removeCallbacks(giro)
        principale.postDelayed(giro, 5_000L)
    }

    private fun avvia() {
        // Starting clears the stored user choice, so a later restart from a kill starts Lyrion
        // again.
        impostaSpentoDallUtente(this, false)             // ricordo che lo volevamo acceso
        if (acceso) {                                    // già in marcia: sveglia se a riposo
            risveglia("avvio chiesto")
            return
        }
        acceso = true
        // This stays true until the worker thread finishes, whether or not unpacking succeeds.
        inPreparazione = true
        ultimoStatoMostrato = -1
        riposo.uso(SystemClock.elapsedRealtime())

        // Non ancora in primo piano: ci si passa con un comando a noi stessi.
        if (!inPrimoPiano) runCatching {
            startForegroundService(
                Intent(this, ServizioServer::class.java)
                    .setAction(AZIONE_AVVIA)
                    .putExtra(EXTRA_GETTONE, gettone))
        }.onFailure {
            Log.w(ETICHETTA, "servizio in primo piano non concesso: resto acceso finché collegato", it)
        }

        Thread({
            val dati = filesDir.absolutePath
            if (Nativo.spacchetta(assets, dati) >= 0) {
                val eseguibile = File(applicationInfo.nativeLibraryDir, "libmorphlyrion.so").absolutePath
                // Fermato mentre si spacchettava: Lyrion non si avvia più.
                if (acceso) Nativo.avvia(eseguibile, "$dati/lyrion", "$dati/dati", PORTA)
            } else {
                Log.e(ETICHETTA, "spacchettamento di Lyrion fallito")
            }
            inPreparazione = false       // anche se è fallito: niente stato eterno "in preparazione"
        }, "avvio-lyrion").start()

        principale.removeCallbacks(giro)
        // The first check comes after 2 s. After that, the loop schedules itself every 5 s or
        // every 30 s.
        principale.postDelayed(giro, 2_000L)   // primo controllo; poi il giro si riprogramma da sé
    }

    private fun ferma() {
        // Nativo.ferma() può bloccare: si chiama fuori dal thread principale.
        if (!acceso) {
            // There is nothing to stop in Lyrion, but the service itself is still torn down.
            spegniServizio(); return
        }
        // This is cleared before the thread starts, so a loop run during the stop cannot shut the
        // service down twice or freeze Lyrion.
        acceso = false
        principale.removeCallbacks(giro)
        Thread({
            // Un avvio ancora in preparazione finisce prima: poi non resta nulla acceso.
            while (inPreparazione) Thread.sleep(50)
            Nativo.ferma()
            // Teardown goes back to the main thread, where the loop and the flags are handled.
            principale.post { spegniServizio() }
        }, "arresto-lyrion").start()
    }

    private fun spegniServizio() {
        acceso = false
        principale.removeCallbacks(giro)
        if (inPrimoPiano) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            inPrimoPiano = false
        }
        stopSelf()
    }

    override fun onDestroy() {
        principale.removeCallbacks(giro)
        if (acceso) {
            // The stop runs on its own thread because Nativo.ferma() can block.
            Thread({ Nativo.ferma() }, "arresto-lyrion").start()
        }
        super.onDestroy()
    }

    /**
     * Mostra [statoAttuale] nella notifica; a riposo mostra [STATO_A_RIPOSO].
     * `notify` si chiama solo ai cambi di stato e solo in primo piano.
     */
    private fun mostraStato(statoAttuale: Int, aRiposo: Boolean) {
        val stato = if (aRiposo) STATO_A_RIPOSO else statoAttuale
        // Outside the foreground, ultimoStatoMostrato is not updated. The first notify after going
        // foreground still fires.
        if (stato != ultimoStatoMostrato && inPrimoPiano) {
            ultimoStatoMostrato = stato
            getSystemService(NotificationManager::class.java).notify(ID_NOTIFICA, notifica(stato))
        }
    }

    // Passa in primo piano con la notifica "in avvio".
    private fun mettiInPrimoPiano() {
        if (inPrimoPiano) return
        creaCanale(this)
        runCatching {
            // From API 34 on, startForeground needs a service type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(ID_NOTIFICA, notifica(Nativo.IN_AVVIO),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(ID_NOTIFICA, notifica(Nativo.IN_AVVIO))
            }
            // This is set only when startForeground succeeded. A refused start leaves it false, so
            // later calls try again.
            inPrimoPiano = true
        }.onFailure {
            Log.w(ETICHETTA, "startForeground rifiutato", it)
        }
    }

    // Notifica di servizio: testo secondo lo stato, azioni "ferma" e "nascondi icona".
    private fun notifica(stato: Int): Notification {
        // Request codes 0, 1 and 2 keep the three PendingIntents from replacing one another.
        val apri = PendingIntent.getActivity(
            this, 0, Intent(this, AttivitaPrincipale::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // FLAG_UPDATE_CURRENT rewrites the extras, so the stop action carries this process's
        // token.
        val ferma = PendingIntent.getService(
            this, 1,
            Intent(this, ServizioServer::class.java)
                .setAction(AZIONE_FERMA).putExtra(EXTRA_GETTONE, gettone),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val nascondi = PendingIntent.getActivity(
            this, 2, impostazioniIcona(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val testo = when (stato) {
            Nativo.PRONTO -> getString(R.string.notifica_pronto, PORTA)
            STATO_A_RIPOSO -> getString(R.string.notifica_a_riposo)
            else -> getString(R.string.notifica_in_avvio) // in preparazione
        }

        return Notification.Builder(this, CANALE)
            .setSmallIcon(R.drawable.icona_notifica)
            .setContentTitle(getString(R.string.notifica_titolo))
            .setContentText(testo)
            .setContentIntent(apri)
            .setOngoing(true)
            // Gli aggiornamenti di stato non suonano: si segnala una volta sola.
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, getString(R.string.notifica_ferma), ferma).build())
            .addAction(
                Notification.Action.Builder(
                    null, getString(R.string.notifica_nascondi_icona), nascondi
                ).build()
            )
            .build()
    }

    // --- controllo dei chiamanti ------------------------------------------

    // Un UID si ammette se è il nostro, se ha la nostra stessa firma, oppure se
    // un suo pacchetto è in `pacchetti_ammessi` con un certificato SHA-256 in
    // `firme_ammesse`.
    private fun ammesso(uid: Int): Boolean {
        // A UID that fails every check gets false. A UID with no packages also gets false.
        if (uid == android.os.Process.myUid()) return true            // noi stessi
        val pm = packageManager
        if (pm.checkSignatures(android.os.Process.myUid(), uid) == PackageManager.SIGNATURE_MATCH) return true

        val ammessiPkg = resources.getStringArray(R.array.pacchetti_ammessi).toSet()
        // Fingerprints are compared as uppercase hex without separators, for example "AB01…" of 64
        // characters. Allowed entries are uppercased, so their case does not matter.
        val ammesseFirme = resources.getStringArray(R.array.firme_ammesse)
            .map { it.uppercase(Locale.ROOT) }.toSet()

        return (pm.getPackagesForUid(uid) ?: emptyArray()).any { pkg ->
            pkg in ammessiPkg && impronte(pkg).any { it in ammesseFirme }
        }
    }

    // Impronte SHA-256 dei certificati di un pacchetto; lista vuota in caso di errore.
    private fun impronte(pacchetto: String): List<String> = runCatching {
        val firme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageManager.getPackageInfo(pacchetto, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo ?: return@runCatching emptyList<String>()
            // With one signer, the whole rotation history is checked, so a certificate the app
            // used before still matches.
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(pacchetto, PackageManager.GET_SIGNATURES).signatures
        } ?: emptyArray()
        // Each signature gets its own digest instance, so no hash state carries over between
        // certificates.
        firme.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02X".format(it) }
        }
    }.getOrDefault(emptyList())

    companion object {
        const val ETICHETTA = "MorphLyrion"
        const val MSG_AVVIA = 1
        const val MSG_FERMA = 2
        const val PORTA = 9000
        // Lo stato "a riposo" non viene da Lyrion: lo ricava il servizio.
        private const val STATO_A_RIPOSO = 3

        private const val ID_NOTIFICA = 1
        private const val CANALE = "server"
        // Preferenza "spento dall'utente": dopo un kill non si riparte se è vera.
        private const val PREFERENZE = "server"
        private const val SPENTO_DALL_UTENTE = "spento_dall_utente"

        // I comandi interni si accettano solo col nostro gettone, nuovo a ogni avvio del processo.
        const val EXTRA_GETTONE = "gettone"
        // A new value is created each time the process starts. Intents built in an earlier process
        // no longer match.
        val gettone = UUID.randomUUID().toString()
        const val AZIONE_RISVEGLIA = "it.paolo.morph.lyrionserver.interna.RISVEGLIA"

        fun spentoDallUtente(contesto: Context) =
            contesto.getSharedPreferences(PREFERENZE, MODE_PRIVATE)
                .getBoolean(SPENTO_DALL_UTENTE, false)

        private fun impostaSpentoDallUtente(contesto: Context, vero: Boolean) {
            val preferenze = contesto.getSharedPreferences(PREFERENZE, MODE_PRIVATE)
            // It writes only when the value changes.
            if (preferenze.getBoolean(SPENTO_DALL_UTENTE, false) != vero) {
                preferenze.edit().putBoolean(SPENTO_DALL_UTENTE, vero).apply()
            }
        }

        fun creaCanale(contesto: Context) {
            val nm = contesto.getSystemService(NotificationManager::class.java)
            // IMPORTANCE_LOW → niente suono/vibrazione
            val canale = NotificationChannel(CANALE, contesto.getString(R.string.canale_nome), NotificationManager.IMPORTANCE_LOW).apply {
                description = contesto.getString(R.string.canale_descrizione)
                setShowBadge(false)
            }
            nm.createNotificationChannel(canale)
        }

        // Intent alle impostazioni del canale (o dell'app, se le notifiche sono
        // spente), da cui l'utente può nascondere l'icona.
        fun impostazioniIcona(contesto: Context): Intent {
            // The channel is created first, so the channel settings screen has something to show.
            creaCanale(contesto)
            val nm = contesto.getSystemService(NotificationManager::class.java)
            val intent = if (nm.areNotificationsEnabled()) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CANALE)
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            }
            return intent.putExtra(Settings.EXTRA_APP_PACKAGE, contesto.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Conta una schermata aperta; se Lyrion è in marcia, lo risveglia.
        fun schermataAperta(contesto: Context) {
            // The counter goes up even when Lyrion is off. A wake-up is sent only when the state
            // is not 0.
            schermateAperte++
            if (Nativo.stato() != Nativo.FERMO) {
                runCatching {
                    contesto.startService(
                        Intent(contesto, ServizioServer::class.java)
                            .setAction(AZIONE_RISVEGLIA)
                            .putExtra(EXTRA_GETTONE, gettone)
                    )
                }
            }
        }

        // Schermate dell'app aperte: finché ce n'è una, Lyrion non va a riposo.
        var schermateAperte = 0
            private set

        fun schermataChiusa() {
            // Extra closes are ignored, so the count never goes below zero.
            if (schermateAperte > 0) schermateAperte--
        }

        // Accende il servizio in primo piano.
        fun avviaDaQui(contesto: Context) {
            contesto.startForegroundService(
                Intent(contesto, ServizioServer::class.java)
                    .setAction(AZIONE_AVVIA)
                    .putExtra(EXTRA_GETTONE, gettone)
            )
        }

        // Ferma il servizio; lo spegnimento viene ricordato.
        fun fermaDaQui(contesto: Context) {
            contesto.startService(
                Intent(contesto, ServizioServer::class.java)
                    .setAction(AZIONE_FERMA)
                    .putExtra(EXTRA_GETTONE, gettone)
            )
        }

        const val AZIONE_AVVIA = "it.paolo.morph.lyrionserver.interna.AVVIA"
        const val AZIONE_FERMA = "it.paolo.morph.lyrionserver.interna.FERMA"

        // Risposta al client: `arg1` = stato di Lyrion, `arg2` = porta.
        const val MSG_STATO = 3
        // This differs from every value accepted in the message handler, so a reply cannot be read
        // as a command.
        const val MSG_STATO_RISPOSTA = 10

    }
}
