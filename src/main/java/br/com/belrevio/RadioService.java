/*
 * Keeps a live audio stream playing as a foreground service and mirrors its state to whatever
 * listeners are registered. A start intent shows the foreground notification and calls tocar.
 * tocar bumps the session counter, requests audio focus, opens the HTTPS stream and starts
 * NowPlaying polling. A STOP intent, losing focus permanently or removing the task all go through
 * encerrar. Playback state lives in static volatile fields, which the static getters read and
 * publicar pushes to each Ouvinte on the main thread. Every asynchronous callback captures the
 * session number that was current when it was scheduled, and does nothing once sessao has moved
 * on, so encerrar or a new tocar cancels older work.
 */
package br.com.belrevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Serviço de foreground que mantém a transmissão viva com a tela bloqueada.
 *
 * Reúne a lógica de reprodução: player com HTTPS e fallback para HTTP, NowPlaying
 * na API, notificação, foco de áudio e botão Sair. O estado fica em campos
 * estáticos, lidos pelos métodos de acesso e repassados aos ouvintes registrados.
 */
public class RadioService extends Service {

    /**
     * onStartCommand treats STOP as a request to end playback and any other action, or none, as a
     * request to play.
     */
    public static final String ACTION_PLAY  = "br.com.belrevio.PLAY";
    public static final String ACTION_STOP  = "br.com.belrevio.STOP";
    // Avisa a Activity para fechar a tela (o serviço não fecha a Activity).
    public static final String ACTION_UI_CLOSE = "br.com.belrevio.UI_CLOSE";
    /**
     * Boolean extra read only on a STOP intent; when true, encerrar also broadcasts
     * ACTION_UI_CLOSE, and the notification's exit action always sets it.
     */
    public static final String EXTRA_FECHAR_TELA = "fecharTela";

    /**
     * Every startForeground call reuses notification id 7, so updates replace the one notification
     * instead of adding new ones.
     */
    private static final String CANAL = "colonial_radio";
    private static final int NOTIFICACAO = 7;

    // --- Estado compartilhado com a interface ---
    private static volatile boolean tocando = false;
    private static volatile boolean conectando = false;
    private static volatile boolean aoVivo = false;
    /**
     * titulo keeps the last non-empty title from the API, while artista and aoVivo are overwritten
     * on every successful poll.
     */
    private static volatile String titulo  = "";
    private static volatile String artista = "";
    /**
     * erro is empty while things work and holds the signal-error string once both HTTPS and HTTP
     * have failed; tocar, a successful prepare and encerrar clear it.
     */
    private static volatile String erro    = "";

    /** Ouvinte que a interface registra; recebe cada mudança de estado. */
    public interface Ouvinte {
        /**
         * Receives a full snapshot of the state, not a delta, so a listener can redraw from any
         * single call.
         */
        void aoMudar(boolean tocando, boolean conectando, boolean aoVivo,
                     String titulo, String artista, String erro);
    }
    /**
     * CopyOnWriteArrayList lets observar and esquecer run while publicar iterates, with each loop
     * walking a snapshot and no ConcurrentModificationException.
     */
    private static final List<Ouvinte> OUVINTES = new CopyOnWriteArrayList<>();
    /**
     * A listener added twice is stored twice and notified twice per change, and esquecer removes
     * only one occurrence.
     */
    public static void observar(Ouvinte o)  { OUVINTES.add(o); }
    public static void esquecer(Ouvinte o)  { OUVINTES.remove(o); }

    /**
     * The getters read the static fields directly, so they work without a service instance and
     * return false or empty before any playback.
     */
    public static boolean estaTocando() { return tocando; }
    public static boolean estaConectando() { return conectando; }
    public static boolean estaAoVivo() { return aoVivo; }
    public static String tituloAtual() { return titulo; }
    public static String artistaAtual() { return artista; }
    public static String erroAtual() { return erro; }

    /**
     * Main-thread handler for listener callbacks, the HTTP retry, delayed reconnects and the next
     * poll; onDestroy clears everything still queued on it.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs the NowPlaying request, so at most one poll is in flight at a
     * time.
     */
    private final ExecutorService rede = Executors.newSingleThreadExecutor();

