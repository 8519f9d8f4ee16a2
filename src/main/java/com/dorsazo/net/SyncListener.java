/*
 * Receives sync notifications: onUpdate gets a bitmask of WHICH_ flags naming what changed, and
 * onPayload gets a FatalError.
 */
package com.dorsazo.net;

import com.dorsazo.data.FatalError;

public interface SyncListener {

    int WHICH_ENV = 0x00000001;
    int WHICH_LOOKUP = 0x00000002;
    int WHICH_USER_INFO = 0x00000004;
    int WHICH_TOKEN = 0x00000008;
    int WHICH_CLIENT_INFO = 0x00000010;
    int WHICH_TIME = 0x00000020;
    int WHICH_CONFIG = 0x00000040;
    /**
     * The OR of all seven flags above.
     */
    int WHICH_ALL = 0x0000007f;

    int REASON_CANT_READ_WIFI_MAC = 1;

    void onUpdate(int which);

    void onPayload(FatalError payload);

}
