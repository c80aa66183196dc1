/*
 * Holds an app's name and its hidden, locked and enabled flags; only hidden has a setter, which
 * returns this for chaining.
 */
package app.device;

public class AppSettings {
    private String name;
    private boolean hidden;
    private boolean locked;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public AppSettings setHidden(boolean value) {
        this.hidden = value;
        return this;
    }
}
