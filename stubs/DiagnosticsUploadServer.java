/*
 * STAND-IN for the server that receives the diagnostics upload, which can't be had here. Run it
 * with: java stubs/DiagnosticsUploadServer.java PORT DIR
 * It takes a multipart/form-data POST on any path, splits the body by the boundary that its
 * Content-Type names, saves each part under DIR (a field as NAME.txt, a file under its file name)
 * and answers with what it received: each field's name and length, the file's name and size and,
 * for a zip, the name and size of each entry.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DiagnosticsUploadServer
{
	public static void main(String[] args) throws IOException
	{
		final File dir = new File(args[1]);
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			int status = 200;
			try
			{
				answer = receive(exchange, dir).getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				status = 400;
				answer = ("Bad upload: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(answer);
			}
		});
		server.start();
		System.out.println("Diagnostics upload stand-in on port " + args[0] + ", saving to " + dir);
	}

	static String receive(HttpExchange exchange, File dir) throws IOException
	{
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (!exchange.getRequestMethod().equals("POST") || !type.startsWith("multipart/form-data") || !m.find())
			throw new IOException("expected a multipart/form-data POST, got " + exchange.getRequestMethod() + " " + type);
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder answer = new StringBuilder("Received " + body.length + " bytes\n");
		int start = indexOf(body, delimiter, 0);
		if (start < 0)
			throw new IOException("no boundary in the body");
		while (true)
		{
			int from = start + delimiter.length;
			if (body.length >= from + 2 && body[from] == '-' && body[from + 1] == '-')
				break; // closing delimiter
			from += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, from);
			if (next < 0)
				throw new IOException("no closing delimiter");
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			String head = new String(body, from, headEnd - from, StandardCharsets.ISO_8859_1);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the delimiter
			answer.append(savePart(head, data, dir));
			start = next;
		}
		return answer.toString();
	}

	static String savePart(String head, byte[] data, File dir) throws IOException
	{
		Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
		Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
		if (!name.find())
			throw new IOException("a part without a name: " + head);
		if (!file.find())
		{
			Files.write(new File(dir, new File(name.group(1)).getName() + ".txt").toPath(), data);
			return "field " + name.group(1) + ": " + data.length + " bytes\n";
		}
		Files.write(new File(dir, new File(file.group(1)).getName()).toPath(), data);
		StringBuilder sb = new StringBuilder("file " + name.group(1) + " " + file.group(1) + ": " + data.length + " bytes\n");
		if (file.group(1).toLowerCase().endsWith(".zip"))
		{
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
			{
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
					sb.append("  entry ").append(e.getName()).append(": ").append(zip.readAllBytes().length).append(" bytes\n");
			}
		}
		return sb.toString();
	}

	static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
