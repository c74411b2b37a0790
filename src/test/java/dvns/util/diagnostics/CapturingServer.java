package dvns.util.diagnostics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An HTTP server on loopback that keeps the last request and answers with its size.
 */
public class CapturingServer
{
    private HttpServer _server;
    public volatile String contentType;
    public volatile byte[] body;

    public CapturingServer() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] answer = ("received " + body.length + " bytes").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(answer);
            }
        });
        _server.start();
    }

    public String url()
    {
        return "http://localhost:" + _server.getAddress().getPort() + "/cgi-bin/diagnostics.cgi";
    }

    public void stop()
    {
        _server.stop(0);
    }

    /**
     * The data of the body's part with this name: from the blank line after its headers to the
     * CRLF before the next delimiter.
     */
    public byte[] part(String name)
    {
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int head = latin.indexOf("name=\"" + name + "\"");
        if (head < 0)
            return null;
        int start = latin.indexOf("\r\n\r\n", head) + 4;
        return Arrays.copyOfRange(body, start, latin.indexOf(delimiter, start));
    }
}
