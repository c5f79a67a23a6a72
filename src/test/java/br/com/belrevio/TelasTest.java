/*
 * Robolectric tests of the screens the side menu opens: the schedule, the recently played list,
 * the song request form, the partners page and the about page. Each screen is reached through
 * abrirDoMenu, which checks that the menu item started the expected activity and then builds that
 * activity with the same intent, so the manifest and click wiring are tested along with the
 * screen. Tests that need server data start the Estacao server with a published file or a playlist
 * and close it in finally; those that change the default time zone restore it there too. Lists
 * filled by background work are awaited with esperar before their rows are read.
 */
package br.com.belrevio;

import static br.com.belrevio.MainActivityTest.esperar;
import static br.com.belrevio.MainActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 10, 11 and 12: the screens that the side menu opens. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    @Test
    public void programacaoListaAGradeEmbutidaEDestacaOProgramaNoAr() throws Exception {
        // This test starts no server, so the screen is expected to show the schedule built into
        // the app.
        Activity tela = abrirDoMenu(R.id.menuProgramacao, ProgramacaoActivity.class);
        LinearLayout lista = tela.findViewById(R.id.listaProgramacao);
        esperar(() -> lista.getChildCount() > 0);
        List<GradeAoVivo.Programa> grade = GradeAoVivo.agora(GradeAoVivo.embutida(tela));
        int linhas = 0;
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            // Rows without a show name are skipped; the remaining rows are matched in order to
            // GradeAoVivo's own marking of the built-in schedule at the current time.
            if (linha.findViewById(R.id.nomePrograma) == null) continue;
            GradeAoVivo.Programa p = grade.get(linhas++);
            assertEquals(p.faixa(), texto(linha, R.id.horarioPrograma));
            assertEquals(p.nome, texto(linha, R.id.nomePrograma));
            assertEquals(p.noAr ? View.VISIBLE : View.GONE,
                    linha.findViewById(R.id.seloNoAr).getVisibility());
            if (p.noAr) assertEquals(R.drawable.fundo_programa_no_ar,
                    shadowOf(linha.getBackground()).getCreatedFromResId());
        }
        // Six show rows, and the marking must put exactly one of them on air at whatever time the
        // test runs.
        assertEquals(6, linhas);
        assertEquals(1, grade.stream().filter(p -> p.noAr).count());
    }

    @Test
    public void gradePublicadaVenceAEmbutidaQueVoltaQuandoElaVemVazia() throws Exception {
        Estacao.abrir(Instant.now());
        try {
            // Two published shows cover the whole day, the second running from noon until
            // midnight.
            Estacao.publicar("programacao.json", "{\"programas\": ["
                    + "{\"inicio\": \"00:00\", \"fim\": \"12:00\", \"nome\": \"Madrugada e Manhã\"},"
                    + "{\"inicio\": \"12:00\", \"fim\": \"00:00\", \"nome\": \"Tarde e Noite\"}]}");
            LinearLayout lista = abrirDoMenu(R.id.menuProgramacao, ProgramacaoActivity.class)
                    .findViewById(R.id.listaProgramacao);
            esperar(() -> lista.getChildCount() > 0);
            // Exactly two children: the published list replaces the built-in one rather than
            // adding to it.
            assertEquals(2, lista.getChildCount());
            assertEquals("Tarde e Noite", texto(lista.getChildAt(1), R.id.nomePrograma));

            Activity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
            principal.findViewById(R.id.botaoMenu).performClick();
            TextView noAr = principal.findViewById(R.id.programaNoAr);
            esperar(() -> noAr.getVisibility() == View.VISIBLE);
            // The expected name depends on the clock in the São Paulo zone: before 12:00 the first
            // show is on air, otherwise the second.
            boolean manha = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
                    .get(Calendar.HOUR_OF_DAY) < 12;
            assertEquals("No ar: " + (manha ? "Madrugada e Manhã" : "Tarde e Noite"),
                    noAr.getText().toString());

            // An empty published list makes the screen go back to the built-in schedule, whose
            // first show is checked below.
            Estacao.publicar("programacao.json", "{\"programas\": []}");
            LinearLayout embutida = abrirDoMenu(R.id.menuProgramacao, ProgramacaoActivity.class)
                    .findViewById(R.id.listaProgramacao);
            esperar(() -> embutida.getChildCount() > 0);
            assertEquals("Despertar Caipira", texto(embutida.getChildAt(0), R.id.nomePrograma));
        } finally {
            Estacao.fechar();
        }
    }

    @Test
    public void tocadasMostraAsDezUltimasComIdadeECapaArredondada() throws Exception {
        // Played before the song now on air, oldest first: eight one-minute tracks, then tracks
        // that began 3.5 days, 2.5 hours, 330 s and 40 s ago; the current one began 30 s ago.
        List<String> faixas = new ArrayList<>();
        for (int i = 1; i <= 8; i++) faixas.add("Dupla\tAntiga " + i + "\t60\tfalse");
        faixas.addAll(List.of("Tião Carreiro\tRei do Gado\t293400\tfalse",
                "Milionário e José Rico\tEstrada da Vida\t8670\tfalse",
                "Sérgio Reis\tMenino da Porteira\t290\tfalse",
                "\tCio da Terra\t10\tfalse",
                "Almir Sater\tTocando em Frente\t3600\ttrue"));
        // The start is set so the current track began 30 s ago. Working back: the 10 s track began
        // 40 s ago, the 290 s one 330 s ago, the 8670 s one 9000 s (2.5 h) ago, and the 293400 s
        // one 302400 s (3.5 days) ago; the 480 s covers the eight 60 s tracks.
        Estacao.abrir(Instant.now().minusSeconds(30 + 480 + 293400 + 8670 + 290 + 10),
                faixas.toArray(new String[0]));
        TimeZone fuso = TimeZone.getDefault();
        // The default zone is switched for this screen and put back in finally, so later tests see
        // the original default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            Activity tela = abrirDoMenu(R.id.menuTocadas, TocadasActivity.class);
            LinearLayout lista = tela.findViewById(R.id.listaTocadas);
            esperar(() -> lista.getChildCount() > 0);
            List<View> linhas = new ArrayList<>();
            for (int i = 0; i < lista.getChildCount(); i++) {
                if (lista.getChildAt(i).findViewById(R.id.tituloTocada) != null) {
                    linhas.add(lista.getChildAt(i));
                }
            }
            // Twelve tracks played before the current one, but only ten rows: the newest ten,
            // newest first, without the track now on air.
            assertEquals(10, linhas.size());
            // Ages are shown in whole units, rounded down: 40 s reads agora, 330 s reads 5min,
            // 9000 s reads 2h, and 302400 s or more reads 3d.
            String[][] esperadas = {{"Cio da Terra", "agora"}, {"Menino da Porteira", "5min"},
                    {"Estrada da Vida", "2h"}, {"Rei do Gado", "3d"}, {"Antiga 8", "3d"}};
            for (int i = 0; i < esperadas.length; i++) {
                assertEquals(esperadas[i][0], texto(linhas.get(i), R.id.tituloTocada));
                assertEquals(esperadas[i][1], texto(linhas.get(i), R.id.horaTocada));
            }
            // A track with an empty artist hides the artist line instead of showing it blank.
            assertEquals(View.GONE, linhas.get(0).findViewById(R.id.artistaTocada).getVisibility());
            assertEquals("Sérgio Reis", texto(linhas.get(1), R.id.artistaTocada));
            ImageView capa = linhas.get(1).findViewById(R.id.capaTocada);
            // The cover loads in the background, so esperar waits for its drawable; the row must
            // also leave the cover without a background.
            esperar(() -> capa.getDrawable() != null);
            assertNull(capa.getBackground());
        } finally {
            TimeZone.setDefault(fuso);
            Estacao.fechar();
        }
    }

    @Test
    public void tocadasAvisaErroDoServidorEHistoricoVazio() throws Exception {
        // A non-numeric seconds field in the playlist is what this test relies on to make the
        // server's request fail, so the screen shows its error notice.
        Estacao.abrir(Instant.now(), "Almir Sater\tTocando em Frente\tlonga\ttrue");
        try {
            TextView aviso = abrirDoMenu(R.id.menuTocadas, TocadasActivity.class)
                    .findViewById(R.id.avisoTocadas);
            esperar(() -> aviso.getVisibility() == View.VISIBLE);
            assertEquals("Não foi possível carregar as últimas tocadas.", aviso.getText().toString());

            // A single track that is on air now leaves nothing played before it, so the same
            // notice shows the empty-history text instead.
            Estacao.tocar("Almir Sater\tTocando em Frente\t600\ttrue");
            TextView vazia = abrirDoMenu(R.id.menuTocadas, TocadasActivity.class)
                    .findViewById(R.id.avisoTocadas);
            esperar(() -> vazia.getVisibility() == View.VISIBLE);
            assertEquals("Nenhuma música tocada ainda.", vazia.getText().toString());
        } finally {
            Estacao.fechar();
        }
    }

    @Test
    public void pedidoExigeNomeEMusica() {
        Activity tela = abrirDoMenu(R.id.menuPedir, PedidoActivity.class);
        // Each missing field gives its own toast and moves focus to that field; the name is
        // checked first.
        tela.findViewById(R.id.enviarPedido).performClick();
        assertEquals("Escreva o seu nome.", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.findViewById(R.id.campoNome).hasFocus());

        ((EditText) tela.findViewById(R.id.campoNome)).setText("Ana");
        ((EditText) tela.findViewById(R.id.campoMusica)).setText("   ");
        tela.findViewById(R.id.enviarPedido).performClick();
        assertEquals("Escreva a música.", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.findViewById(R.id.campoMusica).hasFocus());
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void pedidoVaiPeloWhatsAppDepoisPorQualquerAppDepoisAvisa() {
        // With checkActivities(true) and no app that opens https links, sending falls back to the
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity tela = abrirDoMenu(R.id.menuPedir, PedidoActivity.class);
        ((EditText) tela.findViewById(R.id.campoNome)).setText("Ana");
        ((EditText) tela.findViewById(R.id.campoMusica)).setText("Tristeza do Jeca");
        ((EditText) tela.findViewById(R.id.campoDedica)).setText("minha mãe");

        tela.findViewById(R.id.enviarPedido).performClick();
        assertEquals("Nenhum aplicativo abre este link.", ShadowToast.getTextOfLatestToast());

        abreLinks("br.com.navegador");
        tela.findViewById(R.id.enviarPedido).performClick();
        // Once any https handler exists the request still goes out, but with no package set, so
        // any app may open it.
        assertNull(shadowOf(tela).getNextStartedActivity().getPackage());

        abreLinks("com.whatsapp");
        // With the WhatsApp package installed, the request is addressed to that package, and its
        // text query carries the name, song and dedication on separate lines.
        tela.findViewById(R.id.enviarPedido).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        assertEquals("com.whatsapp", pedido.getPackage());
        assertEquals("Pedido de música — Emissora Modelo\n\nNome: Ana\nMúsica: Tristeza do Jeca"
                + "\nDedicar para: minha mãe", pedido.getData().getQueryParameter("text"));
        assertTrue(pedido.getDataString().startsWith("https://wa.me/5500000000000?text="));
    }

    @Test
    public void parceirosAbreOPlayerDoParceiro() {
        Activity tela = abrirDoMenu(R.id.menuParceiros, ParceirosActivity.class);
        // The partner button opens the partner's player page as a plain link.
        tela.findViewById(R.id.parceiroNovaTropical).performClick();
        assertEquals("https://player.srvstm.com/player-app-multi-plataforma/0000?app-multi=APP_ID",
                shadowOf(tela).getNextStartedActivity().getDataString());
    }

    @Test
    public void sobreNosMostraOsTextosDaRadio() {
        Activity tela = abrirDoMenu(R.id.menuSobre, TextoActivity.class);
        assertEquals("Sobre nós", texto(tela, R.id.tituloPagina));
        assertEquals("Fulano de Tal", texto(tela, R.id.nomePagina));
        assertEquals("A moda de viola de todo dia", texto(tela, R.id.destaquePagina));
        // The body text is only checked for being present, not for its wording.
        assertFalse(texto(tela, R.id.corpoPagina).isEmpty());
    }

    /** Opens a screen as a user does: the side menu's item, then the activity it started. */
    private static Activity abrirDoMenu(int item, Class<? extends Activity> esperada) {
        // A fresh main screen each time, so menu state from an earlier call cannot affect the
        // click.
        Activity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
        principal.findViewById(R.id.botaoMenu).performClick();
        principal.findViewById(item).performClick();
        Intent aberta = shadowOf(principal).getNextStartedActivity();
        // Fails if the menu item started a different activity than the one the test expects.
        assertEquals(esperada.getName(), aberta.getComponent().getClassName());
        // Building with the recorded intent gives the screen the same extras the menu sent.
        return Robolectric.buildActivity(esperada, aberta).setup().get();
    }

    /** Installs an app, in the phone's stand-in, that opens https links. */
    private static void abreLinks(String pacote) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pacote, pacote + ".Abrir");
        // The activity has to be known to the package manager before an intent filter can be added
        // for it.
        pm.addActivityIfNotPresent(app);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches only the https scheme, so mailto and other links stay unresolved.
        filtro.addDataScheme("https");
        pm.addIntentFilterForActivity(app, filtro);
    }
}
