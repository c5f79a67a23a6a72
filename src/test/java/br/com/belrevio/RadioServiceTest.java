/*
 * Robolectric tests of the playback service together with the screen and notification it updates.
 * Before each test both stream addresses are registered with ShadowMediaPlayer, every created
 * player's shadow is collected in creation order, and the main screen is built. A test clicks
 * Ouvir, then plays the host by taking the started-service intent and driving the
 * ServiceController by hand with iniciarServico and entregar. After each test a STOP is delivered
 * if servico is still set, the Estacao server is closed, and the service's static titulo and
 * artista are reset; tests that stop the service themselves set servico to null so no second STOP
 * is sent.
 */
package br.com.belrevio;

import static br.com.belrevio.MainActivityTest.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2-5: Ouvir, Parar, the HTTPS-to-HTTP fallback and the notification's Sair. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    /**
     * The HTTPS address is tried first; HTTP is the address the fallback test expects on the
     * second player.
     */
    private static final String HTTPS = "https://cast5.hoost.com.br:8301/stream";
    private static final String HTTP = "http://cast5.hoost.com.br:8300/stream";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Activity tela;
    private ServiceController<RadioService> servico;

    @Before
    public void abrirTela() {
        // The host's part: the stream addresses are known to the phone's media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTPS),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
        // Collects players in creation order, so players.get(0) is the first attempt and
        // players.get(1) the fallback.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> players.add(sombra));
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void pararServico() throws Exception {
        // Delivering STOP lets a still-running service release its player and foreground
        // notification before the next test.
        if (servico != null) entregar(pedido("br.com.belrevio.STOP"));
        Estacao.fechar();
        // The next test starts as a new app process would: no song known yet.
        for (String campo : new String[]{"titulo", "artista"}) {
            // The fields are private and static, so they survive between tests unless reset;
            // reflection sets them to the empty string, the value the comment above treats as a
            // new process's.
            Field f = RadioService.class.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, "");
        }
    }

    @Test
    public void aApiTrazMusicaEArtistaParaATelaEANotificacao() throws Exception {
        // The playlist starts ten seconds ago with one 600-second track marked live, so that track
        // is the one on air; the live flag is what the selo assertion ties to AO VIVO.
        Estacao.abrir(Instant.now().minusSeconds(10), "Tonico e Tinoco\tChico Mineiro\t600\ttrue");
        tocar();
        esperar(() -> texto(R.id.selo).equals("AO VIVO"));
        assertEquals("Chico Mineiro", texto(R.id.tituloFaixa));
        assertEquals("Tonico e Tinoco", texto(R.id.artistaFaixa));
        assertEquals("Tonico e Tinoco — Chico Mineiro", textoNotificacao());

        // Fifteen seconds on, the next poll: a track with no title keeps the last title.
        Estacao.tocar("Inezita Barroso\t\t600\tfalse");
        // Advancing fifteen seconds fires the next poll; esperar then waits for its result, which
        // the selo shows as NO AR because the new track is not marked live.
        rodar(15);
        esperar(() -> texto(R.id.selo).equals("NO AR"));
        assertEquals("Chico Mineiro", texto(R.id.tituloFaixa));
        assertEquals("Inezita Barroso — Chico Mineiro", textoNotificacao());
    }

    @Test
    public void ouvirPedeNotificacaoTocaEPararVoltaAoPronto() {
        // The permission has not been granted here, so the click asks for POST_NOTIFICATIONS
        // before anything else.
        tela.findViewById(R.id.botaoOuvir).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        // Even after a denial the screen still requests the PLAY start, which iniciarServico
        // asserts: playback goes on without the notification permission.
        tela.onRequestPermissionsResult(21, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        iniciarServico();
        assertEquals("Conectando…", textoNotificacao());

        // Two seconds pass the 500 ms preparation delay, so the player is prepared and the screen
        // switches to its playing state.
        rodar(2);
        assertEquals("NO AR", texto(R.id.selo));
        assertEquals("Parar", texto(R.id.rotuloOuvir));
        assertEquals(R.drawable.ic_parar, shadowOf(((ImageView) tela.findViewById(
                R.id.iconeOuvir)).getDrawable()).getCreatedFromResId());
        assertEquals("No ar", textoNotificacao());

        tela.findViewById(R.id.botaoOuvir).performClick();
        // The second click on the same button sends the stop request, and entregar delivers it to
        // the running service.
        entregar(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        servico = null;
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(notificacoes().isEmpty());
        assertEquals("Pronto para ouvir", texto(R.id.selo));
        assertEquals("Ouvir ao Vivo", texto(R.id.rotuloOuvir));
    }

    @Test
    public void httpsQueFalhaCaiParaHttpUmaVez() {
        // Re-registering HTTPS with a 60-second preparation delay keeps the first player preparing
        // past tocar's two seconds, so the selo still reads Conectando when the error arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTPS),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 60_000));
        tocar();
        assertEquals("Conectando…", texto(R.id.selo));
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        rodar(2);
        assertEquals(DataSource.toDataSource(HTTP), players.get(1).getDataSource());
        assertEquals("NO AR", texto(R.id.selo));
        // Exactly two players: one fallback to HTTP, with no further attempts.
        assertEquals(2, players.size());
    }

    @Test
    public void semHttpsNemHttpMostraErroNaTelaENaNotificacao() {
        // setDataSource on both addresses throws IOException, so the error appears during tocar
        // without waiting for preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HTTPS), new IOException("https"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(HTTP), new IOException("http"));
        tocar();
        String erro = "Sem sinal da rádio. Tente de novo.";
        assertEquals(erro, texto(R.id.selo));
        assertEquals(erro, texto(R.id.artistaFaixa));
        assertEquals(erro, textoNotificacao());
        assertEquals("Ouvir ao Vivo", texto(R.id.rotuloOuvir));
    }

    @Test
    public void sairDaNotificacaoEncerraEFechaATela() throws Exception {
        tocar();
        // actions[0] is the notification's Sair; sending its PendingIntent records a service
        // start, which entregar then delivers.
        Notification n = shadowOf(servico.get()).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        entregar(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        servico = null;
        rodar(1);
        assertTrue(notificacoes().isEmpty());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void perdaDefinitivaDoFocoPara() {
        tocar();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // A transient loss leaves the service playing, while a permanent loss stops it and removes
        // its notification.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        rodar(1);
        assertTrue(RadioService.estaTocando());
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        rodar(1);
        servico = null;
        assertEquals("Ouvir ao Vivo", texto(R.id.rotuloOuvir));
        assertTrue(notificacoes().isEmpty());
    }

    @Test
    public void pararAbaixoDaApi26LargaOFocoPedidoComOuvinte() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the sandbox, so it is set to 25 only
        // inside this try and restored in finally; at 25 the service takes the focus path that
        // registers a listener directly.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            tocar();
            entregar(pedido("br.com.belrevio.STOP"));
            servico = null;
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowAudioManager audio = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AudioManager.class));
        // The abandon matches the request only when the same listener object is passed back, so
        // assertSame checks identity.
        assertSame(audio.getLastAudioFocusRequest().listener,
                audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void sairDoMenuParaOServicoEFechaATarefa() {
        tocar();
        tela.findViewById(R.id.botaoMenu).performClick();
        // The menu's Sair is only checked for sending STOP and finishing the screen; servico stays
        // set, so After delivers that STOP.
        tela.findViewById(R.id.menuSair).performClick();
        Intent parar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("br.com.belrevio.STOP", parar.getAction());
        assertTrue(tela.isFinishing());
    }

    /** Plays with the permission already granted, and waits until the stream is prepared. */
    private void tocar() {
        // Granting up front skips the permission request, so the click goes straight to the
        // service start.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tela.findViewById(R.id.botaoOuvir).performClick();
        iniciarServico();
        rodar(2);
    }

    /** The host starts the service that the screen asked for. */
    private void iniciarServico() {
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("br.com.belrevio.PLAY", pedido.getAction());
        // The first command uses start id 1; later commands from entregar use 2.
        servico = Robolectric.buildService(RadioService.class, pedido).create().startCommand(0, 1);
    }

    private void entregar(Intent pedido) {
        // withIntent swaps in the new request so the same service instance handles it as its next
        // command.
        servico.withIntent(pedido).startCommand(0, 2);
        // One second of looper time lets the command's posts reach the screen and notification
        // before assertions.
        rodar(1);
    }

    private Intent pedido(String acao) {
        return new Intent(RuntimeEnvironment.getApplication(), RadioService.class).setAction(acao);
    }

    private static void rodar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(segundos, TimeUnit.SECONDS);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private List<Notification> notificacoes() {
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String textoNotificacao() {
        // Reads the first notification only; the service is expected to keep a single one.
        return notificacoes().get(0).extras.getString(Notification.EXTRA_TEXT);
    }
}
