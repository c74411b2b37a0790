/*
 * Checks, with a TWAIN library whose sources a system property names, that bit depths follow the
 * wanted pixel type and that the source opened for a scan carries every wanted value, even after
 * the library is closed.
 */
package dvns.scan.morena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import dvns.scan.morena.twain.DoubleRangeCAP;
import dvns.scan.morena.twain.IntegerRangeCAP;

import org.junit.After;
import org.junit.Test;

public class ScannerConfigTest
{
    @After
    public void clearStandIn()
    {
        // Cleared after each test so the property does not reach other tests in the same JVM.
        System.clearProperty("twainstub.sources");
    }

    @Test
    public void bitDepthsFollowTheWantedPixelTypeAndAScanSourceGetsEveryWantedValue() throws Exception
    {
        System.setProperty("twainstub.sources", "A,B");
        ScannerConfig config = new ScannerConfig();
        config.obtainScanningInfo(false);
        TwainSourceInfo[] sources = config.getAvailableTwainSources();
        assertEquals("[A, B]", java.util.Arrays.toString(sources));
        TwainSourceInfo b = sources[1];
        config.setSelectedTwainSource(b);
        assertNull(b.getCapability("CAP_FEEDERENABLED"));

        IntegerRangeCAP pixelType = (IntegerRangeCAP)b.getCapability("ICAP_PIXELTYPE");
        assertArrayEquals(new Integer[] {0, 1, 2}, pixelType.getRange());
        // Before any pixel type is wanted, the bit depths are those of the source's default pixel
        // type: only 24.
        assertArrayEquals(new Integer[] {24}, ((IntegerRangeCAP)b.getCapability("ICAP_BITDEPTH")).getRange());
        pixelType.setWantedValue(1);
        IntegerRangeCAP grayDepths = (IntegerRangeCAP)b.getCapability("ICAP_BITDEPTH");
        assertArrayEquals(new Integer[] {8, 16}, grayDepths.getRange());
        grayDepths.setWantedValue(16);
        DoubleRangeCAP simple = (DoubleRangeCAP)b.getCapability("simple resolution");
        simple.setWantedValue(150.0);

        // Finds B again by name and applies pixel type 1, its bit depth 16, and 150 to both X and
        // Y resolution.
        TwainSource ts = config.obtainConfiguredTwainSource();
        assertEquals("B", ts.toString());
        assertEquals(1, ts.getPixelType());
        assertEquals(16, ts.getBitDepth());
        assertEquals(150.0, ts.getValue("ICAP_XRESOLUTION"));
        assertEquals(150.0, ts.getValue("ICAP_YRESOLUTION"));

        // Closing the library after a scan does not stop the next one from opening the source.
        TwainManager.close();
        pixelType.setWantedValue(0);
        // The 16 was wanted on pixel type 1's depths; pixel type 0's depths have none wanted, so
        // no bit depth is set and the source's own 1 shows.
        TwainSource again = config.obtainConfiguredTwainSource();
        assertEquals(0, again.getPixelType());
        assertEquals(1, again.getBitDepth());
    }
}
