/*
 * Main screen of the player. It mirrors the state of RadioService and sends it play and stop
 * intents. It registers as a RadioService.Ouvinte between onStart and onStop, and each state
 * change goes through aplicar, which is the only place that renders the status views. A broadcast
 * with the UI_CLOSE action finishes the task. Background threads check for a newer app version and
 * fetch the on-air show for the side menu. Both post results to the UI thread only while
 * viva is true.
 */
package br.com.belrevio;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tela principal: botão Ouvir ao Vivo, que liga/desliga o RadioService,
 * e menu lateral.
 */
public class MainActivity extends Activity implements RadioService.Ouvinte {

    /**
     * Bound in onCreate, except versao, which mostrarVersao binds; onDestroy null-checks versao
     * for that reason.
     */
    private TextView selo, rotuloOuvir, artistaFaixa, tituloFaixa, versao;
    private View painelMenu, sombraMenu;
    private ImageView iconeOuvir;
    private ProgressBar girando;
    /**
     * Tracks the side panel so that back closes it first and fecharMenu ignores repeated calls.
     */
    private boolean menuAberto;
    /**
     * Ensures the notification permission is requested at most once per activity instance.
     */
    private boolean pediuNotificacao;
    /** Falso depois do onDestroy; as threads de fundo não mexem mais na tela. */
    private boolean viva = true;

