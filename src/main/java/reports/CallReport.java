package reports;

import java.util.Date;

import app.device.Named;

/**
 * One SMS with a contact. It counts as 1 in the rankings, so they rank contacts by message count.
 */
public class CallReport extends ReportItem {
    private final boolean incoming;

    public CallReport(Named contact, Date date, boolean incoming) {
        super(date, contact, 0);
        this.incoming = incoming;
    }

    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public int getMinutes() {
        return 1;
    }
}
