package oracle.jbo.domain;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A large-object value that is read and written through streams, a piece at a time. Each stream is
 * opened on first use and kept until it is closed.
 */
public interface LobStreamInterface extends LobInterface {
    InputStream getInputStream();

    Reader getCharacterStream();

    OutputStream getOutputStream();

    Writer getCharacterOutputStream();

    /**
     * Each close ends only its own stream. The next get of that kind opens a new one.
     */
    void closeInputStream();

    void closeCharacterStream();

    void closeOutputStream();

    void closeCharacterOutputStream();
}