    private MediaPlayer player;
    /**
     * tocar and encerrar increment sessao; each callback compares its captured copy against it and
     * bails out when they differ.
     */
    private int sessao = 0;          // anula callbacks de sessões antigas
    /**
     * Set by entrarEmPrimeiroPlano and cleared by encerrar; delayed reconnects and polls also
     * require it to be true when they fire.
     */
    private boolean rodando = false;

    private AudioManager audio;
    private AudioFocusRequest foco;  // pedido de foco guardado na API 26+
    private AudioManager.OnAudioFocusChangeListener ouvinteFoco;  // ouvinte guardado abaixo da 26

    @Override public void onCreate() {
        super.onCreate();
        // soltarFoco returns early while this is still null.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // On API 26+ the channel has to exist before the first startForeground that uses it.
        criarCanal();
    }

    /**
     * Start-only service: binding returns null, so clients use the static state and Ouvinte.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and takes the play path.
        String acao = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(acao)) {
            boolean fecharTela = intent.getBooleanExtra(EXTRA_FECHAR_TELA, false);
            encerrar(fecharTela);
            return START_NOT_STICKY;
        }
        // The connecting notification goes up before any network work starts.
        entrarEmPrimeiroPlano("Conectando…", "com Joaquim Ribeiro, o Violeiro");
        tocar();
        // START_NOT_STICKY means the system does not restart the service on its own if the process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Deslizar da lista de recentes encerra a transmissão.
        encerrar(false);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // shutdownNow interrupts a running poll, and removeCallbacksAndMessages(null) drops every
        // retry, reconnect and poll still posted to the main handler.
        soltarPlayer();
        rede.shutdownNow();
        principal.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ==========================================================
    // Reprodução — player nativo com fallback HTTPS -> HTTP
    // ==========================================================

    private boolean usouHttp = false;

    /**
     * Starts a new session: the incremented sessao becomes this session's token, and usouHttp is
     * reset so HTTPS is tried first again. Listeners see the connecting state before the stream
     * opens.
     */
    private void tocar() {
        sessao++;
        int minha = sessao;
        usouHttp = false;
        erro = "";
        conectando = true;
        tocando = false;
        publicar();

        pedirFoco();
        abrir(RadioConfig.STREAM_HTTPS, minha);
        // Polling starts together with the stream rather than after prepare, so the title and
        // artist can arrive while playback is still connecting.
        agendarMusica(minha);
    }

    /**
     * Replaces any current player with a fresh one for url; the session check after the release
     * keeps a stale retry from creating a player.
     */
    private void abrir(String url, int minha) {
        soltarPlayer();
        if (minha != sessao) return;

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // The partial wake lock keeps the CPU running while the screen is off; the player holds it
        // and frees it on release.
        player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);

        player.setOnPreparedListener(mp -> {
            // A late prepare from an old session only releases its player and publishes nothing.
            if (minha != sessao) { mp.release(); return; }
            mp.start();
            conectando = false; tocando = true; erro = "";
            publicar();
            // Calling startForeground again with the same id swaps the connecting text for the
            // song line now that audio is flowing.
            entrarEmPrimeiroPlano(textoNotificacao(), "Rádio Colonial Caipira");
        });

        // Returning true marks the error as handled, so OnCompletion is not also called for it.
        player.setOnErrorListener((mp, what, extra) -> {
            if (minha != sessao) return true;
            if (!usouHttp) {
                // 1ª tentativa em HTTPS caiu: cai para HTTP uma única vez.
                usouHttp = true;
                // The HTTP retry runs on a later main-loop turn, after this callback returns, and
                // abrir releases the failing player first.
                principal.post(() -> abrir(RadioConfig.STREAM_HTTP, minha));
            } else {
                conectando = false; tocando = false;
                // On the second failure no further retry is scheduled; the service stays in the
                // foreground with the error text as the notification line.
                erro = getString(R.string.erro_sinal);
                publicar();
                entrarEmPrimeiroPlano(erro, "Rádio Colonial Caipira");
            }
            return true;
        });

