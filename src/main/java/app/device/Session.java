/*
 * A session held by a device, with start and end times, role, key and a link back to its device.
 * Sessions order by key and isKids tests the role, so key and role must be set before comparing or
 * calling isKids.
 */
package app.device;

import java.io.Serializable;
import java.util.Date;

public class Session implements Serializable, Comparable<Session> {
    private Date start;
    private Date end;
    private String role;
    private String key;
    private Device device;

    public Date getStart() {
        return start;
    }

    public Device getDevice() {
        return device;
    }

    public Date getEnd() {
        return end;
    }

    public String getRole() {
        return role;
    }

    public boolean isKids() {
        return role.contentEquals("kids");
    }

    public void setStart(Date value) {
        start = value;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setEnd(Date value) {
        end = value;
    }

    public void setRole(String value) {
        role = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        key = value;
    }

    @Override
    public int compareTo(Session other) {
        // By licence id, the key DeviceMapParser files the licences under.
        return key.compareTo(other.key);
    }
}
