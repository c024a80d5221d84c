/*
 * IOException subtype for parse failures, carrying an optional message; callers can catch it as
 * IOException.
 */
package uz.yt.pkix.sun.security.pkcs;

import java.io.IOException;

public class ParsingException
        extends IOException
{
    public ParsingException() {}

    public ParsingException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = -6316569918966181883L;
}
