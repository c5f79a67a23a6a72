/*
 * The start example: plays the host's part (Robolectric stands in for the phone), launches the
 * app through its manifest's launcher entry and prints what the main screen shows. Not a test;
 * README's start command runs it with -Dtest=Inicio.
 */
package br.com.belrevio;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Intent lancador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.belrevio");
        Class<? extends Activity> inicial = Class.forName(lancador.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity tela = Robolectric.buildActivity(inicial, lancador).setup().get();
        for (int id : new int[]{R.id.selo, R.id.tituloFaixa, R.id.artistaFaixa,
                R.id.rotuloOuvir, R.id.versaoApp}) {
            System.out.println(tela.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) tela.findViewById(id)).getText());
        }
    }
}
