package br.com.belrevio;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import estacao.Servidor;

/** Runs the station servers' stand-in (stubs/estacao) on the site files and playlist a test writes. */
final class Estacao {

    private static HttpsServer servidor;
    private static Path site;
    private static Path playlist;

    private Estacao() { }

    /** Starts the stand-in with the playlist looping from inicio; the site starts empty. */
    static void abrir(Instant inicio, String... faixas) throws Exception {
        Path pasta = Files.createTempDirectory(Path.of("target"), "estacao");
        site = Files.createDirectory(pasta.resolve("site"));
        playlist = pasta.resolve("playlist.tsv");
        tocar(faixas);
        servidor = Servidor.iniciar(Path.of(System.getProperty("estacao.chaves")),
                System.getProperty("estacao.senha").toCharArray(), site, playlist, inicio);
    }

    /** Tab-separated lines: artist, title, seconds, live. */
    static void tocar(String... faixas) throws Exception {
        Files.write(playlist, List.of(faixas));
    }

    static void publicar(String caminho, String conteudo) throws Exception {
        Path arquivo = site.resolve(caminho);
        Files.createDirectories(arquivo.getParent());
        Files.writeString(arquivo, conteudo);
    }

    static void fechar() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }
}
