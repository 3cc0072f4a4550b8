/*
 * Holds app-wide constants: preference keys with their typed defaults, intent action strings,
 * local-broadcast names and extras, notification channel data, request codes, and the noise-type
 * and timer-mode enums. Nothing here holds state; code elsewhere uses these values to read and
 * write the same preferences and to match intents.
 */
package com.obrinia.htsoundtherapy;

public class Constants {

    public static final String OPEN_TIMER_PREFERENCE = "open_TimerPreference";
    /**
     * Request codes such as this one and READ_EXTERNAL_STORAGE only need to differ from each other
     * so the two kinds of result can be told apart.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 10398;


    /**
     * The first three constants name generated noise colours; EXTERNAL_FILE names the case where a
     * user-chosen file is played instead.
     */
    public enum NoiseType {
        PINK,
        WHITE,
        BROWN,
        EXTERNAL_FILE
    }

    public enum TimerMode {
        UP,
        DOWN
    }

    /**
     * INTENT_FILTER is the action name for the broadcast intent. ACTION_* values go in the
     * EXTRA_ACTION extra, and EXTRA_TIME and EXTRA_STATE carry that action's data.
     */
    public interface LOCAL_BROADCAST {
        String INTENT_FILTER = "com.obrinia.htsoundtherapy.LocalBroadcastService";
        String ACTION_TIMER = "action.timer";
        String ACTION_UPDATE_CONTROLS = "action.updatecontrols";

        String EXTRA_ACTION = "action";
        String EXTRA_TIME = "time";
        String EXTRA_STATE = "state";
    }

    public interface ACTION {
        String MAIN = "com.obrinia.htsoundtherapy.action.main";
        String START_FOREGROUND = "com.obrinia.htsoundtherapy.action.startforeground";
        String STOP_FOREGROUND = "com.obrinia.htsoundtherapy.action.stopforeground";
        String PLAY = "com.obrinia.htsoundtherapy.action.play";
        String PAUSE = "com.obrinia.htsoundtherapy.action.pause";
        String STOP = "com.obrinia.htsoundtherapy.action.stop";
    }
    /**
     * The channel id and name are used when creating the notification channel; FOREGROUND_SERVICE
     * is an int notification id, not a channel.
     */
    public interface NOTIFICATION_ID {
        String FOREGROUND_SERVICE_CHANNEL_ID = "com.obrinia.htsoundtherapy.FOREGROUND_SERVICE_CHANNEL_ID_0";
        CharSequence FOREGROUND_SERVICE_CHANNEL_NAME = "com.obrinia.htsoundtherapy.FOREGROUND_SERVICE_CHANNEL";
        int FOREGROUND_SERVICE = 101;
    }
    public interface PREFERENCE_KEY {
        String COLOR_NOISE = "pref_color_of_noise";
        String COLOR_NOISE_TEXT = "pref_color_of_noise_text";
        String FADE_IN = "pref_fade_in";
        String TIMER_MODE = "pref_timer_mode_int";
        String TIMER = "pref_timer";
        String TIMER_LAST_TIME = "pref_timer_last_time";
        String TIMER_TIME = "pref_timer_time";
        String AUDIO_FOCUS = "pref_audio_focus";
        String COUNTDOWN_VIBRATE = "pref_countdown_vibrate";
        String BALANCE = "pref_balance";
        String EXTERNAL_FILE = "pref_external_file";
        String SHOW_WARNING = "pref_show_warning";
        String VOLUME = "pref_volume";
        String GAIN = "pref_gain";
        String EQUALIZER_ON = "pref_eq_on_1";
        String EQUALIZER_SETTINGS = "pref_eq_settings_1";

        /**
         * These defaults are typed to match the getBoolean, getInt or getString call that reads
         * the matching key.
         */
        boolean DEFAULT_FADE_IN = false;
        String DEFAULT_TIMER_TIME = "0:10:0"; // 0 hours, 10 min, 0 sec
        boolean DEFAULT_AUDIO_FOCUS = true;
        boolean DEFAULT_COUNTDOWN_VIBRATE = false;
        int DEFAULT_BALANCE = 50;
        int DEFAULT_VOLUME = 1;
        int DEFAULT_GAIN = 100;
        boolean DEFAULT_EQUALIZER_ON = false;
        String DEFAULT_EQUALIZER_SETTINGS = "";
    }
    public interface MY_PERMISSIONS {
        int READ_EXTERNAL_STORAGE = 32948;
    }

}
