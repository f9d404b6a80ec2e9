/*
 * A plain mutable holder of one queued share request; the fields are public and nothing checks
 * them.
 */
package app.util;

/**
 * A queued share request: whose profile (name), the nick shown with it (value) and whether the
 * share was enabled when it was queued.
 */
public class NamedFlag {
    public String name;
    public String value;
    public boolean enabled;

    public NamedFlag(String name, String value, boolean enabled) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }
}
