package br.com.belrevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abrePeloLancadorNoEstadoPronto() {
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

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
