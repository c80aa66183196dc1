/*
 * Holds one request for extra app time with its message thread, which each EventMessage fills in
 * as it is constructed. getChildRequest and getResponse pick messages from that thread, toJson
 * turns the state, the minutes and the parent's latest reply into the answer payload, and
 * compareTo sorts requests newest first.
 */
package app.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.apps.ChildRules;
import app.device.App;
import app.text.DateTimeUtils;

/**
 * A child's request for more time on an app. State 0 is pending, 1 accepted, -1 denied; 2 and -2
 * mark an accept or deny being sent.
 */
public class AppEvent implements Comparable<AppEvent>, Serializable {
    private final String requestId;
    private final App app;
    private final Date date;
    private final ChildRules profile;
    private int state;
    private int requestedMinutes;
    /**
     * Filled by the EventMessage constructor in construction order; the first and last lookups
     * below depend on that order.
     */
    private final List<EventMessage> messages = new ArrayList<>();

    public AppEvent(String requestId, App app, Date date, int state, int requestedMinutes, ChildRules profile) {
        this.requestId = requestId;
        this.app = app;
        this.date = date;
        this.state = state;
        this.requestedMinutes = requestedMinutes;
        this.profile = profile;
    }

    public String getRequestId() {
        return requestId;
    }

    public App getApp() {
        return app;
    }

    public Date getDate() {
        return date;
    }

    public ChildRules getProfile() {
        return profile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRequestedMinutes() {
        return requestedMinutes;
    }

    public void setRequestedMinutes(int minutes) {
        requestedMinutes = minutes;
    }

    public String getRequestedTimeText() {
        return DateTimeUtils.formatDurationShort(requestedMinutes);
    }

    public List<EventMessage> getMessages() {
        return messages;
    }

    /**
     * The child's first message, or null.
     */
    public EventMessage getChildRequest() {
        for (EventMessage message : messages) {
            if (message.isFromChild()) {
                return message;
            }
        }
        return null;
    }

    /**
     * The parent's last message, or null.
     */
    public EventMessage getResponse() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!messages.get(i).isFromChild()) {
                return messages.get(i);
            }
        }
        return null;
    }

    /**
     * The answer sent to the server: status, granted minutes and the parent's reply if any.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The in-flight states count as the outcome they send: 2 gives "accepted" and -2 gives
            // "denied".
            json.put("status", state > 0 ? "accepted" : state < 0 ? "denied" : "pending");
            json.put("duration", requestedMinutes);
            EventMessage response = getResponse();
            // An empty reply leaves out the "message" key; getText must not be null.
            if (response != null && !response.getText().isEmpty()) {
                json.put("message", response.getText());
            }
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Newest first, then by request id.
     */
    @Override
    public int compareTo(AppEvent other) {
        // The arguments are swapped for descending dates; equal dates fall back to ascending
        // request id, and a null date or id throws.
        int order = other.date.compareTo(date);
        return order != 0 ? order : requestId.compareTo(other.requestId);
    }
}
