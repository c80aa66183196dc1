package app.event;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a request's thread, from the child or from the parent. It adds itself to the
 * request's messages.
 */
public class EventMessage implements Serializable {
    private final String text;
    private final boolean fromChild;
    private final Date date;

    public EventMessage(String text, boolean fromChild, Date date, AppEvent event) {
        this.text = text;
        this.fromChild = fromChild;
        this.date = date;
        event.getMessages().add(this);
    }

    public String getText() {
        return text;
    }

    public boolean isFromChild() {
        return fromChild;
    }

    public Date getDate() {
        return date;
    }
}
