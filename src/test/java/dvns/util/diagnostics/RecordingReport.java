package dvns.util.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes what a diagnostics action reports, as the window would: its text and its data files.
 */
public class RecordingReport implements ReportDiagnostics
{
    public final StringBuffer text = new StringBuffer();
    public final Map<String,byte[]> files = new LinkedHashMap<String,byte[]>();
    public volatile boolean finished;

    public void reportDiagnosticsStringOutput(String info)
    {
        text.append(info);
    }

    public synchronized void reportDiagnosticsDataFile(String filename, byte[] data)
    {
        files.put(filename, data);
    }

    public void hidePanel()
    {
    }

    public void unhidePanel()
    {
        finished = true;
    }

    public void printLog()
    {
    }
}
