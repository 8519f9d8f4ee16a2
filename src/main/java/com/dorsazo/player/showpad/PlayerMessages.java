/*
 * Shared constants for a Message-based protocol with a proxy service in another package: the
 * component to bind, the message codes for each direction, and the Bundle keys for payloads.
 * getPlayerMessageName turns any of those codes into its constant name for logging. Codes sent to
 * the player run from 0 to 8, and codes sent to the client start at 50, so the two ranges never
 * overlap and one switch can name both.
 */
package com.dorsazo.player.showpad;

public class PlayerMessages {

    /**
     * Package and fully qualified class name of the service component, in the two-string form that
     * Intent.setClassName takes.
     */
    public static final String PROXY_SERVICE_PKG = "com.dorsazo.player";
    public static final String PROXY_SERVICE_NAME = "com.dorsazo.player.server.MessageProxyerService";

    /**
     * Consecutive codes from 0 to 8 for messages travelling toward the player.
     */
    public static final int MSG_TO_PLAYER_REGIST = 0;
    public static final int MSG_TO_PLAYER_UNREGIST = 1;
    public static final int MSG_TO_PLAYER_ERROR = 2;
    public static final int MSG_TO_PLAYER_PLAY_END = 3;
    public static final int MSG_TO_PLAYER_CANCEL_PLAY_END = 4;
    public static final int MSG_TO_PLAYER_READY_PREPARE_NEXT = 5;
    public static final int MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT = 6;
    public static final int MSG_TO_PLAYER_IM_MESSAGE = 7;
    public static final int MSG_TO_PLAYER_APP_CRASH = 8;

    /**
     * Codes for messages travelling toward the client. 55 has no constant, so getPlayerMessageName
     * reports it as unknown.
     */
    public static final int MSG_TO_CLIENT_IM_STATE_CHANGE = 50;
    public static final int MSG_TO_CLIENT_START = 51;
    public static final int MSG_TO_CLIENT_STOP = 52;
    public static final int MSG_TO_CLIENT_PAUSE = 53;
    public static final int MSG_TO_CLIENT_RESUME = 54;
    public static final int MSG_TO_CLIENT_IM_MESSAGE = 56;

    /**
     * Keys under which message payload values are stored in a Bundle.
     */
    public static final String EXTRA_START_MESSAGE = "start_message";
    public static final String EXTRA_IM_MESSAGE = "im_message";
    public static final String EXTRA_IM_FROM = "im_from";
    public static final String EXTRA_IM_TO = "im_to";
    public static final String EXTRA_SCREEN_ID = "screen_id";
    public static final String EXTRA_SCREEN_KEY = "screen_key";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_EXCEPTION = "exception";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_THREAD_DUMP = "thread_dump";
    public static final String EXTRA_IM_CONNECTED = "im_connected";
    public static final String EXTRA_ROTATION = "rotate";
    public static final String EXTRA_DELAY = "delay";

    /**
     * Returns the constant's own identifier for each code defined above, and otherwise
     * "UNKNOW_MSG:" followed by the number; for example, 55 yields "UNKNOW_MSG:55".
     */
    public static String getPlayerMessageName(int code) {
        switch (code) {
            case MSG_TO_PLAYER_REGIST: return "MSG_TO_PLAYER_REGIST";
            case MSG_TO_PLAYER_UNREGIST: return "MSG_TO_PLAYER_UNREGIST";
            case MSG_TO_PLAYER_ERROR: return "MSG_TO_PLAYER_ERROR";
            case MSG_TO_PLAYER_PLAY_END: return "MSG_TO_PLAYER_PLAY_END";
            case MSG_TO_PLAYER_CANCEL_PLAY_END: return "MSG_TO_PLAYER_CANCEL_PLAY_END";
            case MSG_TO_PLAYER_READY_PREPARE_NEXT: return "MSG_TO_PLAYER_READY_PREPARE_NEXT";
            case MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT: return "MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT";
            case MSG_TO_PLAYER_IM_MESSAGE: return "MSG_TO_PLAYER_IM_MESSAGE";
            case MSG_TO_PLAYER_APP_CRASH: return "MSG_TO_PLAYER_APP_CRASH";
            case MSG_TO_CLIENT_IM_STATE_CHANGE: return "MSG_TO_CLIENT_IM_STATE_CHANGE";
            case MSG_TO_CLIENT_START: return "MSG_TO_CLIENT_START";
            case MSG_TO_CLIENT_STOP: return "MSG_TO_CLIENT_STOP";
            case MSG_TO_CLIENT_PAUSE: return "MSG_TO_CLIENT_PAUSE";
            case MSG_TO_CLIENT_RESUME: return "MSG_TO_CLIENT_RESUME";
            case MSG_TO_CLIENT_IM_MESSAGE: return "MSG_TO_CLIENT_IM_MESSAGE";
            default: break;
        }
        return "UNKNOW_MSG:" + code;
    }

}
