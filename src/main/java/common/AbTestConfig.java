/*
 * Shared A/B test id and groups; both stay null until set and are added to each analytics event
 * when they are non-empty.
 */
package common;

/**
 * A/B test values of the current config; FloatViewManager sets them, analytics adds them.
 */
public final class AbTestConfig {
    public String testId;
    public String testGroups;

    public static final class Holder {
        public static final AbTestConfig INSTANCE = new AbTestConfig();
    }
}
