// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

/** A boxed string, as the core hands strings across. */
public final class StringBox {
    private String value = "";

    public StringBox() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
