package embedded.json.parser;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the embedded JSON parser: hands parsing on to minimal-json.
 */
public final class JsonTextParser {
    public JsonValue parse(Reader reader) throws IOException {
        return Json.parse(reader);
    }
}
