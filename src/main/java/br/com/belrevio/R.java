package br.com.belrevio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int creme = 0x7f010000;
        public static int creme_fraco = 0x7f010001;
        public static int erro = 0x7f010002;
        public static int madeira = 0x7f010003;
        public static int madeira_cartao = 0x7f010004;
        public static int ouro = 0x7f010005;
        public static int ouro_escuro = 0x7f010006;
        public static int verde_zap = 0x7f010007;
    }

    public static final class drawable {
        private drawable() {}
        public static int brasao = 0x7f020000;
        public static int fundo_acao = 0x7f020001;
        public static int fundo_botao_ouvir = 0x7f020002;
        public static int fundo_campo = 0x7f020003;
        public static int fundo_capa = 0x7f020004;
        public static int fundo_chip = 0x7f020005;
        public static int fundo_destaque_menu = 0x7f020006;
        public static int fundo_menu = 0x7f020007;
        public static int fundo_parceiro = 0x7f020008;
        public static int fundo_programa_no_ar = 0x7f020009;
        public static int fundo_vaga = 0x7f02000a;
        public static int fundo_zap = 0x7f02000b;
        public static int ic_canal = 0x7f02000c;
        public static int ic_compartilhar = 0x7f02000d;
        public static int ic_contato = 0x7f02000e;
        public static int ic_fechar = 0x7f02000f;
        public static int ic_menu = 0x7f020010;
        public static int ic_menu_atualizar = 0x7f020011;
        public static int ic_menu_parceiros = 0x7f020012;
        public static int ic_menu_pedir = 0x7f020013;
        public static int ic_menu_programacao = 0x7f020014;
        public static int ic_menu_sair = 0x7f020015;
        public static int ic_menu_site = 0x7f020016;
        public static int ic_menu_sobre = 0x7f020017;
        public static int ic_menu_tocadas = 0x7f020018;
        public static int ic_menu_youtube = 0x7f020019;
        public static int ic_notif = 0x7f02001a;
        public static int ic_parar = 0x7f02001b;
        public static int ic_play = 0x7f02001c;
        public static int ic_radio = 0x7f02001d;
        public static int ic_recolher = 0x7f02001e;
        public static int ic_vaga_disco = 0x7f02001f;
        public static int ic_vaga_microfone = 0x7f020020;
        public static int ic_vaga_torre = 0x7f020021;
        public static int ic_voltar = 0x7f020022;
        public static int ic_whatsapp = 0x7f020023;
    }

    public static final class id {
        private id() {}
        public static int artistaFaixa = 0x7f030000;
        public static int artistaTocada = 0x7f030001;
        public static int avisoProgramacao = 0x7f030002;
        public static int avisoTocadas = 0x7f030003;
        public static int botaoCanal = 0x7f030004;
        public static int botaoCompartilhar = 0x7f030005;
        public static int botaoContato = 0x7f030006;
        public static int botaoMenu = 0x7f030007;
        public static int botaoOuvir = 0x7f030008;
        public static int botaoZap = 0x7f030009;
        public static int brasao = 0x7f03000a;
        public static int campoCantor = 0x7f03000b;
        public static int campoDedica = 0x7f03000c;
        public static int campoMusica = 0x7f03000d;
        public static int campoNome = 0x7f03000e;
        public static int campoRecado = 0x7f03000f;
        public static int capaTocada = 0x7f030010;
        public static int corpoPagina = 0x7f030011;
        public static int destaquePagina = 0x7f030012;
        public static int enviarPedido = 0x7f030013;
        public static int girando = 0x7f030014;
        public static int girandoProgramacao = 0x7f030015;
        public static int girandoTocadas = 0x7f030016;
        public static int horaTocada = 0x7f030017;
        public static int horarioPrograma = 0x7f030018;
        public static int iconeOuvir = 0x7f030019;
        public static int listaProgramacao = 0x7f03001a;
        public static int listaTocadas = 0x7f03001b;
        public static int menuAtualizar = 0x7f03001c;
        public static int menuParceiros = 0x7f03001d;
        public static int menuPedir = 0x7f03001e;
        public static int menuProgramacao = 0x7f03001f;
        public static int menuSair = 0x7f030020;
        public static int menuSite = 0x7f030021;
        public static int menuSobre = 0x7f030022;
        public static int menuTocadas = 0x7f030023;
        public static int menuYoutube = 0x7f030024;
        public static int nomePagina = 0x7f030025;
        public static int nomePrograma = 0x7f030026;
        public static int painelMenu = 0x7f030027;
        public static int parceiroNovaTropical = 0x7f030028;
        public static int programaNoAr = 0x7f030029;
        public static int recolherMenu = 0x7f03002a;
        public static int rolarProgramacao = 0x7f03002b;
        public static int rotuloOuvir = 0x7f03002c;
        public static int selo = 0x7f03002d;
        public static int seloNoAr = 0x7f03002e;
        public static int sombraMenu = 0x7f03002f;
        public static int textoAtualizar = 0x7f030030;
        public static int tituloFaixa = 0x7f030031;
        public static int tituloPagina = 0x7f030032;
        public static int tituloTocada = 0x7f030033;
        public static int versaoApp = 0x7f030034;
        public static int voltar = 0x7f030035;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
        public static int activity_parceiros = 0x7f040001;
        public static int activity_pedido = 0x7f040002;
        public static int activity_programacao = 0x7f040003;
        public static int activity_texto = 0x7f040004;
        public static int activity_tocadas = 0x7f040005;
        public static int item_programa = 0x7f040006;
        public static int item_tocada = 0x7f040007;
        public static int separador_menu = 0x7f040008;
    }

    public static final class raw {
        private raw() {}
        public static int programacao = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int anunciar = 0x7f060000;
        public static int ao_vivo = 0x7f060001;
        public static int app_name = 0x7f060002;
        public static int atualizar_app = 0x7f060003;
        public static int aviso_fundo = 0x7f060004;
        public static int bairro_rodape = 0x7f060005;
        public static int canal = 0x7f060006;
        public static int canal_desc = 0x7f060007;
        public static int canal_nome = 0x7f060008;
        public static int canal_youtube = 0x7f060009;
        public static int cantor = 0x7f06000a;
        public static int capa_desc = 0x7f06000b;
        public static int compartilhar = 0x7f06000c;
        public static int conectando = 0x7f06000d;
        public static int contato = 0x7f06000e;
        public static int dedicar = 0x7f06000f;
        public static int em_breve = 0x7f060010;
        public static int email = 0x7f060011;
        public static int enviar_pedido = 0x7f060012;
        public static int erro_sinal = 0x7f060013;
        public static int falta_musica = 0x7f060014;
        public static int falta_nome = 0x7f060015;
        public static int fechar = 0x7f060016;
        public static int fechar_menu = 0x7f060017;
        public static int hint_cantor = 0x7f060018;
        public static int hint_dedica = 0x7f060019;
        public static int hint_musica = 0x7f06001a;
        public static int hint_nome = 0x7f06001b;
        public static int hint_recado = 0x7f06001c;
        public static int logo_desc = 0x7f06001d;
        public static int menu = 0x7f06001e;
        public static int musica = 0x7f06001f;
        public static int no_ar = 0x7f060020;
        public static int nova_tropical = 0x7f060021;
        public static int nova_tropical_toque = 0x7f060022;
        public static int ouvir = 0x7f060023;
        public static int parar = 0x7f060024;
        public static int parceiros = 0x7f060025;
        public static int parceiros_intro = 0x7f060026;
        public static int parceiros_vagas = 0x7f060027;
        public static int pedido_intro = 0x7f060028;
        public static int pedir = 0x7f060029;
        public static int programacao = 0x7f06002a;
        public static int programacao_aviso = 0x7f06002b;
        public static int programacao_erro = 0x7f06002c;
        public static int programacao_intro = 0x7f06002d;
        public static int programacao_menu = 0x7f06002e;
        public static int programacao_no_ar = 0x7f06002f;
        public static int pronto = 0x7f060030;
        public static int recado = 0x7f060031;
        public static int sair = 0x7f060032;
        public static int sem_app = 0x7f060033;
        public static int seu_nome = 0x7f060034;
        public static int site = 0x7f060035;
        public static int sobre_corpo = 0x7f060036;
        public static int sobre_nome = 0x7f060037;
        public static int sobre_nos = 0x7f060038;
        public static int sobre_slogan = 0x7f060039;
        public static int tocadas_erro = 0x7f06003a;
        public static int tocadas_intro = 0x7f06003b;
        public static int tocadas_vazia = 0x7f06003c;
        public static int ultimas_tocadas = 0x7f06003d;
        public static int vaga_parceiro = 0x7f06003e;
        public static int versao_formato = 0x7f06003f;
        public static int voltar = 0x7f060040;
        public static int whatsapp = 0x7f060041;
        public static int youtube = 0x7f060042;
    }

    public static final class style {
        private style() {}
        public static int Acao = 0x7f070000;
        public static int Campo = 0x7f070001;
        public static int ItemMenu = 0x7f070002;
        public static int RotuloCampo = 0x7f070003;
        public static int TemaColonial = 0x7f070004;
    }

    public static final class xml {
        private xml() {}
        public static int rede = 0x7f080000;
    }
}
