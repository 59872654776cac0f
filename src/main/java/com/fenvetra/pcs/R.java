package com.fenvetra.pcs;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int wifi_pc_point_summary=0x7f060000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int wifi_pc_point=0x7f020001;
        public static final int wifi_pc_point_blocked=0x7f020002;
        public static final int wifi_pc_point_common=0x7f020003;
        public static final int wifi_pc_point_credir=0x7f020004;
    }
    public static final class id {
        public static final int connStatus=0x7f070004;
        public static final int connTime=0x7f070005;
        public static final int pcNameEdit=0x7f070003;
        public static final int pcUserType=0x7f070001;
        public static final int reqConnDesc=0x7f070002;
        public static final int textInfo=0x7f070000;
        public static final int userTypeDesc=0x7f070007;
        public static final int userTypeSpinner=0x7f070006;
    }
    public static final class layout {
        public static final int preference_widget_wifi_text=0x7f030000;
        public static final int preference_wifi_pc_point=0x7f030001;
        public static final int wifi_dialog=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int settingTitle=0x7f050001;
        public static final int wifiConn=0x7f050003;
        public static final int wifiConnNoSupp=0x7f050005;
        public static final int wifiConnNotification=0x7f050024;
        public static final int wifiConnReqNotification=0x7f050025;
        public static final int wifiConnSupp=0x7f050004;
        public static final int wifiConnTime=0x7f050010;
        public static final int wifiMatchCode=0x7f050006;
        public static final int wifiMatchCodeInfo=0x7f050007;
        public static final int wifiMatchCodeNoInfo=0x7f050008;
        public static final int wifiMenuCancel=0x7f050021;
        public static final int wifiMenuDelete=0x7f050023;
        public static final int wifiMenuDisc=0x7f050022;
        public static final int wifiMenuOk=0x7f050020;
        public static final int wifiPcName=0x7f05000e;
        public static final int wifiPcPoints=0x7f05000a;
        public static final int wifiPcStatus=0x7f05000f;
        public static final int wifiPcStatusConn=0x7f05000b;
        public static final int wifiPcStatusDisc=0x7f05000c;
        public static final int wifiReqConnAgree=0x7f050014;
        public static final int wifiReqConnAgreeDesc=0x7f050018;
        public static final int wifiReqConnBlocked=0x7f050013;
        public static final int wifiReqConnBlockedDesc=0x7f050017;
        public static final int wifiReqConnCredir=0x7f050015;
        public static final int wifiReqConnCredirDesc=0x7f050019;
        public static final int wifiReqConnDesc=0x7f05000d;
        public static final int wifiReqConnReject=0x7f050012;
        public static final int wifiReqConnRejectDesc=0x7f050016;
        public static final int wifiServiceStartNotification=0x7f050026;
        public static final int wifiSetting=0x7f050002;
        public static final int wifiSystemSetting=0x7f050009;
        public static final int wifiUserBlocked=0x7f05001c;
        public static final int wifiUserBlockedDesc=0x7f05001f;
        public static final int wifiUserCommon=0x7f05001a;
        public static final int wifiUserCommonDesc=0x7f05001d;
        public static final int wifiUserCredir=0x7f05001b;
        public static final int wifiUserCredirDesc=0x7f05001e;
        public static final int wifiUserType=0x7f050011;
    }
    public static final class xml {
        public static final int wifi_settings=0x7f040000;
    }
}
