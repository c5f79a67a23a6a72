/*
 * Partners screen with a back button and a single partner tile. The tile opens the partner's
 * player link in whatever app handles the URL.
 */
package br.com.belrevio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

// Tela de parceiros da rádio.
public class ParceirosActivity extends Activity {

    @Override
    protected void onCreate(Bundle memoria) {
        super.onCreate(memoria);
        setContentView(R.layout.activity_parceiros);

        findViewById(R.id.voltar).setOnClickListener(v -> finish());
        findViewById(R.id.parceiroNovaTropical).setOnClickListener(v ->
            abrir("https://player.srvstm.com/player-app-multi-plataforma/0000?app-multi=APP_ID"));
    }

    /**
     * If no app can view the link, a toast is shown instead of a crash.
     */
    private void abrir(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (ActivityNotFoundException semApp) {
            Toast.makeText(this, R.string.sem_app, Toast.LENGTH_LONG).show();
        }
    }
}
