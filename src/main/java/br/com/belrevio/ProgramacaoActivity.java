/*
 * Runs the schedule fetch on a background thread and hands the result to the UI thread, where
 * mostrar builds one inflated row per program or falhou shows the warning text. The volatile viva
 * flag is cleared in onDestroy and read by the worker, so nothing is posted to a closed screen.
 * mostrar adds a thin divider only between two neighbouring rows that are both off air. It posts
 * the scroll so that it runs once the highlighted row has a position.
 */
package br.com.belrevio;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Programação do dia: busca a grade, lista os programas e destaca o que está no ar,
 * rolando até ele. Se a busca falhar ou a grade vier vazia, mostra um aviso.
 */
public class ProgramacaoActivity extends Activity {

    /**
     * Volatile because it is written on the UI thread and read on the worker thread.
     */
    private volatile boolean viva = true;
    private ProgressBar girando;
    private TextView aviso;
    private LinearLayout lista;
    private ScrollView rolar;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_programacao);
        girando = findViewById(R.id.girandoProgramacao);
        aviso = findViewById(R.id.avisoProgramacao);
        lista = findViewById(R.id.listaProgramacao);
        rolar = findViewById(R.id.rolarProgramacao);
        findViewById(R.id.voltar).setOnClickListener(v -> finish());
        // Runs last because mostrar and falhou use the views looked up above.
        carregar();
    }

    @Override protected void onDestroy() {
        viva = false; // a thread não fala com a tela que o usuário fechou
        super.onDestroy();
    }

    private void carregar() {
        new Thread(() -> {
            try {
                final List<GradeAoVivo.Programa> grade = GradeAoVivo.buscar(this);
                // Checked after the blocking fetch, since the screen may have been closed while it
                // ran.
                if (!viva) return;
                runOnUiThread(() -> mostrar(grade));
            } catch (Exception e) {
                // Every Exception from the fetch ends in the same message; viva is checked here
                // too.
                if (viva) runOnUiThread(() -> falhou(getString(R.string.programacao_erro)));
            }
        }).start();
    }

    private void mostrar(List<GradeAoVivo.Programa> grade) {
        girando.setVisibility(View.GONE);
        // Clears rows from an earlier call, so a second load does not duplicate them.
        lista.removeAllViews();
        if (grade.isEmpty()) {
            // grade sem programas: mostra o aviso de erro
            falhou(getString(R.string.programacao_erro));
            return;
        }
        aviso.setVisibility(View.GONE);
        View noAr = null;
        for (int i = 0; i < grade.size(); i++) {
            GradeAoVivo.Programa p = grade.get(i);
            View linha = getLayoutInflater().inflate(R.layout.item_programa, lista, false);
            TextView horario = linha.findViewById(R.id.horarioPrograma);
            TextView nome = linha.findViewById(R.id.nomePrograma);
            View selo = linha.findViewById(R.id.seloNoAr);
            horario.setText(p.faixa());
            nome.setText(p.nome);
            if (p.noAr) { // o programa que está no ar, marcado e com rolagem até ele
                linha.setBackgroundResource(R.drawable.fundo_programa_no_ar);
                horario.setTextColor(getColor(R.color.madeira));
                nome.setTextColor(getColor(R.color.madeira));
                nome.setTypeface(nome.getTypeface(), Typeface.BOLD);
                selo.setVisibility(View.VISIBLE);
                noAr = linha;
            }
            lista.addView(linha);
            // Example: for A, B (on air), C, no divider is added, since each pair includes B; for
            // three rows all off air, dividers go after A and B, never after the last row.
            if (i < grade.size() - 1 && !p.noAr && !grade.get(i + 1).noAr) {
                View fio = new View(this); // divisor entre dois programas fora do ar
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                lp.setMargins(dp(14), 0, dp(14), 0);
                fio.setLayoutParams(lp);
                fio.setBackgroundColor(0x33e0b15a);
                lista.addView(fio);
            }
        }
        if (noAr != null) {
            final View destaque = noAr;
            // Posting waits until layout has placed the row, so getTop is real; if several rows
            // are on air, the last one wins. Example: top 20 px at density 2 gives 20 - 24 = -4,
            // clamped to 0.
            rolar.post(() -> rolar.smoothScrollTo(0, Math.max(0, destaque.getTop() - dp(12))));
        }
    }

    private void falhou(String msg) {
        girando.setVisibility(View.GONE);
        aviso.setText(msg);
        aviso.setVisibility(View.VISIBLE);
    }

    private int dp(int valor) {
        // Example: 14 dp at density 2.75 is 38.5, which rounds to 39 px.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }
}
