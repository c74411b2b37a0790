/*
 * Exercises TestPrint end to end and its PDFPageable on its own. The end-to-end tests run
 * actionPerformed on the event thread, answer the Print dialog, and look for a new file in ~/PDF.
 * The test page must be reported as data in both cases, but must be printed only when Print is
 * chosen. The last test builds a two-page PDF in memory and checks that PDFPageable gives each
 * page its own paper size and drawing.
 */
package dvns.util.diagnostics;

import static dvns.Swing.answer;
import static dvns.Swing.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The printing tests print on the cups-pdf printer (README), which writes into ~/PDF.
 */
public class TestPrintTest
{
    private static final File PDF_DIR = new File(System.getProperty("user.home"), "PDF");

    /**
     * File.list returns null when the folder is missing or unreadable; that case counts as empty,
     * so a first printout still shows up as new.
     */
    private static Set<String> printouts()
    {
        String[] names = PDF_DIR.list();
        return new HashSet<String>(Arrays.asList(names == null ? new String[0] : names));
    }

    /**
     * Runs one whole TestPrint action, answers the "Print" dialog with the given button, and waits
     * until unhidePanel marks the report finished.
     */
    private static RecordingReport runAndAnswer(String button)
    {
        TestPrint tp = new TestPrint();
        RecordingReport report = new RecordingReport();
        tp.setReportDiagnostics(report);
        SwingUtilities.invokeLater(() -> tp.actionPerformed(null));
        answer("Print", button);
        waitFor("the end of the run", () -> report.finished);
        return report;
    }

    @Test
    public void printsTheTestPageAndAddsItToTheData() throws Exception
    {
        Set<String> before = printouts();
        RecordingReport report = runAndAnswer("Print");

        // The reported data must be the PDF resource byte for byte.
        byte[] testpage = TestPrint.class.getResourceAsStream("/dvns/util/diagnostics/testprint.pdf").readAllBytes();
        assertArrayEquals(testpage, report.files.get("testprint.pdf"));
        String text = report.text.toString();
        assertTrue(text, text.contains("Obtaining PDF From Resource\n") && text.contains("Creating PrintJob..."));
        assertFalse(text, text.contains("ERROR OCCURED") || text.contains("Error on standard print"));

        // The printout can appear after the action has finished, so the test polls for any name
        // missing from the earlier snapshot.
        waitFor("the printout", () -> {
            Set<String> now = printouts();
            now.removeAll(before);
            return !now.isEmpty();
        });
        Set<String> now = printouts();
        now.removeAll(before);
        File printout = new File(PDF_DIR, now.iterator().next());
        PDFFile pdf = null;
        // A newly created file may still be partly written, so parsing is retried every 100 ms.
        // After about 100 retries, roughly 10 seconds, the last IOException is rethrown.
        for (int i = 0; pdf == null; i++)
        {
            try
            {
                pdf = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(printout.toPath())));
            }
            catch (IOException e)
            {
                // still being written
                if (i > 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        assertEquals(1, pdf.getNumPages());
        PDFPage page = pdf.getPage(1, true);
        // 612 x 792 points is 8.5 x 11 inches at 72 points per inch.
        assertEquals(612, page.getWidth(), 0.5);
        assertEquals(792, page.getHeight(), 0.5);
        // The red block of the test page, 72 to 216 points from the left, 348 to 492 from the top.
        BufferedImage img = toImage(page.getImage(612, 792, null, null, true, true), 612, 792);
        // Pixel (144, 420) is the centre of the red block: (72 + 216) / 2 and (348 + 492) / 2, at
        // one pixel per point. The colour is checked within bounds rather than matched exactly.
        Color red = new Color(img.getRGB(144, 420));
        assertTrue(red.toString(), red.getRed() > 200 && red.getGreen() < 60 && red.getBlue() < 60);
    }

    @Test
    public void cancelPrintsNothing() throws Exception
    {
        Set<String> before = printouts();
        RecordingReport report = runAndAnswer("Cancel");
        assertTrue(report.files.containsKey("testprint.pdf"));
        assertFalse(report.text.toString().contains("Error"));
        // The three-second wait gives a job that was sent anyway time to show up as a file before
        // the folders are compared.
        Thread.sleep(3000);
        assertEquals(before, printouts());
    }

    @Test
    public void pageableGivesEachPageOfATwoPagePdfItsOwnSizeAndDrawing() throws Exception
    {
        PDFFile pdf = new PDFFile(ByteBuffer.wrap(twoPagePdf()));
        TestPrint.PDFPageable pageable = new TestPrint.PDFPageable(pdf);
        assertEquals(2, pageable.getNumberOfPages());
        // These sizes match the MediaBoxes in twoPagePdf. Imageable width equal to paper width
        // means no margin is applied.
        int[][] sizes = {{300, 400}, {500, 200}};
        Color[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++)
        {
            PageFormat pf = pageable.getPageFormat(i);
            assertEquals(sizes[i][0], pf.getPaper().getWidth(), 0.01);
            assertEquals(sizes[i][1], pf.getPaper().getHeight(), 0.01);
            assertEquals(sizes[i][0], pf.getImageableWidth(), 0.01);

            BufferedImage paper = new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = paper.createGraphics();
            assertEquals(Printable.PAGE_EXISTS, pageable.getPrintable(i).print(g, pf, i));
            g.dispose();
            // The centre pixel shows that print drew the page for the index it was given: red for
            // 0, blue for 1.
            assertEquals(colours[i].getRGB(), paper.getRGB(sizes[i][0] / 2, sizes[i][1] / 2));
        }
    }

    private static BufferedImage toImage(Image image, int width, int height)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return img;
    }

    /**
     * Page 1 is 300 x 400 points, red; page 2 is 500 x 200, blue.
     */
    private static byte[] twoPagePdf() throws IOException
    {
        // Objects are numbered 1 to 6 by their position: catalog, page tree, the two pages, then
        // their content streams. Each stream sets an RGB fill colour with rg and fills a rectangle
        // the size of the whole page with re and f.
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 5 0 R >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 500 200] /Contents 6 0 R >>",
            stream("1 0 0 rg 0 0 300 400 re f"),
            stream("0 0 1 rg 0 0 500 200 re f")};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "0 7" declares entries for objects 0 to 6. Entry 0 is the head of the free list. Each
        // later entry is 20 bytes holding the object's byte offset, which is out.size() taken just
        // before the object is written.
        StringBuilder xref = new StringBuilder("xref\n0 7\n0000000000 65535 f \n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objects.length; i++)
        {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        // startxref must give the byte offset of the xref keyword, taken here before it is
        // written.
        int start = out.size();
        out.write((xref + "trailer\n<< /Size 7 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                  .getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static String stream(String content)
    {
        // /Length counts characters, which equals the byte count because the content is
        // single-byte ASCII.
        return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
    }
}
