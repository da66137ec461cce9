/*
 * Checks that Utility turns the provider's type, read, seen and status codes into words, and gives
 * "" for any code it does not know, null included.
 */
package com.obbenex.smspro;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The provider's codes in words, as the info dialog shows them; "" leaves the line out. */
public class UtilityTest {

    private final Utility utility = new Utility();

    @Test
    public void codesBecomeWords() {
        String[] types = { "Inbox", "Sent", "Draft", "Outbox", "Failed", "Queued" };
        // Index i holds the word for code i + 1, so "1" is Inbox and "6" is Queued.
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], utility.getMessageType(String.valueOf(i + 1)));
        }
        assertEquals("Read", utility.getMessageReadStatus("1"));
        assertEquals("Unread", utility.getMessageReadStatus("0"));
        assertEquals("Seen", utility.getMessageSeenStatus("1"));
        assertEquals("Not seen", utility.getMessageSeenStatus("0"));
        assertEquals("None", utility.getMessageStatus("-1"));
        assertEquals("Complete", utility.getMessageStatus("0"));
        assertEquals("Pending", utility.getMessageStatus("32"));
        assertEquals("Failed", utility.getMessageStatus("64"));
    }

    @Test
    public void unknownCodesGiveNothing() {
        // Code 0, like null and the other codes below, maps to no word and gives "" rather than
        // throwing.
        assertEquals("", utility.getMessageType("0"));
        assertEquals("", utility.getMessageType(null));
        assertEquals("", utility.getMessageReadStatus("2"));
        assertEquals("", utility.getMessageSeenStatus(null));
        assertEquals("", utility.getMessageStatus("1"));
    }
}
