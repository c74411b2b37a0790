/*
 * Builds a single-file multipart/form-data POST body in memory and sends it over
 * HttpURLConnection, returning the raw response bytes. The constructor lays out the whole body
 * once and stores it in _postBytes: text parts from the parameter map, then the file part's
 * headers, then the file bytes, then the closing delimiter. send then streams those bytes with a
 * fixed content length, can report progress on a ModalProgress, and reads the full response. The
 * body and the Content-Type header both take the boundary from getBoundaryString, so the two
 * always agree.
 */
package dvns.util;

import dvns.gui.ModalProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class HttpMultipartRequest {

	/**
	 * Fixed delimiter for every part, used for both the body's delimiter lines and the request
	 * header, so it must not occur inside any parameter value or the file data.
	 */
	static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	byte[] _postBytes  = null;
	java.net.URL _url  = null;

	public HttpMultipartRequest(String urlString, Map<String,String> params, String fileField, String fileName, String fileContentType, byte[] fileData)
		throws IOException {

		// Parsed first, so a malformed URL fails with MalformedURLException, an IOException,
		// before any body bytes are built.
		_url = new java.net.URL (urlString);

		String boundaryString  = getBoundaryString();
		String boundaryMessage = getBoundaryMessage(boundaryString, params, fileField, fileName, fileContentType);
		// The leading CRLF ends the file data, and the trailing "--" marks this as the last
		// delimiter.
		String endBoundary     = "\r\n--" + boundaryString + "--\r\n";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Strings are encoded with the platform default charset; the file bytes are written
		// unchanged between the part headers and the closing delimiter.
		bos.write(boundaryMessage.getBytes());
		bos.write(fileData);
		bos.write(endBoundary.getBytes());
		this._postBytes = bos.toByteArray();
		bos.close();


	}

	String getBoundaryString() {
		return BOUNDARY;
	}

	String getBoundaryMessage(String boundary, Map<String,String> params, String fileField, String fileName, String fileContentType) {
		StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");

		// Each parameter becomes its own part followed by a delimiter line that opens the next
		// part, so the file part needs no delimiter of its own. Part order follows the map's
		// iteration order.
		for (String key : params.keySet() ) {

			String value   = params.get(key);
			res.append("Content-Disposition: form-data; name=\""+key+"\"\r\n\r\n")
				.append(value)
				.append("\r\n")
				.append("--")
				.append(boundary)
				.append("\r\n");

		}
		// The blank line after Content-Type ends the part headers, so the constructor can append
		// the file bytes directly after this text.
		res.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)	.append("\"\r\n")
				.append("Content-Type: ").append(fileContentType).append("\r\n\r\n");

		return res.toString();
	}

	public byte[] send(ModalProgress progress) throws IOException {

		System.out.println("Sending data");

		java.net.HttpURLConnection conn = null;
		InputStream is                  = null;
		ByteArrayOutputStream baos      = new ByteArrayOutputStream();
		byte[] buffer                   = new byte[1024];
		int read                        = 0;
		byte[] ret                      = null;
		try {
			conn = (java.net.HttpURLConnection) _url.openConnection();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundaryString());
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
		  conn.setDoOutput(true);
		  conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// The declared length must equal the bytes written; the constructor already built the
			// complete body, so its length is exact.
			conn.setFixedLengthStreamingMode(_postBytes.length);
			OutputStream os = conn.getOutputStream();
			int incrementCntr = 0;
			if ( progress != null ) {
				progress.setMinimum(0);
				progress.setMaximum(_postBytes.length);
				progress.setValue(0);
				progress.setNote("Writing Data...");
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(_postBytes);
			while ( (read = bais.read(buffer)) > 0 ) {
				os.write(buffer, 0, read);
				incrementCntr++;
				// With 1,024-byte chunks this flushes about every 4 KB.
				if ( incrementCntr % 4 == 0 ) {
					os.flush();
				}
				if ( progress != null ) {
					progress.increment(read);
					long value = progress.getValue();
					long max   = progress.getMaximum();
					DecimalFormat df = new DecimalFormat("#,###");
					// Example: after two full chunks of a 4,096-byte body the note reads "Writing
					// Data... 2,048/4,096 50%".
					progress.setNote("Writing Data... "+df.format(value)+"/"+df.format(max)+" "+(int)((value*100)/max)+"%");
				}
			}
			if ( progress != null ) {
				progress.setNote("Wrote Data... "+progress.getValue()+"/"+progress.getMaximum()+" "+((progress.getValue()*100)/progress.getMaximum())+"%");
			}
			os.flush();
			os.close();
			is = conn.getInputStream(); // causes post
			if ( progress != null ) {
				progress.setNote("Reading Response");
			}
			// Reads until end of stream, holding the whole response body in memory.
			while ((read = is.read(buffer)) > 0) {
				baos.write(buffer,0,read);
			}
			ret = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// An HTTP error status makes getInputStream throw an IOException, which ends up here,
			// is printed and rethrown unchanged.
			throw e;
		} finally {
			// Cleanup failures are only printed, so they neither replace the returned bytes nor
			// hide the original exception.
			try {
				if ( baos != null ) { baos.close(); }
				if ( is != null ) { is.close(); }
				if ( conn != null ) { conn.disconnect(); }
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}

	public static void main(String[] args) throws IOException {
		String urlString = "http://localhost/cgi-bin/diagnostics.cgi";
		String filename  = "test_multipart_java_upload.txt";
		byte[] data      = "This is a test file generated by dvns.util.HttpMultipartRequest".getBytes();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("diagtext", "diagnosis text can go here");
		params.put("DiagEmail","tester");
		params.put("DiagPass","PASSWORD_PLACEHOLDER");

		HttpMultipartRequest req = new HttpMultipartRequest(urlString, params,"datafile",filename,"text/plain",data);
		// A null progress skips every progress update in send.
		byte[] res = req.send(null);
		System.out.print(new String(res));
	}
}
