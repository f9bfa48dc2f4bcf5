/*
 * Holds the app's shared constants in one place: preference file names and keys, external
 * dictionary package names and content-provider authorities, intent extra keys, web view asset
 * paths, MIME types and on-device data paths. All fields are static finals set when the class
 * loads. ACCESSIBILITY_COPY and the two data paths are built from PKG, so renaming PKG changes
 * them as well.
 */
package com.belledor.textxposed;

import java.io.File;

/**
 * Other classes read these fields directly, for example Common.PREF in ReceiverClipBoot and the
 * colour keys in PopupClip.
 */
public class Common {


    public static final float VERSION = 9.002f;
    public static final float VERSION_UPDATE = 9.003f;

    //External Dictionary Apps
    public static final String DICT_AIDE = "com.belledor.dictaide";
    /**
     * PROVIDER_AUTH_DICT_AIDE below names a provider under the DICT_AIDE package name rather than
     * DICT_AIDE_PRO.
     */
    public static final String DICT_AIDE_PRO = "com.belledor.dictaide.pro";

    //Preference Files
    public static final String PREF = "my_prefs";
    /**
     * Despite the heading, PREF_COPY_AIDE and PREF_FLOAT_AIDE are boolean keys inside the PREF
     * file. ReceiverClipBoot starts ServiceClip or ServiceFloat when the matching key is true, and
     * treats a missing key as false.
     */
    public static final String PREF_COPY_AIDE = "copyaide";
    public static final String PREF_FLOAT_AIDE = "floataide";
    public static final String PREF_FLOAT = "my_prefs_float";
    public static final String PREF_SEARCH = "my_prefs_search";
    public static final String PREF_MACRO = "my_prefs_macro";
    public static final String PREF_POPUP_NIGHT = "popup_define_night_mode";
    public static final String PREF_WIKI_LANGUAGE = "wikiLanguage"; //Wikipedia Language Code
    public static final String PREF_WIKT_LANGUAGE = "wikiDLanguage"; //Wiktionary Language Code
    public static final String PREF_VIEW_DEFAULT = "view_default";
    public static final String PREF_VIEW_CHOICE = "view_choice";
    public static final String PREF_THESAURUS_LIMIT_DATE = "thes_limit";
    public static final String PREF_SPEAK_STOP = "speak_stop";
    public static final String PREF_SPEAK_ALIVE = "speak_alive";
    public static final String PREF_SPEAK_TOAST = "speak_toast";
    public static final String PREF_THESAURUS_KEY = "keyThesaurus";
    public static final String PREF_DICT_AIDE = "pref_dict_aide";
    public static final String PREF_DEFINE_CLEAR_CACHE = "prefCacheClearExit";
    public static final String PREF_DEFINE_CLEAR_COOKIE = "prefCookieClearExit";
    public static final String PREF_DEFINE_WIDTH_PORT = "define_width_port";
    public static final String PREF_DEFINE_WIDTH_LAND = "define_width_land";
    public static final String PREF_DEFINE_HEIGHT_PORT = "define_height_port";
    public static final String PREF_DEFINE_HEIGHT_LAND = "define_height_land";
    public static final String PREF_BLACKLIST = "my_prefs_blacklisted";
    public static final String PREF_PERM_CHECK = "perm_check_storage";
    public static final String PREF_STARTUP_XPOSED = "startup_xposed";
    /**
     * PopupClip reads both keys as int colours. When a key is unset it falls back to 0xFFF9F9F9
     * for the button strip and 0xFF6A6A6A for the icon tint.
     */
    public static final String PREF_COPY_NOTI_COLOR_BACK = "pref_copy_noti_color_back";
    public static final String PREF_COPY_NOTI_BUBBLE_COLOR = "pref_copy_noti_color_bubble";
    public static final String PREF_UNI_STATE = "uni_state";
    public static final String PREF_CLIP_STATE = "clip_state";
    public static final String PREF_FONT_SIZE = "define_font_size";
    public static final String PREF_CLOSE_NOT_FOUND = "closeNotFound";

