/*
 * Checks the protobuf wire form of Envelope. Its data field is field number 1 and holds a
 * MessagingClientEvent as a length-delimited message. An envelope with no data serializes to zero
 * bytes.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.reporting.MessagingClientEvent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EnvelopeTest {

    @Test
    public void dataIsEncodedAsFieldOne() {
        MessagingClientEvent event = MessagingClientEvent.newBuilder().setMessageId("msg-42").build();

        byte[] bytes = Envelope.newBuilder().setData(event).build().toByteArray();

        // Field 1, length-delimited: tag byte 0x0A, then the length of the event's bytes.
        assertEquals(0x0A, bytes[0]);
        // One length byte is enough only while the event's bytes stay under 128; a longer varint
        // would shift this check.
        assertEquals(bytes.length - 2, bytes[1]);
        // ISO-8859-1 maps each byte to one character, so the id's ASCII bytes show up as plain
        // text.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("msg-42"));
    }

    @Test
    public void noDataGivesNoBytes() {
        assertEquals(0, Envelope.newBuilder().build().toByteArray().length);
    }
}
