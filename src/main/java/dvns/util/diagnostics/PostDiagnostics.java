/*
 * Collects named byte arrays into an in-memory zip archive and uploads it once as a multipart HTTP
 * request, together with the diagnostics text and the recipient address. addDataFile may be called
 * any number of times first. post then adds the text as a final entry, closes the archive, and
 * sends it from a background thread while a progress dialog is shown. After post both streams are
 * nulled, so the object is single use and any later call throws IOException.
 */
package dvns.util.diagnostics;

import dvns.gui.ModalProgress;
import dvns.gui.MsgDlg;
import dvns.util.HttpMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

public class PostDiagnostics {

	private String _postURL;
	private String _sendEmailTo;
	private ByteArrayOutputStream _outStream;
	private ZipOutputStream _archiveStream;

	public PostDiagnostics(String postURL, String sendEmailTo) {
		_postURL = postURL;
		_sendEmailTo = sendEmailTo;		
		_outStream = new ByteArrayOutputStream();
		_archiveStream = new java.util.zip.ZipOutputStream(_outStream);
	}

	public void addDataFile(String fileName, byte[] data) throws IOException {
		if(_archiveStream == null) throw new IOException("Data already posted, and stream closed.");
		java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(fileName);
		_archiveStream.putNextEntry(entry);
		_archiveStream.write(data);
		_archiveStream.closeEntry();
	}

	public String post(String diagText) throws IOException{
		if(_archiveStream == null) throw new IOException("Data already posted, and stream closed.");
		java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("DiagnosticsDetailsLog.txt");
		_archiveStream.putNextEntry(entry);
		// getBytes uses the platform default charset, so the zipped log and the diagtext form
		// field may differ for non-ASCII text.
		_archiveStream.write(diagText.getBytes());
		_archiveStream.closeEntry();
		_archiveStream.close();
		_outStream.close();
		byte[] bs = _outStream.toByteArray();
		// Nulling these is what marks the object as posted; the null checks at the top of both
		// methods rely on it.
		_archiveStream = null;
		_outStream = null;
		
		Map map = new HashMap();
		map.put("diagtext", diagText);
		map.put("DiagEmail", _sendEmailTo);
		map.put("DiagPass", "DIAG_PASSWORD_PLACEHOLDER");
		
		final HttpMultipartRequest req = new HttpMultipartRequest(_postURL, map, "datafile", "DiagnosticsData.zip", "application/zip", bs);
		
		final ModalProgress mp = new ModalProgress("Uploading Diagnostic Data", "Please wait while the diagnostics datais uploaded.","",0,bs.length,0); 
		mp.pack();
		// Shared between the upload thread and the caller; it is read only after setVisible
		// returns, and holds either the server reply or the error text.
		final StringBuffer sbresponse = new StringBuffer();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] b = req.send(mp);
					sbresponse.append(new String(b));
				} 
				catch(final Throwable t) {
					sbresponse.append("Error while sending!");
					sbresponse.append(t.getMessage());
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							MsgDlg.showException(null, t, "Error sending diagnostic data.");
						}}
					);
				}
				finally {
				mp.setVisible(false);
				}
			}
		});
		// One below the caller's priority, never below 1: priority 5 gives 4, priority 1 stays 1.
		t.setPriority(Thread.currentThread().getPriority() > 1 ? Thread.currentThread().getPriority()-1 : 1);
		t.start();
		mp.setStringPainted(true);
		mp.setVisible(true);
		return sbresponse.toString();
	}
}