    @Override
    protected void onCreate(Bundle memoria) {
        super.onCreate(memoria);
        setContentView(R.layout.activity_main);

        selo = findViewById(R.id.selo);
        tituloFaixa = findViewById(R.id.tituloFaixa);
        artistaFaixa = findViewById(R.id.artistaFaixa);
        rotuloOuvir = findViewById(R.id.rotuloOuvir);
        iconeOuvir = findViewById(R.id.iconeOuvir);
        girando = findViewById(R.id.girando);
        sombraMenu = findViewById(R.id.sombraMenu);
        painelMenu = findViewById(R.id.painelMenu);
        mostrarVersao();
        // Starts a network thread on every creation, including recreation after rotation.
        consultarAtualizacao();

        findViewById(R.id.botaoOuvir).setOnClickListener(v -> alternar());

        findViewById(R.id.botaoMenu).setOnClickListener(v -> abrirMenu());
        findViewById(R.id.recolherMenu).setOnClickListener(v -> fecharMenu());
        sombraMenu.setOnClickListener(v -> fecharMenu());
        findViewById(R.id.botaoZap).setOnClickListener(v -> whatsApp(
                "Olá, Fulano! Estou no aplicativo da Emissora Modelo e quero falar com você."));
        findViewById(R.id.botaoCanal).setOnClickListener(v ->
                abrir("https://www.youtube.com/@CanalExemplo"));
        findViewById(R.id.botaoContato).setOnClickListener(v -> escreverEmail());
        findViewById(R.id.botaoCompartilhar).setOnClickListener(v -> compartilhar());
        findViewById(R.id.menuSite).setOnClickListener(v -> {
            fecharMenu();
            abrir("https://radio.example");
        });
        findViewById(R.id.menuYoutube).setOnClickListener(v -> {
            fecharMenu();
            abrir("https://www.youtube.com/@CanalExemplo");
        });
        findViewById(R.id.menuParceiros).setOnClickListener(v -> {
            fecharMenu();
            startActivity(new Intent(this, ParceirosActivity.class));
        });
        findViewById(R.id.menuProgramacao).setOnClickListener(v -> {
            fecharMenu();
            startActivity(new Intent(this, ProgramacaoActivity.class));
        });
        findViewById(R.id.menuSobre).setOnClickListener(v -> {
            fecharMenu();
            startActivity(TextoActivity.sobre(this));
        });
        findViewById(R.id.menuTocadas).setOnClickListener(v -> {
            fecharMenu();
            startActivity(new Intent(this, TocadasActivity.class));
        });
        findViewById(R.id.menuPedir).setOnClickListener(v -> {
            fecharMenu();
            startActivity(new Intent(this, PedidoActivity.class));
        });
        findViewById(R.id.menuAtualizar).setOnClickListener(v -> {
            fecharMenu();
            abrir("https://radio.example/aplicativo/");
        });
        findViewById(R.id.menuSair).setOnClickListener(v -> fecharDeVerdade());

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity. From API 33 it is marked not exported, so broadcasts from other apps don't
        // reach it.
        IntentFilter fim = new IntentFilter(RadioService.ACTION_UI_CLOSE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(fecharTela, fim, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(fecharTela, fim);
        }

        // Estado inicial
        aplicar(RadioService.estaTocando(), RadioService.estaConectando(),
                RadioService.estaAoVivo(), RadioService.tituloAtual(),
                RadioService.artistaAtual(), RadioService.erroAtual());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening stops in onStop, so changes made while the screen was hidden were missed. The
        // state is pulled again right after registering.
        RadioService.observar(this);
        aplicar(RadioService.estaTocando(), RadioService.estaConectando(),
                RadioService.estaAoVivo(), RadioService.tituloAtual(),
                RadioService.artistaAtual(), RadioService.erroAtual());
    }

    @Override
    protected void onStop() {
        // Unregisters so the service stops calling into a hidden activity.
        RadioService.esquecer(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so a background thread that finishes after this point does not touch
        // views.
        viva = false;
        if (versao != null) versao.clearAnimation();
        unregisterReceiver(fecharTela);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (menuAberto) fecharMenu();
        else super.onBackPressed();
    }

    // ---- Reação ao serviço ----

    @Override
    public void aoMudar(boolean tocando, boolean conectando, boolean aoVivo,
                        String titulo, String artista, String erro) {
        aplicar(tocando, conectando, aoVivo, titulo, artista, erro);
    }

    private void aplicar(boolean tocando, boolean conectando, boolean aoVivo,
                         String titulo, String artista, String erro) {
        // Connecting wins over playing, and playing wins over idle. Only the idle branch shows an
        // error, replacing the "ready" text.
        if (conectando) {
            selo.setText(R.string.conectando);
            rotuloOuvir.setText(R.string.conectando);
            iconeOuvir.setVisibility(View.INVISIBLE);
            girando.setVisibility(View.VISIBLE);
        } else if (tocando) {
            selo.setText(aoVivo ? R.string.ao_vivo : R.string.no_ar);
            rotuloOuvir.setText(R.string.parar);
            iconeOuvir.setVisibility(View.VISIBLE);
            iconeOuvir.setImageResource(R.drawable.ic_parar);
            girando.setVisibility(View.GONE);
        } else {
            selo.setText(erro != null && !erro.isEmpty() ? erro : getString(R.string.pronto));
            rotuloOuvir.setText(R.string.ouvir);
            iconeOuvir.setVisibility(View.VISIBLE);
            iconeOuvir.setImageResource(R.drawable.ic_play);
            girando.setVisibility(View.GONE);
        }

        // With a title, the artist falls back to a fixed credit line. With no title while playing
        // or connecting, the previous track text is left in place.
        if (titulo != null && !titulo.isEmpty()) {
            tituloFaixa.setText(titulo);
            artistaFaixa.setText(artista != null && !artista.isEmpty() ? artista :
                    "com Fulano de Tal");
        } else if (!tocando && !conectando) {
            tituloFaixa.setText(R.string.app_name);
            artistaFaixa.setText(erro != null && !erro.isEmpty() ? erro
                    : getString(R.string.aviso_fundo));
        }
    }

    private void alternar() {
        // Connecting counts as active, so a tap during connection stops rather than starting a
        // second play.
        if (RadioService.estaTocando() || RadioService.estaConectando()) {
            Intent i = new Intent(this, RadioService.class);
            i.setAction(RadioService.ACTION_STOP);
            startService(i);
        } else {
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // On the first tap without permission, playback is deferred to
                // onRequestPermissionsResult. On later taps it starts directly, even if the
                // permission was denied.
                if (!pediuNotificacao) {
                    pediuNotificacao = true;
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 21);
                    return;
                }
                // Já pedida e negada: toca mesmo assim.
            }
            Intent i = new Intent(this, RadioService.class);
            i.setAction(RadioService.ACTION_PLAY);
            // From API 26 the service is started as a foreground service, the form the platform
            // requires for starting long-running playback.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] perm, int[] res) {
        super.onRequestPermissionsResult(codigo, perm, res);
        // Starts playback for request 21 whatever the user answered, matching the play-anyway rule
        // in alternar.
        if (codigo == 21) {
            Intent i = new Intent(this, RadioService.class);
            i.setAction(RadioService.ACTION_PLAY);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        }
    }

    private void fecharDeVerdade() {
        Intent i = new Intent(this, RadioService.class);
        i.setAction(RadioService.ACTION_STOP);
        try {
            // A failed stop request is swallowed so that closing the screen always goes ahead.
            startService(i);
        } catch (Exception ignorado) {
            // Mesmo se o serviço não puder ser chamado, a tela fecha.
        }
        // Removes the task from recents as well, not just this activity.
        finishAndRemoveTask();
    }

    /** Fecha a tela quando o serviço pede. */
    private final BroadcastReceiver fecharTela = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask();
        }
    };

    // ---- Atualização e menu ----

    private void mostrarVersao() {
        versao = findViewById(R.id.versaoApp);
        try {
            String nome = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            // Shows the installed versionName through a format string. If the package lookup
            // fails, the label is left blank.
            versao.setText(getString(R.string.versao_formato, nome));
        } catch (PackageManager.NameNotFoundException ex) {
            versao.setText("");
        }
    }

    /** Em segundo plano, confere se há versão mais nova e, se houver, a destaca. */
    private void consultarAtualizacao() {
        new Thread(() -> {
            boolean novo = false;
            try {
                novo = versaoRemotaMaior();
            } catch (Exception falhou) {
                // Sem resposta: nada a destacar.
            }
            // Checked before posting and again inside the runnable, because the activity can be
            // destroyed in between.
            if (viva && novo) {
                runOnUiThread(() -> {
                    if (viva) destacarAtualizacao();
                });
            }
        }).start();
    }

    /** Mostra no menu o programa no ar; em caso de falha o campo fica como está. */
    private void consultarProgramaNoAr() {
        new Thread(() -> {
            try {
                // Runs on every menu opening. GradeAoVivo.buscar does network and resource I/O, so
                // it must stay off the UI thread.
                String programa = GradeAoVivo.nomeNoAr(GradeAoVivo.buscar(this));
                runOnUiThread(() -> {
                    if (!viva) return;
                    TextView campo = findViewById(R.id.programaNoAr);
                    campo.setText(getString(R.string.programacao_menu, programa));
                    // Hidden when no show is flagged, so the label never appears with an empty
                    // name.
                    campo.setVisibility(programa.isEmpty() ? View.GONE : View.VISIBLE);
                });
            } catch (Exception falhou) {
                // Sem grade: o campo fica como estava.
            }
        }).start();
    }

    // Lê /aplicativo/versao.json e compara o versionCode com o instalado.
    private boolean versaoRemotaMaior() throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(
                "https://radio.example/aplicativo/versao.json").openConnection();
        cn.setConnectTimeout(8000);
        cn.setReadTimeout(8000);
        cn.setUseCaches(false);
        cn.setRequestProperty("Accept", "application/json");
        cn.setRequestProperty("Cache-Control", "no-cache");
        try {
            // Unlike GradeAoVivo.baixar, a bad status here returns false instead of throwing.
            if (cn.getResponseCode() != 200) return false;
            BufferedReader leitor = new BufferedReader(
                    new InputStreamReader(cn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String linha;
            while ((linha = leitor.readLine()) != null) sb.append(linha);
            leitor.close();
            long remota = new JSONObject(sb.toString()).optLong("versionCode", 0);
            // A missing or non-positive versionCode means nothing to compare, so no update is
            // reported.
            if (remota <= 0) return false;
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From API 28 the long version code is read; older devices only have the int field.
            // Example: a remote value of 15 against an installed 14 returns true.
            long instalada = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
            return remota > instalada;
        } finally {
            cn.disconnect();
        }
    }

    private void destacarAtualizacao() {
        versao.setTextColor(getColor(R.color.ouro));
        // Fades between full and quarter opacity every 520 ms, reversing forever until onDestroy
        // clears it.
        AlphaAnimation pisca = new AlphaAnimation(1f, 0.25f);
        pisca.setDuration(520);
        pisca.setRepeatMode(AlphaAnimation.REVERSE);
        pisca.setRepeatCount(AlphaAnimation.INFINITE);
        versao.startAnimation(pisca);

        View menu = findViewById(R.id.menuAtualizar);
        menu.setBackgroundResource(R.drawable.fundo_destaque_menu);
        ((TextView) findViewById(R.id.textoAtualizar)).setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Abre o menu lateral deslizando da esquerda. */
    private void abrirMenu() {
        sombraMenu.setVisibility(View.VISIBLE);
        painelMenu.setVisibility(View.VISIBLE);
        // Posted so the panel has been laid out and getWidth is real. It starts one panel width
        // off screen to the left and slides to 0 over 180 ms.
        painelMenu.post(() -> {
            painelMenu.setTranslationX(-painelMenu.getWidth());
            painelMenu.animate().translationX(0).setDuration(180).start();
        });
        menuAberto = true;
        consultarProgramaNoAr();
    }

    private void fecharMenu() {
        if (!menuAberto) return;
        menuAberto = false;
        sombraMenu.setVisibility(View.GONE);
        painelMenu.animate().translationX(-painelMenu.getWidth()).setDuration(160)
                .withEndAction(() -> {
                    // Rechecked at the end of the 160 ms slide, so a menu reopened mid-animation
                    // is not hidden.
                    if (!menuAberto) painelMenu.setVisibility(View.GONE);
                }).start();
    }

    // ---- Navegação ----

    private void escreverEmail() {
        Intent i = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse(
                "mailto:contato@radio.example"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException semApp) {
            Toast.makeText(this, R.string.sem_app, Toast.LENGTH_LONG).show();
        }
    }

    private void compartilhar() {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        "Ouça a Emissora Modelo, com Fulano de Tal. https://radio.example");
        try {
            startActivity(Intent.createChooser(i, getString(R.string.compartilhar)));
        } catch (ActivityNotFoundException semApp) {
            Toast.makeText(this, R.string.sem_app, Toast.LENGTH_LONG).show();
        }
    }

    // Abre a conversa com o texto pronto.
    private void whatsApp(String texto) {
        // Uri.encode percent-escapes spaces, accents and punctuation so the message survives as a
        // single query parameter.
        abrir("https://wa.me/5500000000000?text=" + android.net.Uri.encode(texto));
    }

    /**
     * Any missing handler for the link shows a toast instead of crashing.
     */
    private void abrir(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (ActivityNotFoundException semApp) {
            Toast.makeText(this, R.string.sem_app, Toast.LENGTH_LONG).show();
        }
    }
}