    public static final String HASH =
            "2F:C4:07:A5:E6:EE:3E:DF:A6:C7:DE:A7:A2:6B:DC:B2:22:C3:1B:19:DC:78:A4:FE:D6:EC:F1:87:15:4E:B4:D2";

    //Package Name
    public static final String PKG = "com.belledor.textxposed";
    /**
     * Each authority is the matching LIVIO_ package name below with .DictionaryProvider appended:
     * livio.pack.lang.en_US gives AUTH_LIVIO_EN. Keep each pair in step when editing.
     */
    public static final String AUTH_LIVIO_EN = "livio.pack.lang.en_US.DictionaryProvider";
    public static final String AUTH_LIVIO_PT = "livio.pack.lang.pt_BR.DictionaryProvider";
    public static final String AUTH_LIVIO_ES = "livio.pack.lang.es_ES.DictionaryProvider";
    public static final String AUTH_LIVIO_FR = "livio.pack.lang.fr_FR.DictionaryProvider";
    public static final String AUTH_LIVIO_IT = "livio.pack.lang.it_IT.DictionaryProvider";
    public static final String AUTH_LIVIO_DE = "livio.pack.lang.de_DE.DictionaryProvider";
    public static final String LIVIO_EN = "livio.pack.lang.en_US";
    public static final String LIVIO_PTBR = "livio.pack.lang.pt_BR";
    public static final String LIVIO_ES = "livio.pack.lang.es_ES";
    public static final String LIVIO_FR = "livio.pack.lang.fr_FR";
    public static final String LIVIO_IT = "livio.pack.lang.it_IT";
    public static final String LIVIO_DE = "livio.pack.lang.de_DE";

    //Accessibility service
    public static final String ACCESSIBILITY_COPY =
            PKG + "/" + ServiceCopy.class.getCanonicalName();

    /**
     * A content provider is reached only through the exact authority it is registered under, so
     * these strings must match those registrations character for character.
     */
    public static final String PROVIDER_AUTH_MACRO = "com.belledor.textxposed.MacroPrefProvider";
    public static final String PROVIDER_AUTH_DICT_AIDE =
            "com.belledor.dictaide.PreferenceProvider";

    //TimeZone
    public static final String TIMEZONE_LOS_ANGELES = "America/Los_Angeles";

    //Volley Request
    public static final String VOLLEY_REQUEST_YANDEX = "volley_yandex";
    public static final String VOLLEY_REQUEST_THESAURUS = "volley_thes";

    //Intents
    public static final String INTENT_COLORDICT = "colordict.intent.action.SEARCH"; //ColorDict
    public static final String INTENT_ACTION = "action";
    /**
     * PopupClip passes the word under INTENT_DATA_TEXT to EnhancedSelection, but under
     * INTENT_DATA_WORD to Browser, SpeakerService and DispPopup. Each receiver has to read the key
     * it is sent.
     */
    public static final String INTENT_DATA_TEXT = "text";
    public static final String INTENT_DATA_CLIP = "clip";
    public static final String INTENT_DATA_COLORDICT = "EXTRA_QUERY"; //ColorDict
    public static final String INTENT_DATA_WORD = "word";

    //Webview
    public static final String BASE_URL = "file:///android_asset/font/";
    public static final String ABOUT_BLANK = "about:blank";
    public static final String TYPEFACE_REGULAR = "font/regular.ttf";
    public static final String TYPEFACE_BOLD = "font/bold.otf";

    //Mime Text
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_TEXT_HTML = "text/html";

    //Path
    public static final String PATH_FILES = File.separator + "data" +
            File.separator + "data" +
            File.separator + PKG + File.separator + "files";

    /**
     * Gives "/data/data/com.belledor.textxposed/shared_prefs", the directory holding this app's
     * preference XML files.
     */
    public static final String PATH_PREF = File.separator + "data" +
            File.separator + "data" +
            File.separator + PKG + File.separator + "shared_prefs";

    public static final String READ = "read";

}
