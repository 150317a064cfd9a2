package app.geo;

import org.json.JSONObject;

/** Risultato di una richiesta di posizione: coordinate oppure messaggio e codice d'errore. */
public interface ResultCallback { void onResult(JSONObject coords, String error, int code); }
