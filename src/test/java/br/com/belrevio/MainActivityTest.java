/*
 * Robolectric tests of the main screen: the launcher entry and its ready-state texts, the update
 * highlight driven by the version file the Estacao server serves, the side menu's on-air line and
 * its three ways of closing, the address each button starts, and the toast shown when no app can
 * open a link. Work that runs on a background thread posts back to the main looper, so tests wait
 * for it with esperar, while rodar only advances the paused looper's clock. RadioServiceTest and
 * TelasTest reuse esperar and texto through static imports, so their signatures are shared.
 */
package br.com.belrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abrePeloLancadorNoEstadoPronto() {
        // The intent comes from the package manager rather than being built by hand, so the
        // assertion below checks that the manifest's launcher entry names MainActivity.
        Intent lancador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.belrevio");
        Activity tela = Robolectric.buildActivity(MainActivity.class, lancador).setup().get();
        assertEquals(MainActivity.class.getName(), lancador.getComponent().getClassName());
        assertEquals("Pronto para ouvir", texto(tela, R.id.selo));
        assertEquals("Rádio Colonial Caipira", texto(tela, R.id.tituloFaixa));
        assertEquals("Continua tocando com a tela bloqueada", texto(tela, R.id.artistaFaixa));
        assertEquals("Ouvir ao Vivo", texto(tela, R.id.rotuloOuvir));
        assertEquals("Versão 1.0", texto(tela, R.id.versaoApp));
    }

    /**
     * Estacao keeps its server in a static field, so the finally block's fechar stops it even when
     * an assertion fails and leaves the next abrir a cleared state.
     */
    @Test
    public void versaoMaiorNoSiteDestacaAtualizarEIgualNaoMuda() throws Exception {
        Estacao.abrir(Instant.now());
        try {
            // The test treats versionCode 2 as greater than the installed app's code and 1,
            // published below, as equal to it.
            Estacao.publicar("aplicativo/versao.json", "{\"versionCode\": 2}");
            Activity nova = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView versao = nova.findViewById(R.id.versaoApp);
            // An animation on the version label is the first visible sign that the background
            // check has finished; the colour, menu background and bold label are only checked
            // after it.
            esperar(() -> versao.getAnimation() != null);
            assertEquals(nova.getColor(R.color.ouro), versao.getCurrentTextColor());
            assertEquals(R.drawable.fundo_destaque_menu, shadowOf(
                    nova.findViewById(R.id.menuAtualizar).getBackground()).getCreatedFromResId());
            assertEquals(Typeface.DEFAULT_BOLD,
                    ((TextView) nova.findViewById(R.id.textoAtualizar)).getTypeface());

            Estacao.publicar("aplicativo/versao.json", "{\"versionCode\": 1}");
            Activity igual = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Nothing visible changes when the versions match, so there is no condition to poll: a
            // fixed 1.5 s gives the background fetch time, and rodar then delivers whatever it
            // posted.
            Thread.sleep(1500);
            rodar();
            assertNull(igual.findViewById(R.id.versaoApp).getAnimation());
            // A null background means the update item kept its default look.
            assertNull(igual.findViewById(R.id.menuAtualizar).getBackground());
        } finally {
            Estacao.fechar();
        }
    }

    @Test
    public void menuMostraOProgramaNoArEFechaPeloBotaoPelaSombraEPeloVoltar() throws Exception {
        Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        View painel = tela.findViewById(R.id.painelMenu);
        // The panel opens at once on the click, so visibility is asserted without running the
        // looper.
        tela.findViewById(R.id.botaoMenu).performClick();
        assertEquals(View.VISIBLE, painel.getVisibility());
        TextView noAr = tela.findViewById(R.id.programaNoAr);
        esperar(() -> noAr.getVisibility() == View.VISIBLE);
        // The expected name is computed by the same GradeAoVivo calls on the built-in schedule, so
        // the assertion holds at any hour; at an hour with no show it is the empty string.
        String nome = GradeAoVivo.nomeNoAr(GradeAoVivo.agora(GradeAoVivo.embutida(tela)));
        assertEquals("No ar: " + nome, noAr.getText().toString());

        tela.findViewById(R.id.recolherMenu).performClick();
        // After each close, rodar runs whatever the close posted before the visibility check.
        rodar();
        assertEquals(View.GONE, painel.getVisibility());

        tela.findViewById(R.id.botaoMenu).performClick();
        rodar();
        tela.findViewById(R.id.sombraMenu).performClick();
        rodar();
        assertEquals(View.GONE, painel.getVisibility());

        tela.findViewById(R.id.botaoMenu).performClick();
        rodar();
        // With the panel open, the first back press only closes it and the activity keeps running;
        // the second one, with the panel closed, finishes it.
        tela.onBackPressed();
        rodar();
        assertEquals(View.GONE, painel.getVisibility());
        assertFalse(tela.isFinishing());
        tela.onBackPressed();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void botoesEMenuAbremSeusLinks() {
        Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uri.encode builds the expected query, so the message's spaces and accented letters must
        // be percent-encoded exactly this way.
        assertEquals("https://wa.me/5500000000000?text=" + android.net.Uri.encode(
                "Olá, Fulano! Estou no aplicativo da Emissora Modelo e quero falar com você."),
                link(tela, R.id.botaoZap));
        assertEquals("https://www.youtube.com/@CanalExemplo", link(tela, R.id.botaoCanal));
        assertEquals("mailto:contato@radio.example", link(tela, R.id.botaoContato));
        assertEquals("https://radio.example", link(tela, R.id.menuSite));
        assertEquals("https://www.youtube.com/@CanalExemplo", link(tela, R.id.menuYoutube));
        assertEquals("https://radio.example/aplicativo/", link(tela, R.id.menuAtualizar));

        // Sharing goes through a chooser that wraps the real send intent; the shared text is read
        // from that inner intent.
        tela.findViewById(R.id.botaoCompartilhar).performClick();
        Intent escolha = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Ouça a Emissora Modelo, com Fulano de Tal. https://radio.example",
                envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkSemAppMostraAviso() {
        // With checkActivities(true), starting an intent that no activity resolves throws instead
        // of being recorded, so the app's toast path runs and nothing is left in the
        // started-activity queue.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        tela.findViewById(R.id.botaoCanal).performClick();
        assertEquals("Nenhum aplicativo abre este link.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(tela).getNextStartedActivity());
    }

    private static String link(Activity tela, int id) {
        // Only these three buttons sit on the main screen; every other id is a side-menu item, so
        // the menu is opened first.
        if (id != R.id.botaoZap && id != R.id.botaoCanal && id != R.id.botaoContato) {
            tela.findViewById(R.id.botaoMenu).performClick();
        }
        tela.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own click.
        return shadowOf(tela).getNextStartedActivity().getDataString();
    }

    static String texto(Activity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }

    /**
     * Taking any View lets TelasTest read texts inside a single list row as well as in a whole
     * screen.
     */
    static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    static void rodar() {
        // The main looper is paused, so this runs every post due within the next second, such as
        // delayed UI updates.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until what a background thread posted has arrived. */
    static void esperar(BooleanSupplier pronto) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds: the sleep gives the background thread
        // time to post, and idle delivers what it has posted so far.
        for (int i = 0; i < 200 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checking after the loop makes a timeout fail the test rather than pass silently.
        assertTrue(pronto.getAsBoolean());
    }
}
