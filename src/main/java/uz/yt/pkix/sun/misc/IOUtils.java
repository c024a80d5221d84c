/*
 * Reads up to length bytes into an array that grows only as data arrives: 0, then 1024, 3072, 7168
 * and so on. A huge or unlimited length therefore never allocates far beyond what the stream
 * supplies.
 */
package uz.yt.pkix.sun.misc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IOUtils {
    public static byte[] readFully(InputStream is, int length, boolean readAll) throws IOException {
        byte[] buffer = new byte[0];
        // -1 means read to end of stream with no limit.
        if (length == -1) {
            length = Integer.MAX_VALUE;
        }
        int chunk;
        for(int pos = 0; pos < length; pos += chunk) {
            if (pos >= buffer.length) {
                chunk = Math.min(length - pos, buffer.length + 1024);
                if (buffer.length < pos + chunk) {
                    buffer = Arrays.copyOf(buffer, pos + chunk);
                }
            } else {
                chunk = buffer.length - pos;
            }
            int read = is.read(buffer, pos, chunk);
            // On EOF the bytes read so far are returned, trimmed. If readAll was set with a
            // definite length, EOFException is thrown instead.
            if (read < 0) {
                if (!readAll || length == Integer.MAX_VALUE) {
                    if (buffer.length != pos) {
                        buffer = Arrays.copyOf(buffer, pos);
                    }
                    break;
                }
                throw new EOFException("Detect premature EOF");
            }
            chunk = read;
        }
        return buffer;
    }
}
