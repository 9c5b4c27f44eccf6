package embedded.json.parser;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the embedded JSON parser: hands parsing on to minimal-json.
 */
public final class JsonTextParser {
    public JsonValue parse(Reader reader) throws IOException {
        try {
            return Json.parse(reader);
        } catch (ParseException e) {
            // Text that is not JSON, such as an HTML error page, fails like a read error.
            throw new IOException(e.getMessage(), e);
        }
    }
}
