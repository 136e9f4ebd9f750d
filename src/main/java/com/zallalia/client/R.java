package com.zallalia.client;

public final class R {
    public static final class array {
        public static final int menu_captions=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background_blue=0x7f020000;
        public static final int background_blue_action_button=0x7f020001;
        public static final int background_blue_button=0x7f020002;
        public static final int background_element=0x7f020003;
        public static final int background_element_normal=0x7f020004;
        public static final int background_element_pressed=0x7f020005;
        public static final int background_element_selected=0x7f020006;
        public static final int background_friend_highlight=0x7f020007;
        public static final int background_photo=0x7f020008;
        public static final int background_yellow=0x7f020009;
        public static final int black=0x7f02002a;
        public static final int facebook_icon=0x7f02000a;
        public static final int ic_menu_bug=0x7f02000b;
        public static final int ic_menu_home=0x7f02000c;
        public static final int ic_menu_invite=0x7f02000d;
        public static final int ic_menu_refresh=0x7f02000e;
        public static final int ic_settings_about=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int icon_add_off=0x7f020011;
        public static final int icon_add_on=0x7f020012;
        public static final int icon_facebook_off=0x7f020013;
        public static final int icon_facebook_on=0x7f020014;
        public static final int icon_friendsnetworks=0x7f020015;
        public static final int icon_info=0x7f020016;
        public static final int icon_launcher=0x7f020017;
        public static final int icon_mynetworks=0x7f020018;
        public static final int icon_profile=0x7f020019;
        public static final int icon_share_off=0x7f02001a;
        public static final int icon_share_on=0x7f02001b;
        public static final int icon_twitter_off=0x7f02001c;
        public static final int icon_twitter_on=0x7f02001d;
        public static final int icon_wifi_off=0x7f02001e;
        public static final int icon_wifi_on=0x7f02001f;
        public static final int list_bottom=0x7f020020;
        public static final int list_top=0x7f020021;
        public static final int login=0x7f020022;
        public static final int login_button=0x7f020023;
        public static final int login_down=0x7f020024;
        public static final int logout=0x7f020025;
        public static final int logout_button=0x7f020026;
        public static final int logout_down=0x7f020027;
        public static final int user=0x7f020028;
        public static final int white=0x7f020029;
        public static final int yellow=0x7f02002b;
    }
    public static final class id {
        public static final int RelativeLayout02=0x7f070011;
        public static final int ScrollView01=0x7f070017;
        public static final int btnFeedback=0x7f070003;
        public static final int btnHeaderInfo=0x7f07000a;
        public static final int btnInvite=0x7f070002;
        public static final int connected=0x7f07000f;
        public static final int dlgMyNetworkInfo=0x7f07000d;
        public static final int dlgWepKeyInput=0x7f070018;
        public static final int facebook=0x7f070001;
        public static final int friend_pic=0x7f070004;
        public static final int grpWepTypeSelection=0x7f070019;
        public static final int header=0x7f070008;
        public static final int imgMainIcon=0x7f070012;
        public static final int imgSubIcon=0x7f070014;
        public static final int linearElements=0x7f070000;
        public static final int listview_friends=0x7f070007;
        public static final int listview_main=0x7f07000c;
        public static final int listview_mynetworks=0x7f070006;
        public static final int prgHeader=0x01010000;
        public static final int security=0x7f070010;
        public static final int selPassphrase=0x7f07001a;
        public static final int selWepKey=0x7f07001b;
        public static final int shared=0x7f07000e;
        public static final int txtBottomline=0x7f070016;
        public static final int txtInstructions=0x7f07000b;
        public static final int txtNetworkStatus=0x7f070005;
        public static final int txtNumber=0x7f070015;
        public static final int txtTitle=0x7f070009;
        public static final int txtTopline=0x7f070013;
        public static final int txtWepKey=0x7f07001c;
    }
    public static final class integer {
        public static final int authentication_menu_pos=0x7f04000a;
        public static final int friends_menu_pos=0x7f040008;
        public static final int menuid_about=0x7f040002;
        public static final int menuid_bug=0x7f040005;
        public static final int menuid_forceclose=0x7f040006;
        public static final int menuid_home=0x7f040000;
        public static final int menuid_intromessage=0x7f040007;
        public static final int menuid_invite=0x7f040004;
        public static final int menuid_refresh=0x7f040001;
        public static final int menuid_settings=0x7f040003;
        public static final int my_menu_pos=0x7f040009;
    }
    public static final class layout {
        public static final int authentication=0x7f030000;
        public static final int footer=0x7f030001;
        public static final int friend=0x7f030002;
        public static final int friendsnetworks=0x7f030003;
        public static final int header=0x7f030004;
        public static final int instructions=0x7f030005;
        public static final int main=0x7f030006;
        public static final int mynetworkinfo=0x7f030007;
        public static final int mynetworks=0x7f030008;
        public static final int preferences=0x7f030009;
        public static final int row_text=0x7f03000a;
        public static final int row_text_subtext=0x7f03000b;
        public static final int wepkeyinput=0x7f03000c;
    }
    public static final class string {
        public static final int app_name=0x7f050002;
        public static final int friendsstatus=0x7f050001;
        public static final int revision=0x7f050033;
        public static final int set_preferences=0x7f050003;
        public static final int status=0x7f050000;
        public static final int txtAuthenticationLogin=0x7f05001f;
        public static final int txtAuthenticationLogout=0x7f050020;
        public static final int txtCancel=0x7f05001e;
        public static final int txtEnterWepHex=0x7f050011;
        public static final int txtEnterWepPassphrase=0x7f050012;
        public static final int txtEnterWpa=0x7f050010;
        public static final int txtFacebook=0x7f050006;
        public static final int txtFriendsNetworks=0x7f050008;
        public static final int txtMyNetworks=0x7f050009;
        public static final int txtNoThanks=0x7f050005;
        public static final int txtOkay=0x7f050004;
        public static final int txtPasskeyEntryMessage=0x7f05000f;
        public static final int txtProfile=0x7f05000a;
        public static final int txtReceiverLabel=0x7f05000c;
        public static final int txtRemoveNetwork=0x7f05001d;
        public static final int txtShareNetwork=0x7f05001b;
        public static final int txtSplashVersion=0x7f050032;
        public static final int txtTagline=0x7f05000b;
        public static final int txtTitleEnterKey=0x7f05000e;
        public static final int txtTitleEnterPassword=0x7f05000d;
        public static final int txtTitleSelectWepKey=0x7f050013;
        public static final int txtTwitter=0x7f050007;
        public static final int txtUnShareNetwork=0x7f05001c;
        public static final int txtUnshareMessage=0x7f050014;
        public static final int txtVersionMessage=0x7f050021;
        public static final int txtVersionMessagePositive=0x7f050023;
        public static final int txtVersionMessageRate=0x7f050022;
        public static final int txtWallPostAddDetails=0x7f05002b;
        public static final int txtWallPostAddMessage=0x7f05002a;
        public static final int txtWallPostAddUrl=0x7f05002c;
        public static final int txtWallPostAddUserMessage=0x7f050029;
        public static final int txtWallPostDialogTitle=0x7f050024;
        public static final int txtWallPostInviteDetails=0x7f05002f;
        public static final int txtWallPostInviteMessage=0x7f05002e;
        public static final int txtWallPostInviteUrl=0x7f050030;
        public static final int txtWallPostInviteUserMessage=0x7f05002d;
        public static final int txtWallPostShareDetails=0x7f050027;
        public static final int txtWallPostShareMessage=0x7f050026;
        public static final int txtWallPostShareUrl=0x7f050028;
        public static final int txtWallPostShareUserMessage=0x7f050025;
        public static final int uriHelpFriendNetwork=0x7f050018;
        public static final int uriHelpFriendsNetworks=0x7f050017;
        public static final int uriHelpMain=0x7f050015;
        public static final int uriHelpMyNetworks=0x7f050016;
        public static final int uriHelpProfile=0x7f050019;
        public static final int uriInviteFriend=0x7f05001a;
        public static final int version=0x7f050031;
    }
}
