/*
 * Uploads a profile archive in two requests: a POST to the prepare URL, with the upload key as the
 * Authorization header, returns JSON holding the destination URL under result.url, and the archive
 * file is then sent there with a PUT. Any failure along the way is reported as an IOException, and
 * each connection is disconnected whether or not its request succeeds. Deleting the archive is a
 * separate call that upload itself never makes.
 */
package nz.co.dalralix.david.sampling.upload;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import nz.co.dalralix.david.sampling.ConsoleLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ProfileUploader {
    public static void upload(ConsoleLog log, URL uploadUrl, String uploadKey, Path archive) throws IOException {
        log.info("Uploading " + archive);
        var archiveUrl = requestUploadUrl(log, uploadUrl, uploadKey);
        // Null when the JSON has no result object or that object has no url member.
        if (archiveUrl == null)
            throw new IOException("No upload URL found in prepare response");
        putArchive(log, archive, archiveUrl);
        log.info("Upload complete");
    }

    public static void deleteArchive(ConsoleLog log, Path archive) throws IOException {
        Files.delete(archive);
        log.info(archive + " deleted");
    }

    private static String requestUploadUrl(ConsoleLog log, URL prepareUrl, String uploadKey) throws IOException {
        var con = (HttpURLConnection)prepareUrl.openConnection();
        try {
            con.setRequestMethod("POST");
            con.addRequestProperty("Authorization", uploadKey);
            // The prepare request sends no body, only the Authorization header.
            con.setDoOutput(false);
            con.setDoInput(true);

            // For a status other than 200 the text comes from the error stream, so an error body
            // can reach the JSON parser here.
            var responseText = readResponse(log, con);
            // Null when a status other than 200 came with no error body.
            if (responseText == null)
                throw new IOException("No body in prepare response");
            JsonValue parsed;
            try {
                parsed = Json.parse(responseText);
            } catch (ParseException e) {
                // Text that is not JSON, such as an HTML error page, fails like a read error.
                throw new IOException(e.getMessage(), e);
            }
            // A response of {"result":{"url":"u"}} yields "u".
            var result = parsed.asObject().get("result");
            var url = result == null ? null : result.asObject().get("url");
            return url == null ? null : url.asString();
        } finally {
            con.disconnect();
        }
    }

    private static void putArchive(ConsoleLog log, Path archive, String archiveUrl) throws IOException {
        log.info("Uploading to '" + archiveUrl + "'");
        var con = (HttpURLConnection)new URL(archiveUrl).openConnection();
        try {
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setDoInput(true);
            var length = Files.size(archive);
            con.setRequestProperty("Content-Length", String.valueOf(length));
            // The length is declared from the file size before connecting, so the copy below must
            // send exactly that many bytes.
            con.connect();
            try (var out = con.getOutputStream()) {
                var copied = Files.copy(archive, out);
                // The counts can differ when the file changes size between being measured and
                // being copied.
                if (length != copied)
                    throw new IOException("Failed to upload entire archive");
            }

            var response = con.getResponseCode();
            log.info("Received " + response + " from upload");
            // Integer division accepts every 2xx status, so 204 gives 2 and passes, while 301
            // gives 3 and fails.
            if (response / 100 != 2)
                throw new IOException("Received error response " + response + " from upload");
        } finally {
            con.disconnect();
        }
    }

    private static String readResponse(ConsoleLog log, HttpURLConnection con) throws IOException {
        var response = con.getResponseCode();
        log.info("Received " + response + " from prepare");

        InputStream inStream = null;
        // Only a 200 reads the normal input stream; any other status reads the error stream, which
        // can be null, and then null is returned.
        if (response == HttpURLConnection.HTTP_OK) {
            inStream = con.getInputStream();
        } else {
            inStream = con.getErrorStream();
        }
        if (inStream != null) {
            try {
                // The declared content length is used as the initial capacity, and when it is
                // unknown (-1) a capacity of 16 is used instead.
                var ret = new StringBuilder(con.getContentLength() < 0 ? 16 : con.getContentLength());
                // The body is always decoded as UTF-8, whatever charset the response declares.
                var reader = new InputStreamReader(inStream, StandardCharsets.UTF_8);
                var buf = new char[256];
                int len;
                while ((len = reader.read(buf)) >= 0)
                    ret.append(buf, 0, len);
                return ret.toString();
            } finally {
                // The stream is closed even when reading it fails.
                inStream.close();
            }
        }
        return null;
    }
}
