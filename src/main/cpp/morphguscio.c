/*
 * morphguscio: la libreria nativa dietro Nativo.kt. Spacchetta Lyrion dagli
 * asset, lo avvia come processo figlio (un processo alla volta), lo mette a
 * riposo (SIGSTOP) e lo risveglia, ne misura l'inattività e lo ferma.
 * Solo POSIX e JNI: lo stesso file si compila con l'NDK e con gcc.
 * Lo stato vive qui dietro un mutex: il servizio chiama da più thread.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#ifdef __ANDROID__
#include <sys/system_properties.h>
#endif

#define FERMO 0
#define IN_AVVIO 1
#define PRONTO 2

static pthread_mutex_t chiave = PTHREAD_MUTEX_INITIALIZER;
static pid_t figlio = 0;          /* 0: nessun server */
static int porta_server = 0;
static int pronto = 0;
static int congelato = 0;
static time_t ultima_attivita = 0; /* secondi, orologio monotono */
static long cpu_vista = 0;         /* utime+stime all'ultima lettura */

static time_t adesso(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec;
}

/* Nessun server in marcia; col mutex preso. */
static void senza_figlio(void) {
    figlio = 0;
    pronto = 0;
    congelato = 0;
}

/* Raccoglie il figlio se è finito; da chiamare col mutex preso. 1 se gira. */
static int vivo(void) {
    if (figlio <= 0) return 0;
    if (waitpid(figlio, NULL, WNOHANG) == 0) return 1;
    senza_figlio();
    return 0;
}

/* Copia una stringa Java in buffer. */
static void copia_stringa(JNIEnv *env, jstring stringa, char *buffer, size_t misura) {
    const char *s = (*env)->GetStringUTFChars(env, stringa, NULL);
    snprintf(buffer, misura, "%s", s);
    (*env)->ReleaseStringUTFChars(env, stringa, s);
}

/* --- spacchettamento dagli asset ------------------------------------- */

/* Crea la cartella (e le superiori): 0 se c'è. */
static int crea_cartella(const char *percorso) {
    char tmp[4096];
    size_t n = strlen(percorso);
    if (n >= sizeof tmp) return -1;
    memcpy(tmp, percorso, n + 1);
    for (char *p = tmp + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        if (mkdir(tmp, 0700) != 0 && errno != EEXIST) return -1;
        *p = '/';
    }
    return (mkdir(tmp, 0700) == 0 || errno == EEXIST) ? 0 : -1;
}

/* Chiama il metodo di AssetManager che prende un percorso: NULL in caso di eccezione. */
static jobject chiama_assets(JNIEnv *env, jobject assets, const char *nome, const char *firma, const char *percorso) {
    jclass classe = (*env)->GetObjectClass(env, assets);
    jmethodID metodo = (*env)->GetMethodID(env, classe, nome, firma);
    jstring jp = (*env)->NewStringUTF(env, percorso);
    jobject esito = (*env)->CallObjectMethod(env, assets, metodo, jp);
    (*env)->DeleteLocalRef(env, jp);
    (*env)->DeleteLocalRef(env, classe);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return esito;
}

/* AssetManager.list(percorso): NULL in caso di eccezione. */
static jobjectArray elenca(JNIEnv *env, jobject assets, const char *percorso) {
    return chiama_assets(env, assets, "list", "(Ljava/lang/String;)[Ljava/lang/String;", percorso);
}

/* Copia l'asset percorso nel file destinazione: 0 o -1. */
static int copia_file(JNIEnv *env, jobject assets, const char *percorso, const char *destinazione) {
    jobject flusso = chiama_assets(env, assets, "open", "(Ljava/lang/String;)Ljava/io/InputStream;", percorso);
    if (flusso == NULL) return -1;
    jclass cf = (*env)->GetObjectClass(env, flusso);
    jmethodID leggi = (*env)->GetMethodID(env, cf, "read", "([B)I");
    jmethodID chiudi = (*env)->GetMethodID(env, cf, "close", "()V");
    jbyteArray buffer = (*env)->NewByteArray(env, 65536);
    int esito = -1;
    int fd = open(destinazione, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd >= 0 && buffer != NULL) {
        esito = 0;
        for (;;) {
            jint letti = (*env)->CallIntMethod(env, flusso, leggi, buffer);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                esito = -1;
                break;
            }
            if (letti < 0) break;
            jbyte *byte = (*env)->GetByteArrayElements(env, buffer, NULL);
            ssize_t scritti = 0;
            while (scritti < letti) {
                ssize_t s = write(fd, (const char *) byte + scritti, (size_t) (letti - scritti));
                if (s < 0 && errno == EINTR) continue;
                if (s <= 0) break;
                scritti += s;
            }
            (*env)->ReleaseByteArrayElements(env, buffer, byte, JNI_ABORT);
            if (scritti < letti) {
                esito = -1;
                break;
            }
        }
    }
    if (fd >= 0 && close(fd) != 0) esito = -1;
    (*env)->CallVoidMethod(env, flusso, chiudi);
    (*env)->ExceptionClear(env);
    if (buffer != NULL) (*env)->DeleteLocalRef(env, buffer);
    (*env)->DeleteLocalRef(env, cf);
    (*env)->DeleteLocalRef(env, flusso);
    return esito;
}

