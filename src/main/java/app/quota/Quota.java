package app.quota;

import java.io.Serializable;

/**
 * One day's time limit, in minutes.
 */
public class Quota implements Serializable {
    private int minutes;

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
