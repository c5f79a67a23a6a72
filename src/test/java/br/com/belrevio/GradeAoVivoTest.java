package br.com.belrevio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** Job 15: which list counts today and which show is on air. */
public class GradeAoVivoTest {

    private static final String GRADE = "{"
            + "\"programas\": [{\"inicio\": \"06:00\", \"fim\": \"22:00\", \"nome\": \"Semanal\"},"
            + "                {\"inicio\": \"22:00\", \"fim\": \"06:00\", \"nome\": \"Noite semanal\"}],"
            + "\"dias\": {"
            + " \"2026-12-24\": [{\"inicio\": \"07:00\", \"fim\": \"12:00\", \"nome\": \"Véspera\"},"
            + "                 {\"inicio\": \"10:00\", \"fim\": \"13:00\", \"nome\": \"Sobreposto\"},"
            + "                 {\"inicio\": \"24:00\", \"fim\": \"13:00\", \"nome\": \"Hora errada\"},"
            + "                 {\"inicio\": \"13:00\", \"fim\": \"14:00\", \"nome\": \"\"},"
            + "                 {\"inicio\": \"23:00\", \"fim\": \"02:00\", \"nome\": \"Madrugada\"}],"
            + " \"2026-12-25\": []}}";

    @Test
    public void listaDaDataVenceASemanalEDescartaLinhasMalformadas() throws Exception {
        List<GradeAoVivo.Programa> grade = GradeAoVivo.marcar(GRADE, em(24, 11, 0));
        assertEquals(List.of("Véspera", "Sobreposto", "Madrugada"), nomes(grade));
        assertEquals("Véspera", GradeAoVivo.nomeNoAr(grade));
        assertEquals(1, grade.stream().filter(p -> p.noAr).count());
        assertEquals("07:00\u201312:00", grade.get(0).faixa());
    }

    @Test
    public void antesDoPrimeiroProgramaValeAListaDeOntemQueAtravessaAMeiaNoite() throws Exception {
        // 25th, 01:00: before the weekly list's first show, so the 24th's list, whose last show
        // runs 23:00-02:00, is on air.
        List<GradeAoVivo.Programa> grade = GradeAoVivo.marcar(GRADE, em(25, 1, 0));
        assertEquals("Madrugada", GradeAoVivo.nomeNoAr(grade));
        // 25th, 02:00: the show's end is exclusive, so nothing is on air.
        assertEquals("", GradeAoVivo.nomeNoAr(GradeAoVivo.marcar(GRADE, em(25, 2, 0))));
        // 25th, 23:30: the empty dated list falls back to the weekly one.
        assertEquals("Noite semanal", GradeAoVivo.nomeNoAr(GradeAoVivo.marcar(GRADE, em(25, 23, 30))));
    }

    private static Calendar em(int dia, int hora, int minuto) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        c.clear();
        c.set(2026, Calendar.DECEMBER, dia, hora, minuto);
        return c;
    }

    private static List<String> nomes(List<GradeAoVivo.Programa> grade) {
        List<String> nomes = new ArrayList<>();
        for (GradeAoVivo.Programa p : grade) nomes.add(p.nome);
        return nomes;
    }
}
