/*
 * Drives the diagnostics window end to end with the Swing helpers: opens it on the event thread,
 * presses its buttons and reads the report from its text area. One test runs a built-in
 * diagnostic, one runs a caller's action and uploads to a local CapturingServer, and one uploads
 * to a port nobody listens on.
 */
package dvns.util.diagnostics;

import static dvns.Swing.answer;
import static dvns.Swing.click;
import static dvns.Swing.find;
import static dvns.Swing.findDialog;
import static dvns.Swing.waitFor;
import static dvns.Swing.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class DiagnosticsDialogTest
{
    private DiagnosticsDialog _dialog;

    @After
    public void closeWindows()
    {
        // Disposes every window, the dialog and any message box left open, so none carries into
        // the next test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    private DiagnosticsDialog open(String url, List<DiagnosticsAction> actions) throws Exception
    {
        // invokeAndWait returns, so show does not block; the window is then found as the showing
        // DiagnosticsDialog.
        SwingUtilities.invokeAndWait(() -> DiagnosticsDialog.show(null, url, "tester@example.com", actions));
        for (Window w : Window.getWindows())
            if (w instanceof DiagnosticsDialog && w.isShowing())
                _dialog = (DiagnosticsDialog)w;
        assertNotNull(_dialog);
        return _dialog;
    }

    private String text()
    {
        // The report is the first JTextArea found in the window.
        return find(_dialog, JTextArea.class).getText();
    }

    @Test
    public void charsetDetailsButtonAppendsDetailsAndLoggerBlock() throws Exception
    {
        open("http://localhost:1/none", new ArrayList<DiagnosticsAction>());
        assertTrue(text().startsWith("+++++++++++++++++++++++++++++++++++++++++++++++++++++\nDiagnostics: Basic Information"));
        for (String b : new String[] {"Charset Details", "Test Printing", "Scanner Testing", "Submit Information", "Close"})
            assertNotNull(b, dvns.Swing.button(_dialog, b));

        click(_dialog, "Charset Details");
        waitFor("the end of the logger block", () -> text().contains("END OF LOGGER DATA COLLECTED FOR Charset Details"));
        String t = text();
        int run = t.indexOf("Running Diagnostic 'Charset Details'");
        int details = t.indexOf("Charset Item 1 from Charset.availableCharsets()");
        int logger = t.indexOf("LOGGER DATA COLLECTED FOR Charset Details");
        // The run header, the charset details and the logger block appear in that order.
        assertTrue(run > 0 && details > run && logger > details);
        // While it runs a progress dialog titled Running Diagnostics is up; after it closes, the
        // window must be showing and the button enabled again.
        waitFor("the progress dialog to close", () -> findDialog("Running Diagnostics") == null);
        waitFor("the window to show again", () -> _dialog.isShowing());
        waitFor("the button to be enabled again", () -> dvns.Swing.button(_dialog, "Charset Details").isEnabled());
    }

    @Test
    public void submitUploadsTextLogAndCallersFilesAndShowsTheAnswer() throws Exception
    {
        List<DiagnosticsAction> actions = new ArrayList<DiagnosticsAction>();
        actions.add(new DiagnosticsAction("Settings File")
        {
            // A caller's action: it moves the progress note and value, logs one record and adds a
            // file to the upload.
            public String diagnosticsAction()
            {
                setNote("Reading settings...");
                Logger.getLogger("dvns.test").info("settings read");
                increment();
                addDiagnosticFile("settings.txt", "colour=blue\n".getBytes());
                return "Read the settings\n";
            }

            public int getNumSteps()
            {
                return 1;
            }
        });
        CapturingServer server = new CapturingServer();
        try
        {
            open(server.url(), actions);
            click(_dialog, "Settings File");
            waitFor("the action's report", () -> text().contains("END OF LOGGER DATA COLLECTED FOR Settings File"));
            // The report records the progress before and after the action, value 0 then 1.
            assertTrue(text().contains("progress on Settings File from 0,'Reading settings...' to 1,'Reading settings...' of 2"));
            assertTrue(text().contains("settings read"));

            click(_dialog, "Submit Information");
            // Submitting first asks for confirmation; answer presses OK from this thread.
            answer("Ready to upload data", "OK");
            waitFor("the answer", () -> text().contains("Response on UPLOAD:\nreceived "));
            String sent = new String(server.part("diagtext"));
            // The diagtext part is the report as it stood before the upload; the server's answer
            // is appended below it.
            assertEquals(text(), sent + "\nResponse on UPLOAD:\nreceived " + server.body.length + " bytes");
            assertEquals("tester@example.com", new String(server.part("DiagEmail")));

            Map<String,byte[]> zip = unzip(server.part("datafile"));
            // The zip holds the caller's file first, then the log records as XML, then a copy of
            // the report.
            assertEquals("[settings.txt, LogFile.xml, DiagnosticsDetailsLog.txt]", zip.keySet().toString());
            assertArrayEquals("colour=blue\n".getBytes(), zip.get("settings.txt"));
            assertEquals(sent, new String(zip.get("DiagnosticsDetailsLog.txt")));
            assertTrue(new String(zip.get("LogFile.xml")).contains("<message>settings read</message>"));
            // After an upload the submit button stays disabled.
            assertTrue(!dvns.Swing.button(_dialog, "Submit Information").isEnabled());
            Logger.getLogger("dvns.test").info("a record after the upload");
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void submitWithNoServerShowsTheErrorAndSaysSo() throws Exception
    {
        CapturingServer server = new CapturingServer();
        String url = server.url();
        // Stopping the server frees its port, so the upload's connection is refused.
        server.stop();
        open(url, new ArrayList<DiagnosticsAction>());
        click(_dialog, "Submit Information");
        answer("Ready to upload data", "OK");
        // The failure shows an error box, and the report then gains the exception's message after
        // "Error while sending!".
        answer("Error sending diagnostic data.", "OK");
        waitFor("the error in the text", () -> text().contains("Response on UPLOAD:\nError while sending!Connection refused"));
    }

    static Map<String,byte[]> unzip(byte[] data) throws IOException
    {
        // LinkedHashMap keeps the entries in zip order, which the key list check relies on.
        Map<String,byte[]> entries = new LinkedHashMap<String,byte[]>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                entries.put(e.getName(), zip.readAllBytes());
        }
        return entries;
    }
}
