/*
 * Fetches the station's programme schedule as JSON and marks which entry is on air now, judged by
 * the São Paulo clock. buscar runs the chain: baixar downloads the published schedule, agora
 * parses it, and the copy bundled in the app's raw resources is used if that fails or yields
 * nothing. marcar picks the list for the current date, or for the previous date before the first
 * show starts. It then turns valid entries into Programa objects and flags at most one of them.
 * Times are compared as minutes since midnight through minutos and cobre, so a show may cross
 * midnight.
 */
package br.com.belrevio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Grade de programação e o programa que está no ar. A grade publicada em
 * {@link #URL} tem duas formas e esta classe aceita as duas:
 * <pre>
 * 1) Grade DIÁRIA — {@code "dias"} traz uma lista por data, no formato
 *    {@code "aaaa-mm-dd"}:
 *    {@code "dias": {"aaaa-mm-dd": [{inicio, fim, nome}], ...}}
 *
 * 2) Grade SEMANAL genérica — {@code "programas"} traz a mesma lista para
 *    todo dia; vale quando a data não está em {@code "dias"}.
 * </pre></p>
 */
public final class GradeAoVivo {

    private GradeAoVivo() { }

    /**
     * Immutable schedule row; noAr is decided once by marcar and never recomputed, so a list goes
     * stale as the clock moves.
     */
    public static final class Programa {
        /** Início no formato {@code "HH:MM"} em Brasília. */
        public final String inicio;
        /** Fim no formato {@code "HH:MM"}; pode ser menor que o início quando passa da meia-noite. */
        public final String fim;
        /** Nome como aparece no ar. */
        public final String nome;
        /** {@code true} no programa que está passando agora. */
        public final boolean noAr;

        Programa(String inicio, String fim, String nome, boolean noAr) {
            this.inicio = inicio;
            this.fim = fim;
            this.nome = nome;
            this.noAr = noAr;
        }

        /** Faixa pronta para mostrar: {@code "09:30–10:00"}. */
        public String faixa() {
            // Joins start and end with an en dash, for example "09:30" and "10:00" give
            // "09:30–10:00".
            return inicio + "\u2013" + fim;
        }
    }

    /**
     * Interpreta as duas formas da grade e marca o que está no ar agora.
     *
     * @param json resposta de {@link #URL} (ou a cópia local)
     * @return a grade do dia; vazia se não houver programação
     */
    public static List<Programa> agora(String json) throws Exception {
        // The clock is always read in the schedule's own time zone, whatever zone the device is
        // set to.
        return marcar(json, Calendar.getInstance(TimeZone.getTimeZone(FUSO)));
    }

    /**
     * Igual a {@link #agora(String)}, com o relógio dado.
     */
    static List<Programa> marcar(String json, Calendar agora) throws Exception {
        JSONObject raiz = new JSONObject(json);
        // Minutes since midnight, e.g. 14:25 gives 865, the same scale that minutos and cobre use.
        int minutoAgora = agora.get(Calendar.HOUR_OF_DAY) * 60
                + agora.get(Calendar.MINUTE);

        JSONArray linhas = listaDoDia(raiz, agora);

        // Antes do primeiro programa do dia, ainda vale a grade de ontem.
        if (linhas != null && linhas.length() > 0) {
            String primeiro = linhas.getJSONObject(0).optString("inicio", "");
            // If the first start is malformed, minutos returns -1 and nothing is below -1, so the
            // fallback is skipped. Example: at 03:00 (180) with a first show at 05:00 (300), the
            // previous date's list is used. If that date has no list of its own, listaDoDia
            // returns the weekly list again.
            if (minutoAgora < minutos(primeiro)) {
                Calendar ontem = (Calendar) agora.clone();
                ontem.add(Calendar.DAY_OF_MONTH, -1);
                linhas = listaDoDia(raiz, ontem);
            }
        }

        List<Programa> resultado = new ArrayList<>();
        // Neither a dated list nor a weekly list exists, so the result is an empty list rather
        // than null.
        if (linhas == null) return resultado;
        boolean marcou = false;
        for (int i = 0; i < linhas.length(); i++) {
            JSONObject p = linhas.getJSONObject(i);
            String nome = p.optString("nome", "").trim();
            String inicio = p.optString("inicio", "").trim();
            String fim = p.optString("fim", "").trim();
            int ini = minutos(inicio), f = minutos(fim);
            // Rows with no name or with an unparseable start or end are dropped silently. They
            // take no part in marking.
            if (nome.isEmpty() || ini < 0 || f < 0) continue;
            // Only the first covering row is flagged. When rows overlap, later ones stay false
            // even if they also cover now.
            boolean no = !marcou && cobre(ini, f, minutoAgora);
            marcou |= no;
            resultado.add(new Programa(inicio, fim, nome, no));
        }
        return resultado;
    }

