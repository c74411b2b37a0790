/*
 * Callback contract a diagnostics run uses to emit text, attach data files and control its panel.
 */
package dvns.util.diagnostics;

import java.io.IOException;

public interface ReportDiagnostics {
	public void reportDiagnosticsStringOutput(String info);
	public void reportDiagnosticsDataFile(String filename, byte[] data) throws IOException;
	public void hidePanel();
	public void unhidePanel();
	public void printLog();
}
