/*
 * Pins down StringUtils' hex conversion, HTML escaping and byte-order-mark handling with small
 * exact inputs.
 */
package dvns.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StringUtilsTest
{
    @Test
    public void hexRoundTripsEveryByteInTwoLowercaseDigits()
    {
        byte[] bytes = {0x0A, (byte)0xFF, 0, 0x7F, (byte)0x80};
        assertEquals("0aff007f80", StringUtils.hexStringFromBytes(bytes));
        // Parsing accepts either case; the empty string gives an empty array.
        assertArrayEquals(bytes, StringUtils.bytesFromHexString("0AfF007f80"));
        assertArrayEquals(new byte[0], StringUtils.bytesFromHexString(""));
    }

    @Test
    public void hexRejectsOddLengthBeforeBadCharacters()
    {
        assertRejected("abc", "not even");
        assertRejected("a0zz", "invalid character 'z' at pos 2");
        // "zzz" is both odd and bad yet reports odd length, so length is checked first; positions
        // count from 0, so the first 'z' of "a0zz" is at 2.
        assertRejected("zzz", "not even");
    }

    private static void assertRejected(String hex, String reason)
    {
        try
        {
            StringUtils.bytesFromHexString(hex);
            fail(hex);
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void escapeHTMLEscapesMarkupSpacesAndHighCharacters()
    {
        // In a run of spaces every second one becomes &nbsp;, starting with a plain space, so the
        // run stays visible in HTML.
        assertEquals("a &nbsp;b &nbsp; c", StringUtils.escapeHTML("a  b   c"));
        assertEquals("&lt;&quot;x&quot; &amp; y&gt;<br/>", StringUtils.escapeHTML("<\"x\" & y>\n"));
        // U+009F passes through, U+00A0 and above become decimal references, and a surrogate pair
        // becomes one reference for its code point, 128512.
        assertEquals("\u009f&#160;&#233;&#8364;&#128512;", StringUtils.escapeHTML("\u009f\u00a0\u00e9\u20ac\ud83d\ude00"));
    }

    @Test
    public void encodeWritesUtf8WithItsMarkAndDecodeTakesItOff() throws Exception
    {
        byte[] encoded = StringUtils.encodeString("h\u00e9llo");
        byte[] utf8 = "h\u00e9llo".getBytes(StandardCharsets.UTF_8);
        // Three bytes longer than plain UTF-8: EF BB BF, the UTF-8 byte order mark, comes first.
        assertEquals(3 + utf8.length, encoded.length);
        assertArrayEquals(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF}, java.util.Arrays.copyOf(encoded, 3));
        assertEquals("h\u00e9llo", StringUtils.decodeString(encoded));
    }

    @Test
    public void decodeFollowsTheMarkAndFallsBackToWindows1252()
    {
        // UTF-32LE's mark begins with UTF-16LE's; the longer one wins.
        byte[] utf32le = {(byte)0xFF, (byte)0xFE, 0, 0, 'A', 0, 0, 0};
        assertEquals("A", StringUtils.decodeString(utf32le));
        assertEquals("A", StringUtils.decodeString(new byte[] {(byte)0xFF, (byte)0xFE, 'A', 0}));
        assertEquals("A", StringUtils.decodeString(new byte[] {(byte)0xFE, (byte)0xFF, 0, 'A'}));
        // FE FF picks UTF-16BE; with no mark the bytes are read as Windows-1252, where 0x80 is the
        // euro sign.
        assertEquals("\u20ac1", StringUtils.decodeString(new byte[] {(byte)0x80, '1'}));
    }
}