    /** Fuso de Brasília, o da grade. */
    private static final String FUSO = "America/Sao_Paulo";

    /**
     * A lista de programas desta data; sem ela, a grade semanal.
     */
    private static JSONArray listaDoDia(JSONObject raiz, Calendar agora) {
        // Calendar months start at zero, hence the +1. Locale.ROOT keeps the digits ASCII so the
        // key matches entries like "2024-05-01" style dates.
        String data = String.format(Locale.ROOT, "%04d-%02d-%02d", agora.get(Calendar.YEAR),
                agora.get(Calendar.MONTH) + 1, agora.get(Calendar.DAY_OF_MONTH));
        JSONObject dias = raiz.optJSONObject("dias");
        JSONArray linhas = dias != null ? dias.optJSONArray(data) : null;
        // An empty array for the date counts as missing and falls through to the weekly list,
        // which may itself be null.
        if (linhas == null || linhas.length() <= 0) {
            linhas = raiz.optJSONArray("programas");
        }
        return linhas;
    }

    /**
     * Grade do dia com o programa no ar marcado. Tenta a grade publicada;
     * se a rede falhar ou ela vier vazia, usa a cópia embutida no APK.
     */
    public static List<Programa> buscar(Context contexto) throws Exception {
        try {
            // The download runs on the calling thread. An empty parsed schedule is treated like a
            // failure and falls through to the bundled copy.
            List<Programa> grade = agora(baixar());
            if (!grade.isEmpty()) return grade;
        } catch (Exception falhou) {
            // Sem rede ou grade inválida: segue para a cópia local.
        }
        // Errors here are not caught, so a broken bundled copy reaches the caller as an exception.
        return agora(embutida(contexto));
    }

    /** Nome do programa no ar agora; "" quando nenhum está marcado. */
    public static String nomeNoAr(List<Programa> grade) {
        // Returns the first flagged entry. Since marcar flags at most one, this is the on-air show
        // or "".
        for (Programa p : grade) {
            if (p.noAr) return p.nome;
        }
        return "";
    }

    /** Endereço da grade publicada. */
    private static final String URL =
            "https://radio.example/programacao.json";

    /** Baixa a grade publicada; lança exceção se a resposta não for HTTP 200. */
    public static String baixar() throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new
                URL(URL).openConnection();
        // Eight-second limits on connecting and reading keep a stalled network from blocking the
        // background thread for long.
        conexao.setConnectTimeout(8000);
        conexao.setReadTimeout(8000);
        conexao.setUseCaches(false);
        conexao.setRequestProperty("Accept", "application/json");
        conexao.setRequestProperty("Cache-Control", "no-cache");
        try {
            // Any status other than 200, including redirects, throws, which makes buscar switch to
            // the bundled copy.
            if (conexao.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + conexao.getResponseCode());
            }
            return ler(conexao.getInputStream());
        } finally {
            // Disconnect runs on success and on failure, releasing the connection either way.
            conexao.disconnect();
        }
    }

    /** Lê a cópia que sai junto com o APK — entra também sem rede nenhuma. */
    public static String embutida(Context contexto) throws Exception {
        try (InputStream in = contexto.getResources()
                .openRawResource(R.raw.programacao)) {
            return ler(in);
        }
    }

    /**
     * Reads the whole stream as UTF-8. readLine drops the line breaks, which does no harm to JSON.
     */
    private static String ler(InputStream in) throws Exception {
        StringBuilder texto = new StringBuilder();
        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = leitor.readLine()) != null) texto.append(linha);
        }
        return texto.toString();
    }

    /** {@code "13:00"} em minutos do dia, ou {@code -1} se malformado. */
    private static int minutos(String horario) {
        // Both parts must be whole numbers in range: "13:00" gives 780, "9:5" gives 545, while
        // "24:00", "13:00:00" and "" all give -1.
        String[] partes = horario.split(":");
        if (partes.length != 2) return -1;
        try {
            int h = Integer.parseInt(partes[0]);
            int m = Integer.parseInt(partes[1]);
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
            return h * 60 + m;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Programa {@code inicio..fim} que cobre o minuto {@code agora}?
     * Trata também o programa que passa da meia-noite.
     */
    public static boolean cobre(int inicio, int fim, int agora) {
        // The end is exclusive. For 22:00–02:00 (1320, 120), 23:00 (1380) and 01:00 (60) are
        // covered, but 02:00 (120) is not.
        if (fim == inicio) return false;            // zero minutos não vai ao ar
        if (fim > inicio) return agora >= inicio && agora < fim;
        return agora >= inicio || agora < fim;      // atravessa meia-noite
    }
}
