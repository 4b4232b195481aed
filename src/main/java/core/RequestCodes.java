package core;

/**
 * Ids of the server requests whose completion is announced as message 66 (in arg1).
 */
public class RequestCodes {
    /** The list of the account's services was loaded. */
    public static final int SERVICES_LIST = 39;
}
