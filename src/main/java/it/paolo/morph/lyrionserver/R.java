package it.paolo.morph.lyrionserver;

public final class R {

	private R() {
	}

	public static final class array {
		public static int firme_ammesse = 0x7f060000;
		public static int pacchetti_ammessi = 0x7f060001;

		private array() {
		}
	}

	public static final class color {
		public static int icona_fondo = 0x7f020000;

		private color() {
		}
	}

	public static final class drawable {
		public static int icona = 0x7f030000;
		public static int icona_disegno = 0x7f030001;
		public static int icona_notifica = 0x7f030002;

		private drawable() {
		}
	}

	public static final class string {
		public static int avvisi = 0x7f040000;
		public static int canale_descrizione = 0x7f040001;
		public static int canale_nome = 0x7f040002;
		public static int impostazioni_salva = 0x7f040003;
		public static int impostazioni_spiegazione = 0x7f040004;
		public static int impostazioni_spiegazione_completa = 0x7f040005;
		public static int nome_app = 0x7f040006;
		public static int notifica_a_riposo = 0x7f040007;
		public static int notifica_ferma = 0x7f040008;
		public static int notifica_in_avvio = 0x7f040009;
		public static int notifica_nascondi_icona = 0x7f04000a;
		public static int notifica_pronto = 0x7f04000b;
		public static int notifica_titolo = 0x7f04000c;
		public static int permesso_descrizione = 0x7f04000d;
		public static int permesso_nome = 0x7f04000e;
		public static int pulsante_avvia = 0x7f04000f;
		public static int pulsante_ferma = 0x7f040010;
		public static int pulsante_icona = 0x7f040011;
		public static int pulsante_impostazioni = 0x7f040012;
		public static int pulsante_servizi = 0x7f040013;
		public static int servizi_aggiorna_elenco = 0x7f040014;
		public static int servizi_errore_deposito = 0x7f040015;
		public static int servizi_errore_lettura = 0x7f040016;
		public static int servizi_in_corso = 0x7f040017;
		public static int servizi_in_riavvio = 0x7f040018;
		public static int servizi_introduzione = 0x7f040019;
		public static int servizi_lettura = 0x7f04001a;
		public static int servizi_nota_credenziali = 0x7f04001b;
		public static int servizi_pagina_completa = 0x7f04001c;
		public static int servizi_riavvia = 0x7f04001d;
		public static int servizi_scaricamento = 0x7f04001e;
		public static int servizi_serve_riavvio = 0x7f04001f;
		public static int servizi_serve_riavvio_manuale = 0x7f040020;
		public static int servizi_server_fermo = 0x7f040021;
		public static int servizi_server_in_avvio = 0x7f040022;
		public static int servizi_titolo = 0x7f040023;
		public static int servizio_abilita = 0x7f040024;
		public static int servizio_acceso_al_riavvio = 0x7f040025;
		public static int servizio_accesso_fatto = 0x7f040026;
		public static int servizio_accesso_non_fatto = 0x7f040027;
		public static int servizio_accesso_sconosciuto = 0x7f040028;
		public static int servizio_accesso_senza_lettore = 0x7f040029;
		public static int servizio_aggiorna = 0x7f04002a;
		public static int servizio_aggiornamento = 0x7f04002b;
		public static int servizio_da_installare_al_riavvio = 0x7f04002c;
		public static int servizio_errore = 0x7f04002d;
		public static int servizio_fai_accesso = 0x7f04002e;
		public static int servizio_impostazioni = 0x7f04002f;
		public static int servizio_installa = 0x7f040030;
		public static int servizio_installato = 0x7f040031;
		public static int servizio_non_installato = 0x7f040032;
		public static int servizio_non_nel_deposito = 0x7f040033;
		public static int servizio_rimosso_al_riavvio = 0x7f040034;
		public static int servizio_scaricamento = 0x7f040035;
		public static int servizio_scaricamento_fallito = 0x7f040036;
		public static int servizio_spento = 0x7f040037;
		public static int spiegazione = 0x7f040038;
		public static int spiegazione_icona = 0x7f040039;
		public static int stato_fermo = 0x7f04003a;
		public static int stato_in_avvio = 0x7f04003b;
		public static int stato_preparazione = 0x7f04003c;
		public static int stato_pronto = 0x7f04003d;

		private string() {
		}
	}

	public static final class xml {
		public static int rete = 0x7f050000;

		private xml() {
		}
	}
}
