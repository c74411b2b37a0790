/*
 * Drives TestMorenaScan through its dialogs, with the scan sources and the glass image set by
 * system properties, and checks what it reports to a RecordingReport. The cases cover one source
 * scanned in four mode and depth pairs at four resolutions (16 PNG files), and a run whose scans
 * all fail but still reports each setting. They also cover cancelling the choice between two
 * sources, finding no source, and answering No to the opening question. Each run ends when
 * unhidePanel sets finished.
 */
package dvns.util.diagnostics;

import static dvns.Swing.answer;
import static dvns.Swing.findDialog;
import static dvns.Swing.waitFor;
import static dvns.Swing.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Scanner Testing on the flatbeds of the TWAIN stand-in (stubs/), set up by its two properties.
 */
public class TestMorenaScanTest
{
    /**
     * System properties are shared by the whole JVM, so both are cleared after each test to keep
     * one test's sources or image out of the next.
     */
    @After
    public void clearStandIn()
    {
        System.clearProperty("twainstub.sources");
        System.clearProperty("twainstub.image");
    }

    /**
     * The properties are set before the run starts. actionPerformed goes to the event thread with
     * invokeLater, so this thread stays free to answer the "Select an Option" question that the
     * run opens with.
     */
    private static TestMorenaScan start(String sources, String image, RecordingReport report)
    {
        System.setProperty("twainstub.sources", sources);
        // A null image leaves the property unset, because the @After method cleared it.
        if (image != null)
            System.setProperty("twainstub.image", image);
        TestMorenaScan scan = new TestMorenaScan();
        scan.setReportDiagnostics(report);
        SwingUtilities.invokeLater(() -> scan.actionPerformed(null));
        answer("Select an Option", "Yes");
        return scan;
    }

    /** 600 x 300 at 300 dpi: red on the left half, black on the right. */
    private static String glass() throws Exception
    {
        // A TYPE_INT_RGB image starts all black, so filling only the left 300 columns red leaves
        // the right half black. At 300 dpi the image covers 2 by 1 inches.
        BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 300, 300);
        g.dispose();
        File f = File.createTempFile("glass", ".png");
        // The returned path is what the image property names.
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    @Test
    public void oneFlatbedIsScannedInEveryPixelTypeBitDepthAndDpi() throws Exception
    {
        RecordingReport report = new RecordingReport();
        start("Flat Bed", glass(), report);
        answer("Auto Selecting Scanner", "OK");
        waitFor("the end of the run", () -> report.finished);
        waitFor("the progress dialog to close", () -> findDialog("Running Diagnostics") == null);

        List<String> expected = new ArrayList<String>();
        // The order is mode and depth outer, dpi inner: 4 x 4 = 16 names. The prefix is the source
        // name with its space replaced by an underscore. The list comparison checks order as well,
        // since files is a LinkedHashMap.
        for (String modeDepth : new String[] {"BW_BT1", "GRAY_BT8", "GRAY_BT16", "RGB_BT24"})
            for (String dpi : new String[] {"75.0", "150.0", "200.0", "300.0"})
                expected.add("Flat_Bed-ScanMode_" + modeDepth + "_" + dpi + "DPI_SR.png");
        assertEquals(expected, new ArrayList<String>(report.files.keySet()));
        String text = report.text.toString();
        assertTrue(text.contains("Found 1 TWAIN Sources\nScanner 0=Flat Bed\n"));
        for (String name : expected)
            assertTrue(name, text.contains("Scaned " + name.substring("Flat_Bed-".length(), name.length() - 4) + " Image to PNG of "));

        BufferedImage rgb = ImageIO.read(new ByteArrayInputStream(report.files.get("Flat_Bed-ScanMode_RGB_BT24_150.0DPI_SR.png")));
        // The 2 by 1 inch glass scanned at 150 dpi gives 300 x 150 pixels. Point (70, 70) lies in
        // the red left half and (230, 70) in the black right half.
        assertEquals(300, rgb.getWidth());
        assertEquals(150, rgb.getHeight());
        assertEquals(Color.RED.getRGB(), rgb.getRGB(70, 70));
        assertEquals(Color.BLACK.getRGB(), rgb.getRGB(230, 70));
        BufferedImage bw = ImageIO.read(new ByteArrayInputStream(report.files.get("Flat_Bed-ScanMode_BW_BT1_75.0DPI_SR.png")));
        // At 75 dpi the width is 150 and at 300 dpi it is 600. A pixel size of 1 for BW and 16 for
        // GRAY_BT16 shows that each PNG keeps the depth of its mode.
        assertEquals(150, bw.getWidth());
        assertEquals(1, bw.getColorModel().getPixelSize());
        BufferedImage gray16 = ImageIO.read(new ByteArrayInputStream(report.files.get("Flat_Bed-ScanMode_GRAY_BT16_300.0DPI_SR.png")));
        assertEquals(600, gray16.getWidth());
        assertEquals(16, gray16.getColorModel().getPixelSize());
    }

    @Test
    public void aScanThatFailsIsReportedAndTheNextGoesOn()
    {
        RecordingReport report = new RecordingReport();
        start("Flat Bed", new File("no-such-glass.png").getAbsolutePath(), report);
        answer("Auto Selecting Scanner", "OK");
        waitFor("the end of the run", () -> report.finished);
        String text = report.text.toString();
        // A missing glass file makes all 16 scans fail. Counting split pieces with limit -1 gives
        // the number of failures, and finding the last setting, RGB at 300 dpi, shows the run went
        // on to the end.
        assertEquals(16, text.split("Unable to obtain scan for ScanMode_", -1).length - 1);
        assertTrue(text.contains("Unable to obtain scan for ScanMode_RGB_BT24_300.0DPI_SR"));
        assertTrue(report.files.isEmpty());
    }

    @Test
    public void withTwoScannersCancelOnTheChoiceEndsTheRun()
    {
        RecordingReport report = new RecordingReport();
        start("Flat Bed,Photo Scanner", null, report);
        // With two sources the run asks which one to use; cancelling ends the run after both
        // sources have been listed.
        answer("Which Scanner?", "Cancel");
        waitFor("the end of the run", () -> report.finished);
        String text = report.text.toString();
        assertTrue(text.contains("Found 2 TWAIN Sources\nScanner 0=Flat Bed\nScanner 1=Photo Scanner\n"));
        assertTrue(text.contains("User canceled choosing a scanner\n"));
        assertTrue(report.files.isEmpty());
    }

    @Test
    public void withNoScannerTheErrorIsShown()
    {
        RecordingReport report = new RecordingReport();
        start("", null, report);
        // An empty source list is reported as 0 sources, and an error dialog follows.
        answer("No compatable scanner found.", "OK");
        waitFor("the end of the run", () -> report.finished);
        assertTrue(report.text.toString().contains("Found 0 TWAIN Sources\nNo TWAIN Compatable Scanner found on System"));
    }

    @Test
    public void answeringNoRunsNothing() throws Exception
    {
        System.setProperty("twainstub.sources", "Flat Bed");
        RecordingReport report = new RecordingReport();
        TestMorenaScan scan = new TestMorenaScan();
        scan.setReportDiagnostics(report);
        SwingUtilities.invokeLater(() -> scan.actionPerformed(null));
        answer("Select an Option", "No");
        waitFor("the question to close", () -> findDialog("Select an Option") == null);
        // The empty invokeAndWait runs after the events queued before it, so actionPerformed has
        // returned before the checks. The action must end enabled with nothing reported.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(scan.isEnabled());
        assertEquals("", report.text.toString());
    }
}
