/*
 * Checks MessageFormat.parseMessageFormat, where a format letter is followed by a digit count of
 * header bytes and surrounding spaces are trimmed. Each kind of bad input raises its own exception
 * subclass.
 */
package com.evranix.core.socket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evranix.core.socket.util.exception.InvalidMessageFormat;
import com.evranix.core.socket.util.exception.InvalidMessageFormatArgument;
import com.evranix.core.socket.util.exception.InvalidMessageFormatFormat;
import com.evranix.core.socket.util.exception.InvalidMessageFormatSize;

import org.junit.Test;

public class MessageFormatTest {

    @Test
    public void parseMessageFormat() throws Exception {
        MessageFormat mf = MessageFormat.parseMessageFormat(" A4 ");
        assertEquals(MessageFormat.Format.ASCII, mf.getFormat());
        assertEquals(4, mf.getSize());
        mf = MessageFormat.parseMessageFormat("N2");
        assertEquals(MessageFormat.Format.NAVIS, mf.getFormat());
        assertEquals(2, mf.getSize());

        // Blank text is an argument error, a letter with no size is a whole-format error,
        // lower-case "e" is a format-letter error, and a non-digit size is a size error.
        Object[][] bad = {{" ", InvalidMessageFormatArgument.class}, {"E", InvalidMessageFormat.class},
            {"e2", InvalidMessageFormatFormat.class}, {"Ex", InvalidMessageFormatSize.class}};
        for (Object[] b : bad) {
            try {
                MessageFormat.parseMessageFormat((String) b[0]);
                fail((String) b[0]);
            } catch (Exception e) {
                assertTrue((String) b[0], ((Class<?>) b[1]).isInstance(e));
            }
        }
    }
}
