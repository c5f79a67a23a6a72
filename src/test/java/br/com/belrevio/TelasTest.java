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
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (bundled schedule), 10, 11 and 12: the screens that the side menu opens. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    @Test
    public void programacaoListaAGradeEmbutidaEDestacaOProgramaNoAr() throws Exception {
        Activity tela = abrirDoMenu(R.id.menuProgramacao, ProgramacaoActivity.class);
        LinearLayout lista = tela.findViewById(R.id.listaProgramacao);
        esperar(() -> lista.getChildCount() > 0);
        List<GradeAoVivo.Programa> grade = GradeAoVivo.agora(GradeAoVivo.embutida(tela));
        int linhas = 0;
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            if (linha.findViewById(R.id.nomePrograma) == null) continue;
            GradeAoVivo.Programa p = grade.get(linhas++);
            assertEquals(p.faixa(), texto(linha, R.id.horarioPrograma));
            assertEquals(p.nome, texto(linha, R.id.nomePrograma));
            assertEquals(p.noAr ? View.VISIBLE : View.GONE,
                    linha.findViewById(R.id.seloNoAr).getVisibility());
            if (p.noAr) assertEquals(R.drawable.fundo_programa_no_ar,
                    shadowOf(linha.getBackground()).getCreatedFromResId());
        }
        assertEquals(6, linhas);
        assertEquals(1, grade.stream().filter(p -> p.noAr).count());
    }

    @Test
    public void pedidoExigeNomeEMusica() {
        Activity tela = abrirDoMenu(R.id.menuPedir, PedidoActivity.class);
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
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity tela = abrirDoMenu(R.id.menuPedir, PedidoActivity.class);
        ((EditText) tela.findViewById(R.id.campoNome)).setText("Ana");
        ((EditText) tela.findViewById(R.id.campoMusica)).setText("Tristeza do Jeca");
        ((EditText) tela.findViewById(R.id.campoDedica)).setText("minha mãe");

        tela.findViewById(R.id.enviarPedido).performClick();
        assertEquals("Nenhum aplicativo abre este link.", ShadowToast.getTextOfLatestToast());

        abreLinks("br.com.navegador");
        tela.findViewById(R.id.enviarPedido).performClick();
        assertNull(shadowOf(tela).getNextStartedActivity().getPackage());

        abreLinks("com.whatsapp");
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
        assertFalse(texto(tela, R.id.corpoPagina).isEmpty());
    }

    /** Opens a screen as a user does: the side menu's item, then the activity it started. */
    private static Activity abrirDoMenu(int item, Class<? extends Activity> esperada) {
        Activity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
        principal.findViewById(R.id.botaoMenu).performClick();
        principal.findViewById(item).performClick();
        Intent aberta = shadowOf(principal).getNextStartedActivity();
        assertEquals(esperada.getName(), aberta.getComponent().getClassName());
        return Robolectric.buildActivity(esperada, aberta).setup().get();
    }

    /** Installs an app, in the phone's stand-in, that opens https links. */
    private static void abreLinks(String pacote) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pacote, pacote + ".Abrir");
        pm.addActivityIfNotPresent(app);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("https");
        pm.addIntentFilterForActivity(app, filtro);
    }
}
