/*
 * Song-request form. enviar requires a name and a song, appends the optional fields only when
 * filled, and URL-encodes the text into a chat link. It tries the com.whatsapp package first, then
 * any handler for the link.
 */
package br.com.belrevio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Pedido de música: monta a mensagem com os campos do formulário e a envia
 * pelo WhatsApp (ou por outro app que abra o link).
 */
public class PedidoActivity extends Activity {

    private EditText campoNome, campoMusica, campoCantor, campoDedica, campoRecado;

    @Override
    protected void onCreate(Bundle memoria) {
        super.onCreate(memoria);
        setContentView(R.layout.activity_pedido);

        campoNome = findViewById(R.id.campoNome);
        campoMusica = findViewById(R.id.campoMusica);
        campoCantor = findViewById(R.id.campoCantor);
        campoDedica = findViewById(R.id.campoDedica);
        campoRecado = findViewById(R.id.campoRecado);

        findViewById(R.id.voltar).setOnClickListener(v -> finish());
        findViewById(R.id.enviarPedido).setOnClickListener(v -> enviar());
    }

    private void enviar() {
        String nome = texto(campoNome);
        String musica = texto(campoMusica);
        // The name is checked before the song, so only the first missing required field gets focus
        // and a toast.
        if (nome.isEmpty()) {
            campoNome.requestFocus();
            Toast.makeText(this, R.string.falta_nome, Toast.LENGTH_SHORT).show();
            return;
        }
        if (musica.isEmpty()) {
            campoMusica.requestFocus();
            Toast.makeText(this, R.string.falta_musica, Toast.LENGTH_SHORT).show();
            return;
        }

        // Campos opcionais só entram quando preenchidos.
        StringBuilder mensagem = new StringBuilder();
        mensagem.append("Pedido de música — Emissora Modelo\n\n")
                .append("Nome: ").append(nome)
                .append("\nMúsica: ").append(musica);
        acrescentar(mensagem, "Cantor", texto(campoCantor));
        acrescentar(mensagem, "Dedicar para", texto(campoDedica));
        acrescentar(mensagem, "Recado", texto(campoRecado));

        String link = "https://wa.me/5500000000000?text="
                + android.net.Uri.encode(mensagem.toString());
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        // Pinned to the com.whatsapp package first. If that package is absent, the package is
        // cleared and the system picks any app that opens the link. A toast appears only when none
        // exists.
        i.setPackage("com.whatsapp");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException semWhatsApp) {
            i.setPackage(null);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException semApp) {
                Toast.makeText(this, R.string.sem_app, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void acrescentar(StringBuilder mensagem, String campo, String valor) {
        // Skips empty values, so no bare "Label: " line is added.
        if (valor.isEmpty()) return;
        mensagem.append('\n').append(campo).append(": ").append(valor);
    }

    private static String texto(EditText campo) {
        // Trimmed, so a field holding only spaces counts as empty for validation and for
        // acrescentar.
        return campo.getText().toString().trim();
    }
}
