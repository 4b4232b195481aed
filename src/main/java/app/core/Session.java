package app.core;

import app.animation.AuthState;
import core.ServiceManager;

/**
 * The running connection's view of the account.
 */
public class Session {

    public static int getMyUserId() {
        return AuthState.getUserId();
    }

    /**
     * True once signed in on the running connection, so changes can be sent.
     */
    public static boolean isReady() {
        return ServiceManager.isActive();
    }
}