/* Copia l'albero degli asset sotto percorso in destinazione: file scritti o -1. */
static int copia_albero(JNIEnv *env, jobject assets, const char *percorso, const char *destinazione) {
    jobjectArray voci = elenca(env, assets, percorso);
    if (voci == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, voci);
    if (n == 0) {
        /* Una voce senza figli è un file; la sua cartella si crea qui, perché
           certe list() danno anche voci come "menu/a.json". */
        (*env)->DeleteLocalRef(env, voci);
        char cartella[4096];
        snprintf(cartella, sizeof cartella, "%s", destinazione);
        char *barra = strrchr(cartella, '/');
        if (barra != NULL) *barra = 0;
        if (crea_cartella(cartella) != 0) return -1;
        return copia_file(env, assets, percorso, destinazione) == 0 ? 1 : -1;
    }
    int totale = 0;
    for (jsize i = 0; i < n && totale >= 0; i++) {
        jstring jnome = (*env)->GetObjectArrayElement(env, voci, i);
        const char *nome = (*env)->GetStringUTFChars(env, jnome, NULL);
        char sotto[4096], dest[4096];
        snprintf(sotto, sizeof sotto, "%s/%s", percorso, nome);
        snprintf(dest, sizeof dest, "%s/%s", destinazione, nome);
        (*env)->ReleaseStringUTFChars(env, jnome, nome);
        (*env)->DeleteLocalRef(env, jnome);
        int parte = copia_albero(env, assets, sotto, dest);
        totale = parte < 0 ? -1 : totale + parte;
    }
    (*env)->DeleteLocalRef(env, voci);
    return totale;
}

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_spacchetta(JNIEnv *env, jclass c, jobject assets, jstring jcartella) {
    (void) c;
    jobjectArray radice = elenca(env, assets, "lyrion");
    if (radice == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, radice);
    (*env)->DeleteLocalRef(env, radice);
    if (n == 0) return -2;                  /* manca la cartella lyrion negli asset */
    char cartella[4000], lyrion[4096], dati[4096];
    copia_stringa(env, jcartella, cartella, sizeof cartella);
    snprintf(lyrion, sizeof lyrion, "%s/lyrion", cartella);
    snprintf(dati, sizeof dati, "%s/dati", cartella);
    if (crea_cartella(dati) != 0) return -3;
    int scritti = copia_albero(env, assets, "lyrion", lyrion);
    return scritti < 0 ? -4 : scritti;
}

/* --- avvio e stato ---------------------------------------------------- */

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_avvia(JNIEnv *env, jclass c, jstring jeseguibile,
                                             jstring jradice, jstring jdati, jint porta) {
    (void) c;
    /* Tutto si prepara prima della fork: nel figlio solo chiamate sicure. */
    char eseguibile[4096], radice[4096], dati[4096], testo_porta[16];
    copia_stringa(env, jeseguibile, eseguibile, sizeof eseguibile);
    copia_stringa(env, jradice, radice, sizeof radice);
    copia_stringa(env, jdati, dati, sizeof dati);
    snprintf(testo_porta, sizeof testo_porta, "%d", (int) porta);

    pthread_mutex_lock(&chiave);
    if (vivo()) {                         /* già in marcia: non se ne avvia un altro */
        pid_t gia = figlio;
        pthread_mutex_unlock(&chiave);
        return gia;
    }
    pid_t pid = fork();
    if (pid == 0) {
        sigset_t vuoto;
        sigemptyset(&vuoto);
        sigprocmask(SIG_SETMASK, &vuoto, NULL);
        signal(SIGPIPE, SIG_DFL);
        setpgid(0, 0);
        int nullo = open("/dev/null", O_RDONLY);
        if (nullo >= 0) dup2(nullo, 0);
        if (chdir(radice) != 0) _exit(126);
        execl(eseguibile, eseguibile, radice, dati, testo_porta, (char *) NULL);
        _exit(127);
    }
    if (pid > 0) {
        setpgid(pid, pid);
        figlio = pid;
        porta_server = porta;
        ultima_attivita = adesso();
        cpu_vista = 0;
    }
    pthread_mutex_unlock(&chiave);
    return pid > 0 ? pid : -1;
}

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_stato(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    int stato = FERMO;
    if (vivo()) {
        if (!pronto) {
            /* Pronto alla prima connessione accettata; poi non si prova più. */
            int s = socket(AF_INET, SOCK_STREAM, 0);
            if (s >= 0) {
                struct sockaddr_in indirizzo;
                memset(&indirizzo, 0, sizeof indirizzo);
                indirizzo.sin_family = AF_INET;
                indirizzo.sin_port = htons((uint16_t) porta_server);
                indirizzo.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
                if (connect(s, (struct sockaddr *) &indirizzo, sizeof indirizzo) == 0) pronto = 1;
                close(s);
            }
        }
        stato = pronto ? PRONTO : IN_AVVIO;
    }
    pthread_mutex_unlock(&chiave);
    return stato;
}

