/*
 * Checked IOException that carries an integer type code saying why a module could not be reached.
 * describeType gives each code a short label for toString, and unknown codes are shown by number.
 */
package app.dorsazo.client;

import java.io.IOException;

public class ModuleException extends IOException {
    public static final int TYPE_SERVER_CANT_BIND = 0x00000001;
    public static final int TYPE_SERVER_DISABLE = 0x00000002;
    public static final int TYPE_SERVER_NOT_INSTALL = 0x00000003;
    public static final int TYPE_TIMEOUT = 0x00000004;

    public final int type;
    public ModuleException(int type) {
        this.type = type;
    }

    public static String describeType(int type) {
        switch (type) {
            case TYPE_SERVER_CANT_BIND:
                return ("server-can\'t-bind");
            case TYPE_SERVER_DISABLE:
                return ("server-disable");
            case TYPE_SERVER_NOT_INSTALL:
                return ("server-not-install");
            case TYPE_TIMEOUT:
                return ("timeout");
            default:
                // For example, type 7 is labelled unknow-7.
                return ("unknow-" + type);
        }
    }

    @Override 
    public String toString() {
        return ("ModuleException{type=" + describeType(type) + "}");
    }
}
