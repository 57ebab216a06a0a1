/*
 * Builds raw event bodies byte by byte, so the text inside data keeps the encoding the test chose,
 * and passes them to talk.event for /ui/center/text. Each case compares the logged text with a
 * decoding of the same bytes, which fixes both which charset wins and that the whole text is read
 * with one charset.
 */
package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;

import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.data.Logger2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: talk.event decodes the device's text as UTF-8 or GBK, as the bytes suggest. The decoded
 * text is read back from the message it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkEventTest {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Encoded once and reused for every pair that mixed writes.
     */
    private static final byte[] GBK_PAIR = "中".getBytes(GBK);

    @Before
    public void setUp() {
        // Each test starts with a freshly created service.
        Device.startService();
    }

    @Test
    public void utf8AndGbkTextAreBothRead() {
        assertEquals("停水通知", message("停水通知".getBytes(StandardCharsets.UTF_8)));
        assertEquals("停水通知", message("停水通知".getBytes(GBK)));
    }

    @Test
    public void oneUtf8SequenceOutweighsTenInvalidOnes() {
        // Ten pairs are 3 UTF-8 bytes plus 20 GBK bytes, 23 in all, and still decode as UTF-8;
        // eleven pairs (25 bytes) tip the choice to GBK.
        byte[] ten = mixed(10);
        // The expected value decodes every byte as UTF-8, replacement characters included, so no
        // part of the text is read as GBK.
        assertEquals(new String(ten, StandardCharsets.UTF_8), message(ten));
        byte[] eleven = mixed(11);
        assertEquals(new String(eleven, GBK), message(eleven));
    }

    /** One UTF-8 character, then GBK pairs that are no UTF-8. */
    private static byte[] mixed(int gbkPairs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes("水".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < gbkPairs; i++) bytes.writeBytes(GBK_PAIR);
        return bytes.toByteArray();
    }

    private static String message(byte[] text) {
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        // Header and footer are ASCII, so only the bytes between the data tags vary in encoding.
        event.writeBytes("<params><seq>1</seq><data>".getBytes(StandardCharsets.US_ASCII));
        event.writeBytes(text);
        event.writeBytes("</data></params>".getBytes(StandardCharsets.US_ASCII));
        talk.event("/ui/center/text", event.toByteArray());
        // Entry 0 of the Logger2 entries is taken as the message this call made.
        return Logger2.getInstance().getEntries().get(0).text;
    }
}
