/*
 * Gives the tests and a console run one shared harness: Telefono owns at most one ServizioServer
 * controller, and every delivery, bind and wait goes through it. viste flattens a view tree in
 * pre-order, so a column's children appear in the order they were added. FirmePerUid replaces the
 * per-uid signature check with one that compares the uids' packages. Avvio turns stdin lines into
 * taps, notification clicks and broadcasts, and prints the resulting state after each one.
 */
package it.paolo.morph.lyrionserver

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * La parte del telefono sotto Robolectric, per l'avvio e per i test: punta
 * nativeLibraryDir al finto Lyrion di stubs/, consegna a un solo ServizioServer
 * gli intent che l'app avvia (stopSelf lo distrugge) e fa girare il looper
 * principale al passo col tempo reale.
 */
class Telefono {
    val app: Application = RuntimeEnvironment.getApplication()
    var servizio: ServiceController<ServizioServer>? = null
        private set
    /**
     * Incremented before each onStartCommand call, so start ids begin at 1 and never repeat within
     * one Telefono.
     */
    private var idAvvio = 0

    init {
        // Resolved against the working directory, so tests must run from the directory that
        // contains stubs.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    /** Consegna al servizio gli intent avviati; quello che si è fermato da sé è distrutto. */
    fun consegna() {
        while (true) {
            // nextStartedService pops from Robolectric's queue, so each intent is delivered once,
            // in the order it was started.
            val intent = shadowOf(app).nextStartedService ?: break
            // With no controller yet, a service is built and created before delivery.
            creato().get().onStartCommand(intent, 0, ++idAvvio)
        }
        servizio?.let {
            // Checked once, after the queue is drained: a service that called stopSelf is
            // destroyed and forgotten, so the next intent builds a fresh one.
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                servizio = null
            }
        }
    }

    /**
     * Builds the single controller lazily; every caller goes through here, so two service
     * instances never coexist.
     */
    private fun creato() = servizio ?: Robolectric.buildService(ServizioServer::class.java).create().also { servizio = it }

    /** Un client che si collega al servizio (lo crea se manca). */
    fun collega() = Messenger(creato().get().onBind(Intent(app, ServizioServer::class.java)))

    /** Crea il servizio come dopo un kill: onStartCommand senza intent. */
    fun riavviaDopoKill() {
        // Dropping the controller without destroying it mimics a killed process: creato then
        // builds a fresh service that receives a null intent.
        servizio = null
        creato().get().onStartCommand(null, 0, ++idAvvio)
        // Then delivers whatever that restart queued and destroys the service if it stopped
        // itself.
        consegna()
    }

    /** Fa girare il looper al passo col tempo reale per al più [ms], finché [fatto]. */
    fun attendi(ms: Long, fatto: () -> Boolean = { false }): Boolean {
        // The condition is checked before the deadline, so a condition already met returns true
        // even with ms 0; with the default condition this is a plain wait that returns false.
        val fine = System.currentTimeMillis() + ms
        var prima = System.currentTimeMillis()
        while (true) {
            consegna()
            if (fatto()) return true
            if (System.currentTimeMillis() >= fine) return false
            Thread.sleep(50)
            val ora = System.currentTimeMillis()
            // Advances the looper by the real time that has elapsed, about 50 ms per pass, so
            // delayed posts such as the one-second poll fire near their due time and never early.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ora - prima))
            prima = ora
        }
    }

    /**
     * True only when a controller exists and its foreground notification was set and not
     * withdrawn.
     */
    val inPrimoPiano: Boolean
        get() = servizio?.let { shadowOf(it.get()) }?.let { it.lastForegroundNotification != null && !it.isForegroundStopped } == true

    val notifica: Notification?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    val testoNotifica: String?
        get() = notifica?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Ferma il server se gira e attende che il servizio si spenga. */
    fun spegni() {
        // Asks for a stop only when the server is running, so calling spegni on a stopped server
        // queues no stop intent.
        if (Nativo.stato() != Nativo.FERMO) ServizioServer.fermaDaQui(app)
        attendi(15_000) { Nativo.stato() == Nativo.FERMO && servizio == null }
        // Runs after the wait whatever its outcome, even when the 15 s ran out.
        Nativo.ferma()
    }
}

/** La vista e tutte quelle che contiene, in ordine. */
fun viste(vista: View): List<View> =
    listOf(vista) + if (vista is ViewGroup) (0 until vista.childCount).flatMap { viste(vista.getChildAt(it)) } else emptyList()

