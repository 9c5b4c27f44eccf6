/*
 * Serves fixed answers from an in-process HTTP server and checks that ProfileUploader.upload
 * reports a prepare reply it cannot use as an IOException.
 */
package nz.co.dalralix.david.sampling.upload;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import nz.co.dalralix.david.sampling.ConsoleLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileUploaderTest {
    @TempDir
    Path dir;

    @Test
    void aPrepareAnswerWithNoJsonFailsAsAnIOException() throws Exception {
        Path archive = Files.write(dir.resolve("a.arc"), new byte[]{1});
        // a 201 with no body, and a proxy's HTML error page
        Object[][] answers = {{201, ""}, {502, "<html>Bad Gateway</html>"}};
        for (Object[] answer : answers) {
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // A length of -1 tells HttpServer to send no body, which is how the 201 case gets
                // an empty answer.
                ex.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            try {
                URL url = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/prepare").toURL();
                // Both a success code without a body and an HTML error page must surface as
                // IOException, not as another exception type.
                assertThrows(IOException.class, () -> ProfileUploader.upload(new ConsoleLog(false), url, "key", archive));
            } finally {
                // Stopping in finally frees the port even when the assertion fails, before the
                // next answer starts its own server.
                server.stop(0);
            }
        }
    }
}
