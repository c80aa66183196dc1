package reports;

import java.util.Date;

import app.device.Named;

/**
 * One phone call with a contact, its duration in seconds.
 */
public class CallLogEntry extends ReportItem {
    private final boolean incoming;

    public CallLogEntry(Named contact, Date date, int seconds, boolean incoming) {
        super(date, contact, seconds);
        this.incoming = incoming;
    }

    public boolean isIncoming() {
        return incoming;
    }
}
