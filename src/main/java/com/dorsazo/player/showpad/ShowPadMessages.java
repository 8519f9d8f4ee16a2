/*
 * Constants for the Messenger protocol between ShowPadClient and its query service: request codes
 * 1 to 6 sent to the server, reply codes 20 and 21 sent to the client, open-flag values, Bundle
 * keys and the log tag. getShowPadMessageName maps a code to a readable label for logs.
 */
package com.dorsazo.player.showpad;

public class ShowPadMessages {

    public static final int MSG_TO_SERVER_REGIST = 1;
    public static final int MSG_TO_SERVER_UNREGIST = 2;
    public static final int MSG_TO_SERVER_START_PLAY = 3;
    public static final int MSG_TO_SERVER_QUERY_TASKS = 4;
    public static final int MSG_TO_SERVER_SET_SECTIONS = 5;
    public static final int MSG_TO_SERVER_START_PLAY_BY_LAUNCHER = 6;

    public static final int MSG_TO_CLIENT_QUERY_TASKS_RST = 20;
    public static final int MSG_TO_CLIENT_TASK_CHANGED = 21;

    /**
     * Values that can be stored under KEY_OPEN_FLAG.
     */
    public static final int OPEN_BY_MENU = 1;
    public static final int OPEN_BY_BACK = 2;
    public static final int OPEN_BY_PLAY_FINISH = 3;

    public static final String KEY_OPEN_FLAG = "openFlag";
    /**
     * ShowPadClient uses EXTRA_TASKS both for the task lists in replies and for the section list
     * in startPlay.
     */
    public static final String EXTRA_TASKS = "tasks";
    public static final String EXTRA_EXTRA_INFO = "extraInfo";
    public static final String EXTRA_SHOP_LOGO = "shopLogo";
    public static final String EXTRA_SHOP_NAME = "shopName";
    public static final String EXTRA_SECTIONS = "sections";

    public static final String TAG = "ShowPad";

    /**
     * Only codes 1 to 4, 20 and 21 have labels. Every other code falls through to the default; for
     * example, 5 yields "unknow-5".
     */
    public static String getShowPadMessageName(int code) {

        switch (code) {
            case MSG_TO_CLIENT_QUERY_TASKS_RST: return "to_client_query_task_result";
            case MSG_TO_CLIENT_TASK_CHANGED: return "to_client_task_changed";
            case MSG_TO_SERVER_REGIST: return "to_server_regist";
            case MSG_TO_SERVER_UNREGIST: return "to_server_unregist";
            case MSG_TO_SERVER_START_PLAY: return "to_server_start_play";
            case MSG_TO_SERVER_QUERY_TASKS: return "to_server_query_tasks";
            default: break;
        }
        return "unknow-" + code;
    }


}
