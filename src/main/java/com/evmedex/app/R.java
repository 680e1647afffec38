package com.evmedex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int folha = 2130837508;
        public static int grafite = 2130837509;
        public static int icone_fundo = 2130837510;
        public static int icone_ponto = 2130837511;
        public static int icone_traco = 2130837512;
        public static int nanquim = 2130837513;
        public static int papel = 2130837516;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_icone_frente = 2130968582;
        public static int ic_icone_mono = 2130968583;
        public static int ic_notificacao = 2130968584;
    }

    public static final class font {
        private font() {}
        public static int figtree_medium = 2131034112;
        public static int figtree_regular = 2131034113;
        public static int figtree_semibold = 2131034114;
        public static int ibmplexmono_medium = 2131034115;
        public static int newsreader_medium = 2131034116;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Tema_Casa = 2131427331;
    }
}
