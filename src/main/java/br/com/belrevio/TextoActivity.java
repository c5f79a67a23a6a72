/*
 * Shows a text page whose title, optional name, highlight and body come from Intent string extras.
 * A boolean extra switches the highlight between a large, bold, centered style and plain italics.
 * sobre builds such an Intent from string resources.
 */
package br.com.belrevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Tela de texto simples: título, nome, destaque e corpo recebidos pela Intent. */
public class TextoActivity extends Activity {

    // Chaves dos extras recebidos pela Intent.
    public static final String EXTRA_TITULO  = "titulo";
    public static final String EXTRA_NOME    = "nome";
    public static final String EXTRA_DESTAQUE = "destaque";
    public static final String EXTRA_CORPO  = "corpo";
    /** Destaque exibido maior, em negrito e centralizado. */
    public static final String EXTRA_DESTAQUE_GRANDE = "destaqueGrande";

    /** Monta a Intent da página "Sobre nós" com os textos dos recursos. */
    public static Intent sobre(Activity base) {
        // EXTRA_DESTAQUE_GRANDE is not set here, so this Intent shows the italic highlight unless
        // the caller adds that extra.
        Intent it = new Intent(base, TextoActivity.class);
        it.putExtra(EXTRA_TITULO, base.getString(R.string.sobre_nos));
        it.putExtra(EXTRA_NOME, base.getString(R.string.sobre_nome));
        it.putExtra(EXTRA_DESTAQUE, base.getString(R.string.sobre_slogan));
        it.putExtra(EXTRA_CORPO, base.getString(R.string.sobre_corpo));
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texto);

        // Botão voltar no cabeçalho.
        findViewById(R.id.voltar).setOnClickListener(v -> finish());

        TextView titulo  = findViewById(R.id.tituloPagina);
        TextView nome    = findViewById(R.id.nomePagina);
        TextView destaque = findViewById(R.id.destaquePagina);
        TextView corpo   = findViewById(R.id.corpoPagina);

        // A missing extra comes back from texto as an empty string, so the views never receive
        // null.
        titulo.setText(texto(EXTRA_TITULO));

        // Sem nome, o rótulo some.
        String rotulo = texto(EXTRA_NOME);
        if (rotulo.isEmpty()) nome.setVisibility(View.GONE);
        else nome.setText(rotulo);

        destaque.setText(texto(EXTRA_DESTAQUE));
        corpo.setText(texto(EXTRA_CORPO));

        // Destaque grande: negrito, maior e centralizado, com o corpo centralizado
        // em cor suave; caso contrário, destaque em itálico.
        boolean sobre = getIntent().getBooleanExtra(EXTRA_DESTAQUE_GRANDE, false);
        if (sobre) {
            // With a single argument, setTextSize is in sp units.
            destaque.setTextSize(32);
            destaque.setTypeface(Typeface.DEFAULT_BOLD);
            destaque.setGravity(Gravity.CENTER_HORIZONTAL);
            // Example: on a screen with density 2.0, dp(48) gives 96 px of top padding.
            destaque.setPadding(0, dp(48), 0, 0);
            corpo.setGravity(Gravity.CENTER_HORIZONTAL);
            corpo.setTextColor(getColor(R.color.creme_fraco));
        } else {
            // Only the typeface changes here; size, gravity and padding keep their layout values.
            destaque.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }
    }

    // Lê um extra textual, devolvendo string vazia quando ausente.
    private String texto(String chave) {
        String v = getIntent().getStringExtra(chave);
        return v == null ? "" : v;
    }

    // Converte dp em pixels.
    private int dp(int valor) {
        // Example: 48 dp at density 2.75 is 132 px, and Math.round rounds the float product.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }
}
