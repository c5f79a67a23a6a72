/*
 * Holds only string constants shared across the app: stream addresses, data feed addresses, the
 * station's links and contacts, and prefilled message texts. Every field is static final, so
 * everything is read straight from the class and nothing here changes at runtime.
 */
package br.com.belrevio;

/**
 * Endereços, contatos e textos da rádio ficam aqui, num lugar só.
 */
public final class RadioConfig {

    /**
     * Private constructor, so the class is never instantiated.
     */
    private RadioConfig() {}

    /** O que toca. */
    public static final String STREAM_HTTPS = "https://cast5.hoost.com.br:8301/stream";
    /**
     * Same stream path as STREAM_HTTPS, but over plain HTTP on a different port.
     */
    public static final String STREAM_HTTP  = "http://cast5.hoost.com.br:8300/stream";

    /** O que toca agora. */
    public static final String NOW_PLAYING = "https://cast5.hoost.com.br/api/nowplaying/STATION_ID";

    /** Player do parceiro. */
    public static final String PARCEIRO_NOVA_TROPICAL = "https://player.srvstm.com/player-app-multi-plataforma/PLAYER_ID?app-multi=APP_ID";

    /** A grade publicada no site. */
    public static final String PROGRAMACAO = "https://emissoravaleverde.example/programacao.json";

    /** Versão mais recente do aplicativo. */
    public static final String VERSAO_APP = "https://emissoravaleverde.example/aplicativo/versao.json";

    public static final String SITE = "https://emissoravaleverde.example";
    /**
     * Kept as bare digits, with no plus sign, spaces or dashes.
     */
    public static final String WHATSAPP = "5500000000000";
    public static final String YOUTUBE = "https://www.youtube.com/@EmissoraValeVerde";

    /** Página do aplicativo no site. */
    public static final String APLICATIVO = "https://emissoravaleverde.example/aplicativo/";
    /**
     * A bare address with no mailto: prefix.
     */
    public static final String EMAIL = "contato@emissoravaleverde.example";

    /**
     * These three are display text; the message texts below spell the name out literally, so
     * changing NOME here does not update them.
     */
    public static final String NOME = "Emissora Vale Verde";
    public static final String SLOGAN = "com Joaquim Pereira, o Violeiro";
    public static final String BAIRRO = "Vila Modelo · Cidade Modelo";

    /** Texto inicial do pedido de música. */
    public static final String TEXTO_PEDIDO =
            "Olá, Joaquim! Quero pedir uma música na Emissora Vale Verde.\n" +
            "Música:\n" +
            "Cantor:\n" +
            "Dedicatória:";

    /** Texto inicial do contato. */
    public static final String TEXTO_FALAR =
            "Olá, Joaquim! Estou no aplicativo da Emissora Vale Verde e quero falar com você.";

    /** Texto do compartilhar. */
    public static final String TEXTO_COMPARTILHAR =
            "Ouça a Emissora Vale Verde, com Joaquim Pereira, o Violeiro. https://emissoravaleverde.example";

    /**
     * Repeats the neighbourhood and city wording of BAIRRO as literal text instead of building it
     * from that field, so the two must be edited together.
     */
    public static final String TEXTO_ANUNCIO =
            "Olá! Quero anunciar na Emissora Vale Verde. Meu comércio fica na Vila Modelo, em Cidade Modelo.";
}
