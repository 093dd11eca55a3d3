// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

/** A request handle of the core's HTTP client. The app downloads subscriptions itself. */
public final class HTTPRequest {
    public HTTPRequest() {
    }
}
