// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

/** A response read completely into memory. */
public interface HTTPResponse {
    byte[] getContent();

    StringBox getContentString();

    StringBox getHeader(String name);

    void writeTo(String path) throws Exception;
}
