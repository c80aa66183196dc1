/*
 * Describes a registered device with its type, label, OS, note and order, plus the child rules it
 * is tied to and its current session.
 */
package app.device;

import java.io.Serializable;

import app.apps.ChildRules;
import app.text.DateTimeUtils;

/**
 * Serializable, so the profile and session it holds are written with it.
 */
public class Device implements Serializable {
    private String id;
    private String type;
    private String label;
    private String os;

    private String note = "";
    private int order = -1;

    private ChildRules profile;

    private Session session;

    public ChildRules getProfile() {
        return this.profile;
    }

    public void setProfile(ChildRules value) {
        this.profile = value;
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public Session getSession() {
        return this.session;
    }

    public String getLabel() {
        return this.label;
    }

    public String getOs() {
        return this.os;
    }

    /**
     * type must be set, since contentEquals is called on it.
     */
    public boolean isComputer() {
        return this.type.contentEquals("computer");
    }

    public void setId(String value) {
        id = value;
    }

    public void setType(String value) {
        type = value;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public Device setOs(String value) {
        this.os = value;
        return this;
    }

    public void setNote(String value) {
        note = value;
    }

    /**
     * session must be set. True when the session end lies after the moment 60 hours ago, which
     * includes an end in the future; a null end gives false.
     */
    public boolean isSessionActive() {
        return this.session.getEnd() != null && DateTimeUtils.hoursAgoDate(60).before(this.session.getEnd());
    }
}