        // Fonte encerrada por tempo não duplica a sessão; apenas reconecta após uma
        // pausa curta. A guarda de sessão é consultada ao disparar, não ao agendar.
        player.setOnCompletionListener(mp -> {
            if (minha != sessao) return;
            principal.postDelayed(() -> {
                // Reconnects with whichever protocol was last in use, so after a fallback they go
                // straight to HTTP, 1500 ms after the stream ends.
                if (minha == sessao && rodando) abrir(usouHttp ? RadioConfig.STREAM_HTTP : RadioConfig.STREAM_HTTPS, minha);
            }, 1500);
        });

        try {
            // setDataSource can throw at once for a bad address; prepareAsync returns immediately
            // and reports through the listeners above.
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            // A synchronous failure follows the same one-time HTTPS-to-HTTP rule as the error
            // listener, but calls abrir directly.
            if (!usouHttp) { usouHttp = true; abrir(RadioConfig.STREAM_HTTP, minha); }
            else {
                conectando = false; tocando = false; erro = getString(R.string.erro_sinal); publicar();
                entrarEmPrimeiroPlano(erro, "Rádio Colonial Caipira");
            }
        }
    }

    // ==========================================================
    // NowPlaying — API do próprio servidor
    // ==========================================================

    private static final String API = "https://cast5.hoost.com.br/api/nowplaying/STATION_ID";

    /**
     * Fetches the NowPlaying JSON on the worker thread, applies the result on the main thread,
     * then reschedules itself every 15000 ms while the session is current and the service is
     * running. Rescheduling also happens after a failed request, so an error only skips one
     * update.
     */
    private void agendarMusica(int minha) {
        rede.execute(() -> {
            if (minha != sessao) return;
            try {
                JSONObject j = new JSONObject(baixar(API));
                // getJSONObject throws when now_playing or song is missing, and the catch treats
                // that like a failed request.
                JSONObject song = j.getJSONObject("now_playing").getJSONObject("song");
                String t = song.optString("title", "").trim();
                String a = song.optString("artist", "").trim();
                // optBoolean yields false when is_live is absent.
                boolean live = j.optBoolean("is_live");
                principal.post(() -> {
                    if (minha != sessao) return;
                    // Título vazio mantém o último conhecido.
                    if (!t.isEmpty()) titulo = t;
                    // Unlike the title, an empty artist does overwrite the previous one.
                    artista = a; aoVivo = live;
                    publicar();
                    // The notification is refreshed only while playing, so the connecting or error
                    // text is not replaced.
                    if (tocando) entrarEmPrimeiroPlano(textoNotificacao(), "Rádio Colonial Caipira");
                });
            } catch (Exception ignored) { /* mantém a última */ }
            // The timer goes to the main handler and resubmits to the executor from there; the
            // session and rodando checks happen when it fires.
            principal.postDelayed(() -> { if (minha == sessao && rodando) agendarMusica(minha); }, 15000);
        });
    }

    /**
     * Reads the whole body as UTF-8 and joins the lines without separators. For an HTTP error
     * status, getInputStream throws, so the caller sees an exception.
     */
    private String baixar(String endereco) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        try {
            // The timeouts keep an unresponsive server from holding the single worker thread
            // indefinitely; a timeout surfaces as an exception.
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            try (InputStream in = c.getInputStream(); BufferedReader r =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder s = new StringBuilder(); String l;
                while ((l = r.readLine()) != null) s.append(l);
                return s.toString();
            }
        } finally { c.disconnect(); }
    }

    // ==========================================================
    // Encerramento
    // ==========================================================

    /** Encerra player + foreground + sessão. Se pedido, manda UI_CLOSE para a
     *  Activity fechar (o serviço não fecha a Activity). */
    private void encerrar(boolean fecharTela) {
        sessao++;          // anula qualquer callback ainda pendente
        // Clearing rodando also stops reconnect and poll timers that were already posted.
        rodando = false;
        conectando = false; tocando = false; erro = "";
        soltarPlayer();
        soltarFoco();
        // Listeners are told about the stopped state before the close broadcast and before the
        // service stops.
        publicar();
        if (fecharTela) {
            Intent i = new Intent(ACTION_UI_CLOSE);
            // setPackage restricts the broadcast to receivers in this app.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
        // Removes the notification along with foreground status; stopSelf then ends the started
        // service, which leads to onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * reset and release each sit in their own try, so a player in a bad state still reaches
     * release and the field is still nulled.
     */
    private void soltarPlayer() {
        if (player != null) {
            try { player.reset(); } catch (Exception ignored) { }
            try { player.release(); } catch (Exception ignored) { }
            player = null;
        }
    }

    // ==========================================================
    // Foco de áudio (difere por API)
    // ==========================================================

    private void pedirFoco() {
        // Only a permanent AUDIOFOCUS_LOSS stops playback, and transient losses are ignored;
        // encerrar is posted so it runs on the main thread like the rest of the playback code.
        AudioManager.OnAudioFocusChangeListener ouvinte = mudanca -> {
            if (mudanca == AudioManager.AUDIOFOCUS_LOSS) principal.post(() -> encerrar(false));
        };
        if (Build.VERSION.SDK_INT >= 26) {
            foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(ouvinte).build();
            // The request is kept in foco so soltarFoco can abandon that same request.
            audio.requestAudioFocus(foco);
        } else {
            // Before API 26, focus is requested by passing the listener and stream type directly;
            // the listener is kept in ouvinteFoco so soltarFoco can abandon it.
            ouvinteFoco = ouvinte;
            audio.requestAudioFocus(ouvinte, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void soltarFoco() {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= 26 && foco != null) audio.abandonAudioFocusRequest(foco);
        else audio.abandonAudioFocus(ouvinteFoco);
    }

    // ==========================================================
    // Estado -> UI + notificação
    // ==========================================================

    private void publicar() {
        // Each posted runnable reads the fields when it runs, not when publicar is called, so
        // listeners get the latest values even if the state changed in between.
        for (Ouvinte o : OUVINTES) {
            principal.post(() -> o.aoMudar(tocando, conectando, aoVivo, titulo, artista, erro));
        }
    }

    /**
     * Example: title X and artist Y give "Y — X", a title alone gives the title, and an artist
     * without a title falls back to "No ar".
     */
    private String textoNotificacao() {
        if (!titulo.isEmpty() && !artista.isEmpty()) return artista + " — " + titulo;
        if (!titulo.isEmpty()) return titulo;
        return "No ar";
    }

    // ==========================================================
    // Notificação
    // ==========================================================

    private void criarCanal() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel c = new NotificationChannel(CANAL,
                getString(R.string.canal_nome), NotificationManager.IMPORTANCE_LOW);
        c.setDescription(getString(R.string.canal_desc));
        c.setSound(null, null);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(c);
    }

    private void entrarEmPrimeiroPlano(String linha1, String linha2) {
        // Every call marks the service as running, which the reconnect and poll timers check.
        rodando = true;
        Notification n = montarNotificacao(linha1, linha2);
        // On API 29+ the media playback foreground type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIFICACAO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICACAO, n);
    }

    private Notification montarNotificacao(String linha1, String linha2) {
        Intent abrir = new Intent(this, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP brings an existing top MainActivity forward instead of stacking another; the
        // fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        PendingIntent pAbrir = PendingIntent.getActivity(this, 1, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent sair = new Intent(this, RadioService.class);
        sair.setAction(ACTION_STOP);
        // The exit action sends STOP with this extra set to true, so tapping it also asks the
        // screen to close.
        sair.putExtra(EXTRA_FECHAR_TELA, true);
        // Request code 2 keeps this PendingIntent distinct from the one that opens the screen.
        PendingIntent pSair = PendingIntent.getService(this, 2, sair,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        // Ongoing stops the user from swiping the notification away, and alert-once keeps repeated
        // updates from alerting again.
        return b.setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Rádio Colonial Caipira")
                .setContentText(linha1)
                .setSubText(linha2)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pAbrir)
                .addAction(R.drawable.ic_notif, getString(R.string.sair), pSair)
                .build();
    }
}
