package app.device;

import java.io.Serializable;

import app.apps.ChildRules;
import app.text.DateTimeUtils;

/**
 * Serializable, so the account and session it holds are written with it.
 */
public class Device implements Serializable {
    private String name;
    private String type;
    private String vendor;
    private String version;

    private String note = "";
    /**
     * -1 until an order is assigned.
     */
    private int order = -1;

    private ChildRules account;

    private Session session;

    public ChildRules getAccount() {
        return this.account;
    }

    public void setAccount(ChildRules value) {
        this.account = value;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public Session getSession() {
        return this.session;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getVersion() {
        return this.version;
    }

    public boolean isComputer() {
        // type must be non-null.
        return this.type.contentEquals("computer");
    }

    public void setName(String value) {
        name = value;
    }

    public void setType(String value) {
        type = value;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setVendor(String value) {
        this.vendor = value;
    }

    public Device setVersion(String value) {
        this.version = value;
        return this;
    }

    public void setNote(String value) {
        note = value;
    }

    public boolean isSessionActive() {
        // Active only when the session has an end time within the last 60 hours. session must be
        // non-null, and a null end counts as inactive.
        return this.session.getEnd() != null && DateTimeUtils.hoursAgoDate(60).before(this.session.getEnd());
    }
}