/**
 * Robolectric dà SIGNATURE_MATCH a qualunque coppia di uid; qui, come sul
 * telefono, si confrontano le firme dei loro pacchetti (robolectric.properties).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class FirmePerUid : ShadowApplicationPackageManager() {
    @Implementation
    override fun checkSignatures(uid1: Int, uid2: Int): Int {
        // Maps each uid to the first package listed for it and compares those packages'
        // signatures; a uid with no package gives SIGNATURE_UNKNOWN_PACKAGE.
        val pm = RuntimeEnvironment.getApplication().packageManager
        val primo = pm.getPackagesForUid(uid1)?.firstOrNull()
        val secondo = pm.getPackagesForUid(uid2)?.firstOrNull()
        if (primo == null || secondo == null) return PackageManager.SIGNATURE_UNKNOWN_PACKAGE
        return pm.checkSignatures(primo, secondo)
    }
}

/**
 * L'avvio dell'app sul "telefono" Robolectric: lancia AttivitaPrincipale come
 * il launcher e legge un'azione per riga dallo standard input (vedi README).
 * Non è un test: lo avvia `main` con JUnitCore, che prepara Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test
    fun telefono() {
        val telefono = Telefono()
        var schermata: ActivityController<AttivitaPrincipale>? =
            Robolectric.buildActivity(AttivitaPrincipale::class.java).setup()
        val righe = java.util.concurrent.LinkedBlockingQueue<String>()
        // A daemon thread, so a read blocked on stdin never keeps the JVM alive; at end of input
        // it queues esci, so the loop still stops the server.
        Thread({
            System.`in`.bufferedReader().forEachLine { righe.put(it.trim()) }
            righe.put("esci")
        }, "tastiera").apply { isDaemon = true }.start()
        println("Pronto. Azioni: avvia, ferma, icona, notifica, notifica 0, notifica 1, chiudi, apri, boot, stato, esci")
        while (true) {
            // Il looper corre finché arriva una riga, senza limite di tempo.
            telefono.attendi(Long.MAX_VALUE / 2) { righe.isNotEmpty() }
            val riga = righe.take()
            val attivita = schermata?.get()
            // first throws if no button has that text; with the screen closed, a note is printed
            // instead.
            fun pulsante(testo: Int) = attivita?.let { a ->
                viste(a.window.decorView).filterIsInstance<Button>().first { it.text.toString() == a.getString(testo) }.performClick()
            } ?: println("la schermata è chiusa")
            // In the notification entries, riga.last() - '0' turns the final digit into action
            // index 0 or 1, and chiudi pauses and stops the screen so it releases its open-screen
            // count.
            when (riga) {
                "avvia" -> pulsante(R.string.pulsante_avvia)
                "ferma" -> pulsante(R.string.pulsante_ferma)
                "icona" -> pulsante(R.string.pulsante_icona)
                "notifica" -> telefono.notifica?.contentIntent?.send() ?: println("nessuna notifica")
                "notifica 0", "notifica 1" ->
                    telefono.notifica?.actions?.get(riga.last() - '0')?.actionIntent?.send() ?: println("nessuna notifica")
                "chiudi" -> { schermata?.pause()?.stop(); schermata = null }
                "apri" -> if (schermata == null) schermata = Robolectric.buildActivity(AttivitaPrincipale::class.java).setup()
                "boot" -> telefono.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(telefono.app.packageName))
                "stato", "" -> {}
                "esci" -> {
                    schermata?.pause()?.stop()
                    telefono.spegni()
                    println("fine")
                    return
                }
                else -> println("azione sconosciuta: $riga")
            }
            // One second of looper time lets the service react before the state is printed.
            telefono.attendi(1_000)
            // Pops the next started activity, such as the settings intent from the icon button,
            // and prints its class or else its action.
            val aperta = shadowOf(telefono.app).nextStartedActivity
            // La seconda scritta della schermata è la riga di stato.
            val statoRiga = schermata?.get()?.let { a ->
                viste(a.window.decorView).filterIsInstance<TextView>().filter { it !is Button }.getOrNull(1)?.text
            }
            println("schermata: ${statoRiga ?: "chiusa"}")
            println("notifica: ${telefono.testoNotifica ?: "nessuna"}")
            println("servizio in primo piano: ${if (telefono.inPrimoPiano) "sì" else "no"}")
            println("aperta: ${aperta?.let { it.component?.className ?: it.action } ?: "niente"}")
        }
    }

    companion object {
        @JvmStatic
        fun main(argomenti: Array<String>) {
            // JUnitCore runs the single test method under RobolectricTestRunner, which prepares
            // the Android environment; any failure prints its trace and sets exit code 1.
            val esito = JUnitCore.runClasses(Avvio::class.java)
            esito.failures.forEach { println(it.trace) }
            System.exit(if (esito.wasSuccessful()) 0 else 1)
        }
    }
}
