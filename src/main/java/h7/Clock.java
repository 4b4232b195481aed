package h7;

/**
 * The current time as the app stores it.
 */
public class Clock {

    /**
     * Unix time in seconds.
     */
    public static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
