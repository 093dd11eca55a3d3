package app.download;

/**
 * The update texts (URLs, header and key names, dialog text) are not in this source: every call
 * site passes "", and decode gives its argument back unchanged, so nothing is decoded.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String value) {
        return value;
    }
}
