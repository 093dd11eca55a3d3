// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

/** The outcome of a STUN test: whether it succeeded and a readable report. */
public final class StunResult {
    private final boolean success;
    private final String text;

    StunResult(boolean success, String text) {
        this.success = success;
        this.text = text;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getText() {
        return text;
    }
}
