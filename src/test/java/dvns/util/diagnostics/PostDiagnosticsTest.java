/*
 * Tests PostDiagnostics against a CapturingServer. One post sends the text, an address field, a
 * password field and a zip of the added data files as multipart/form-data, and returns the
 * server's answer. After that first post, both a second post and a later addDataFile fail with the
 * same IOException and nothing more reaches the server. Every post runs on the Swing event thread
 * through postOnEventThread.
 */
package dvns.util.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PostDiagnosticsTest
{
    /**
     * Runs post on the event thread and waits for it. The lambda cannot throw a checked exception,
     * so an IOException is stored in the same reference as the answer and rethrown here on the
     * test thread. Callers see it as though post had thrown it directly.
     */
    private static String postOnEventThread(PostDiagnostics pd, String text) throws Exception
    {
        AtomicReference<Object> result = new AtomicReference<Object>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(pd.post(text));
            }
            catch (IOException e)
            {
                result.set(e);
            }
        });
        if (result.get() instanceof IOException)
            throw (IOException)result.get();
        // Any stored value that is not an IOException is the answer string; if nothing was stored,
        // the result is null.
        return (String)result.get();
    }

    @Test
    public void postSendsFieldsAndZipAsMultipartAndReturnsTheAnswer() throws Exception
    {
        CapturingServer server = new CapturingServer();
        try
        {
            PostDiagnostics pd = new PostDiagnostics(server.url(), "tester@example.com");
            pd.addDataFile("a.bin", new byte[] {0, 1, 2, (byte)0xFF});
            String answer = postOnEventThread(pd, "the diagnostics text");

            assertEquals("received " + server.body.length + " bytes", answer);
            // The test pins the exact boundary that the Content-Type names, so changing the
            // boundary in PostDiagnostics breaks this test. The body must open with the boundary
            // and close with the boundary followed by two dashes.
            String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
            assertEquals("multipart/form-data; boundary=" + boundary, server.contentType);
            String body = new String(server.body, StandardCharsets.ISO_8859_1);
            assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\""));
            assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
            // The data part is named datafile and typed application/zip; its data must begin with
            // "PK", the zip file signature.
            assertTrue(body.contains("Content-Disposition: form-data; name=\"datafile\"; filename=\"DiagnosticsData.zip\"\r\n"
                                     + "Content-Type: application/zip\r\n\r\nPK"));
            assertEquals("the diagnostics text", new String(server.part("diagtext")));
            assertEquals("tester@example.com", new String(server.part("DiagEmail")));
            assertEquals("DIAG_PASSWORD_PLACEHOLDER", new String(server.part("DiagPass")));

            Map<String,byte[]> zip = DiagnosticsDialogTest.unzip(server.part("datafile"));
            // The zip must hold the added file and then the log carrying the posted text, in that
            // order.
            assertEquals("[a.bin, DiagnosticsDetailsLog.txt]", zip.keySet().toString());
            assertArrayEquals(new byte[] {0, 1, 2, (byte)0xFF}, zip.get("a.bin"));
            assertEquals("the diagnostics text", new String(zip.get("DiagnosticsDetailsLog.txt")));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void postsOnlyOnce() throws Exception
    {
        CapturingServer server = new CapturingServer();
        try
        {
            PostDiagnostics pd = new PostDiagnostics(server.url(), "tester@example.com");
            postOnEventThread(pd, "first");
            // Clearing the captured body lets the final assertion show that the second post sent
            // nothing.
            server.body = null;
            try
            {
                postOnEventThread(pd, "second");
                fail("a second post");
            }
            catch (IOException e)
            {
                assertEquals("Data already posted, and stream closed.", e.getMessage());
            }
            try
            {
                // After the post, adding a file fails with the same message as posting again.
                pd.addDataFile("late.txt", new byte[1]);
                fail("a file after the post");
            }
            catch (IOException e)
            {
                assertEquals("Data already posted, and stream closed.", e.getMessage());
            }
            assertEquals(null, server.body);
        }
        finally
        {
            server.stop();
        }
    }
}