/* --- riposo ------------------------------------------------------------- */

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_congela(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    int esito = -1;
    if (vivo() && kill(-figlio, SIGSTOP) == 0) {
        congelato = 1;
        esito = 0;
    }
    pthread_mutex_unlock(&chiave);
    return esito;
}

JNIEXPORT jboolean JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_congelato(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    jboolean esito = vivo() && congelato ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&chiave);
    return esito;
}

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_scongela(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    int esito = 0;
    if (vivo() && congelato) {
        kill(-figlio, SIGCONT);
        congelato = 0;
        esito = 1;
    }
    pthread_mutex_unlock(&chiave);
    return esito;
}

JNIEXPORT void JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_tocca(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    ultima_attivita = adesso();
    pthread_mutex_unlock(&chiave);
}

/* Tempo di CPU (utime+stime) del processo, in tick; -1 se illeggibile. */
static long tempo_cpu(pid_t pid) {
    char percorso[64], testo[1024];
    snprintf(percorso, sizeof percorso, "/proc/%d/stat", (int) pid);
    FILE *f = fopen(percorso, "r");
    if (f == NULL) return -1;
    size_t n = fread(testo, 1, sizeof testo - 1, f);
    fclose(f);
    testo[n] = 0;
    /* Il nome può contenere spazi: i campi si contano dopo l'ultima ')'. */
    char *p = strrchr(testo, ')');
    if (p == NULL) return -1;
    unsigned long utime = 0, stime = 0;
    if (sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu", &utime, &stime) != 2) return -1;
    return (long) (utime + stime);
}

JNIEXPORT jint JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_inattivita(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    time_t ora = adesso();
    if (vivo()) {
        long cpu = tempo_cpu(figlio);
        if (cpu > cpu_vista) {             /* ha lavorato: conta come attività */
            cpu_vista = cpu;
            ultima_attivita = ora;
        }
    }
    jint secondi = (jint) (ora - ultima_attivita);
    pthread_mutex_unlock(&chiave);
    return secondi;
}

/* --- arresto ------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_ferma(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&chiave);
    if (vivo()) {
        pid_t pid = figlio;
        if (congelato) kill(-pid, SIGCONT);
        kill(-pid, SIGTERM);
        int finito = 0;
        for (int i = 0; i < 200 && !finito; i++) {  /* fino a 10 s */
            pid_t r = waitpid(pid, NULL, WNOHANG);
            if (r == pid || (r < 0 && errno == ECHILD)) finito = 1;
            else usleep(50000);
        }
        if (!finito) {
            kill(-pid, SIGKILL);
            waitpid(pid, NULL, 0);
        }
        senza_figlio();
    }
    pthread_mutex_unlock(&chiave);
}

/* --- proprietà -------------------------------------------------------- */

JNIEXPORT jstring JNICALL
Java_it_paolo_morph_lyrionserver_Nativo_proprieta(JNIEnv *env, jclass c, jstring jnome) {
    (void) c;
    const char *nome = (*env)->GetStringUTFChars(env, jnome, NULL);
#ifdef __ANDROID__
    char valore[PROP_VALUE_MAX] = "";
    __system_property_get(nome, valore);
#else
    /* Fuori da Android la proprietà è la variabile d'ambiente con quel nome;
       /bin/sh scarta i nomi con i punti, quindi vale anche con '_' al posto di '.'. */
    const char *valore = getenv(nome);
    if (valore == NULL) {
        char sostituto[256];
        snprintf(sostituto, sizeof sostituto, "%s", nome);
        for (char *p = sostituto; *p; p++) if (*p == '.') *p = '_';
        valore = getenv(sostituto);
    }
    if (valore == NULL) valore = "";
#endif
    jstring esito = (*env)->NewStringUTF(env, valore);
    (*env)->ReleaseStringUTFChars(env, jnome, nome);
    return esito;
}
