package nl.ralbelia.protrxptt;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_achtergrond = 2131099651;
        public static int ic_meldkamer = 2131099658;
        public static int ic_portofoon = 2131099663;
        public static int ic_signaal_0 = 2131099664;
        public static int ic_signaal_1 = 2131099665;
        public static int ic_signaal_2 = 2131099666;
        public static int ic_signaal_3 = 2131099667;
        public static int ic_signaal_4 = 2131099668;
        public static int ic_slot_dicht = 2131099669;
        public static int ic_slot_open = 2131099670;
        public static int logo_protrxptt = 2131099671;
        public static int widget_achtergrond = 2131099701;
    }

    public static final class id {
        private id() {}

        public static int w_id = 2131165313;
        public static int w_kaart = 2131165314;
        public static int w_kanaal = 2131165315;
        public static int w_ms = 2131165316;
        public static int w_naam = 2131165317;
        public static int w_s_label = 2131165318;
        public static int w_server = 2131165319;
        public static int w_signaal = 2131165320;
        public static int w_slot = 2131165321;
        public static int w_status = 2131165322;
        public static int w_titel = 2131165323;
        public static int w_v_label = 2131165324;
    }

    public static final class layout {
        private layout() {}

        public static int widget_radio = 2131296266;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_naam = 2131427333;
        public static int melding_kanaal = 2131427448;
        public static int toetsdienst_uitleg = 2131427473;
        public static int widget_uitleg = 2131427478;
    }

    public static final class style {
        private style() {}

        public static int Theme_ProTRXptt = 2131492873;
    }

    public static final class xml {
        private xml() {}

        public static int beheerder = 2131623936;
        public static int toetsdienst = 2131623937;
        public static int widget_radio = 2131623938;
    }
}
