package app.timing;

/**
 * Hands out timers started at the moment of the call.
 */
public class Clock {

    public Timer getTime() {
        return new Timer();
    }
}
