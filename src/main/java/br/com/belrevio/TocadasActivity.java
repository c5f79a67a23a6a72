/*
 * Fetches the recent-track history once when the screen opens and shows up to ten entries with
 * relative play times, then downloads their covers. The history request and the cover downloads
 * each run on a plain background thread, and results return through runOnUiThread. The viva flag
 * is cleared in onDestroy and checked before UI updates, so work that finishes after the screen
 * closes is dropped.
 */
package br.com.belrevio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tela "Últimas tocadas": consulta a API do servidor e exibe as faixas
 *  recentes do histórico. A consulta ocorre apenas enquanto a tela está
 *  aberta; a transmissão de áudio segue no background. */
public class TocadasActivity extends Activity {

    // Endereço da API com metadados da transmissão.
    private static final String FONTE =
            "https://cast5.hoost.com.br/api/nowplaying/STATION_ID";

    /**
     * Stays true until onDestroy; the background threads check it before posting to the UI.
     */
    private boolean viva = true;
    private ProgressBar girando;
    private TextView aviso;
    private LinearLayout lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tocadas);

        girando = findViewById(R.id.girandoTocadas);
        aviso = findViewById(R.id.avisoTocadas);
        lista = findViewById(R.id.listaTocadas);
        findViewById(R.id.voltar).setOnClickListener(v -> finish());

        // Loading runs once per onCreate, and nothing retries after a failure.
        carregar();
    }

    @Override
    protected void onDestroy() {
        // Evita atualização de uma Activity encerrada sem interromper a rádio.
        viva = false;
        super.onDestroy();
    }

    private void carregar() {
        new Thread(() -> {
            try {
                // The request runs off the main thread, where network calls would throw
                // NetworkOnMainThreadException.
                List<Faixa> recentes = buscar();
                if (!viva) return;
                runOnUiThread(() -> mostrar(recentes));
            } catch (Exception e) {
                if (!viva) return;
                // Any failure, whether a non-2xx status, bad JSON or a timeout, shows the same
                // error message.
                runOnUiThread(() -> falhou(getString(R.string.tocadas_erro)));
            }
        }).start();
    }

    private List<Faixa> buscar() throws Exception {
        HttpURLConnection http =
                (HttpURLConnection) new URL(FONTE).openConnection();
        http.setConnectTimeout(12000);
        http.setReadTimeout(12000);
        http.setRequestProperty("Accept", "application/json");
        try {
            int status = http.getResponseCode();
            // On an error status the body comes from getErrorStream, which can be null; ler turns
            // null into an empty string.
            InputStream stream = status >= 200 && status < 300
                    ? http.getInputStream() : http.getErrorStream();
            String resposta = ler(stream);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            JSONObject dados = new JSONObject(resposta);
            JSONArray historico = dados.optJSONArray("history");
            List<Faixa> recentes = new ArrayList<>();
            // A missing history array yields an empty list, which mostrar shows as the empty-list
            // message.
            if (historico == null) return recentes;
            // Only the first ten entries are read, and blank entries skipped below still count
            // toward those ten, so the list can hold fewer.
            int total = Math.min(10, historico.length());
            for (int i = 0; i < total; i++) {
                JSONObject item = historico.getJSONObject(i);
                String titulo = item.optString("title", "").trim();
                String artista = item.optString("artist", "").trim();
                if (titulo.isEmpty() && artista.isEmpty()) continue;
                // With no title, the artist moves up to the title line and the artist line stays
                // empty. Example: title "" and artist A give titulo A and artista "".
                recentes.add(new Faixa(
                        titulo.isEmpty() ? artista : titulo,
                        titulo.isEmpty() ? "" : artista,
                        tempo(item.optString("played_at", "")),
                        item.optString("cover", "")));
            }
            return recentes;
        } finally {
            http.disconnect();
        }
    }

    private void mostrar(List<Faixa> recentes) {
        girando.setVisibility(View.GONE);
        // Clears any earlier rows before adding new ones.
        lista.removeAllViews();
        if (recentes.isEmpty()) {
            falhou(getString(R.string.tocadas_vazia));
            return;
        }
        aviso.setVisibility(View.GONE);

        // Capas vêm do servidor: mostramos o bloco neutro e carregamos fora.
        List<ImageView> imagens = new ArrayList<>();
        for (int i = 0; i < recentes.size(); i++) {
            Faixa faixa = recentes.get(i);
            View item = getLayoutInflater()
                    .inflate(R.layout.item_tocada, lista, false);
            ((TextView) item.findViewById(R.id.tituloTocada)).setText(faixa.titulo);
            TextView artista = item.findViewById(R.id.artistaTocada);
            if (faixa.artista.isEmpty()) artista.setVisibility(View.GONE);
            else artista.setText(faixa.artista);
            TextView tempo = item.findViewById(R.id.horaTocada);
            if (faixa.hora.isEmpty()) tempo.setVisibility(View.GONE);
            else tempo.setText(faixa.hora);
            imagens.add(item.findViewById(R.id.capaTocada));
            lista.addView(item);
            // Puts a 1 dp divider between rows but none after the last row.
            if (i < recentes.size() - 1) {
                View linha = new View(this);
                linha.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
                linha.setBackgroundColor(0x33E0B15A);
                lista.addView(linha);
            }
        }
        // imagens holds the cover views in the same order as recentes, and carregarCapas pairs
        // them by index.
        carregarCapas(recentes, imagens);
    }

    private void carregarCapas(List<Faixa> recentes, List<ImageView> imagens) {
        // The pixel sizes are computed on the main thread before the worker starts.
        int raio = dp(10);
        int tamanho = dp(46);
        new Thread(() -> {
            // Covers download one at a time in list order; a failed cover is skipped and its view
            // keeps the neutral background.
            for (int i = 0; i < recentes.size(); i++) {
                if (!viva) return;
                Bitmap imagem = baixarCapa(recentes.get(i).capa, tamanho);
                if (imagem == null || !viva) continue;
                Bitmap pronta = arredondar(imagem, raio);
                ImageView destino = imagens.get(i);
                runOnUiThread(() -> {
                    if (!viva) return;
                    // Clearing the background removes the placeholder block behind the rounded
                    // image.
                    destino.setBackground(null);
                    destino.setImageBitmap(pronta);
                });
            }
        }).start();
    }

    /** Baixa a capa (somente HTTPS) e reduz seu tamanho. */
    private Bitmap baixarCapa(String endereco, int tamanho) {
        // An address that is not HTTPS is rejected before any connection is made, so that row
        // keeps the placeholder.
        if (endereco == null || !endereco.startsWith("https://")) return null;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(endereco).openConnection();
            http.setConnectTimeout(8000);
            http.setReadTimeout(8000);
            // A failing status, an undecodable body or any exception all produce null.
            if (http.getResponseCode() < 200 || http.getResponseCode() >= 300)
                return null;
            Bitmap bruta = BitmapFactory.decodeStream(http.getInputStream());
            if (bruta == null) return null;
            // Scales to a tamanho × tamanho square without keeping the aspect ratio.
            return Bitmap.createScaledBitmap(bruta, tamanho, tamanho, true);
        } catch (Exception e) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }

    /** Recorta a imagem com cantos arredondados, deixando os cantos transparentes. */
    private static Bitmap arredondar(Bitmap origem, int raio) {
        Bitmap pronta = Bitmap.createBitmap(origem.getWidth(),
                origem.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tela = new Canvas(pronta);
        Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF area = new RectF(0, 0, origem.getWidth(), origem.getHeight());
        // The rounded rectangle is drawn first as a mask, and SRC_IN then keeps source pixels only
        // where the mask is opaque.
        tela.drawRoundRect(area, raio, raio, pincel);
        pincel.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        tela.drawBitmap(origem, 0, 0, pincel);
        return pronta;
    }

    private void falhou(String mensagem) {
        girando.setVisibility(View.GONE);
        aviso.setText(mensagem);
        aviso.setVisibility(View.VISIBLE);
    }

    private int dp(int valor) {
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    /**
     * Turns played_at in yyyy-MM-dd HH:mm:ss form into a compact age. Example: 130 minutes gives
     * 2h, 50 hours gives 2d, and a future time clamps to 0 and reads agora. A parse failure
     * returns an empty string, which hides the time label.
     */
    private static String tempo(String dataUtc) {
        try {
            SimpleDateFormat formato = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            formato.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date data = formato.parse(dataUtc);
            if (data == null) return "";
            long minutos = Math.max(0, (System.currentTimeMillis()
                    - data.getTime()) / 60000L);
            if (minutos < 1) return "agora";
            if (minutos < 60) return minutos + "min";
            long horas = minutos / 60L;
            if (horas < 24) return horas + "h";
            return (horas / 24L) + "d";
        } catch (Exception ignorado) {
            return "";
        }
    }

    /**
     * A null stream gives an empty string; otherwise the lines are joined without separators.
     */
    private static String ler(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder texto = new StringBuilder();
        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = leitor.readLine()) != null) texto.append(linha);
        }
        return texto.toString();
    }

    /**
     * Immutable row data: hora is already formatted, and capa may be empty.
     */
    private static final class Faixa {
        final String titulo;
        final String artista;
        final String hora;
        final String capa;

        Faixa(String titulo, String artista, String hora, String capa) {
            this.titulo = titulo;
            this.artista = artista;
            this.hora = hora;
            this.capa = capa;
        }
    }
}
