/*
 * Feeds single lines to CommandInterface.handleLine and compares what it writes into a byte
 * buffer. The interface is built with null as its first argument and an empty input, and these
 * commands are answered without using either.
 */
package nz.co.dalralix.david.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Commands that are refused before they reach the agent.
 */
class CommandInterfaceTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * JUnit creates a new instance per test, so each test starts with an empty output buffer.
     */
    private final CommandInterface commands = new CommandInterface(null, new ByteArrayInputStream(new byte[0]), output);

    private String handle(String line) throws IOException {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        commands.handleLine(bytes, 0, bytes.length);
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void refusesAFileAsOutputFolder(@TempDir Path dir) throws IOException {
        Path file = Files.createFile(dir.resolve("file"));
        assertEquals("Location '" + file + "' is not a directory\r\n", handle("output = " + file));
    }

    @Test
    void echoesAnUnknownCommandWithTheHelp() throws IOException {
        // The trailing carriage return is stripped before the command is echoed back with the
        // help.
        String reply = handle("jump=3\r");
        assertTrue(reply.startsWith("Unrecognised command 'jump=3'.\r\nSupported commands are:\r\n"), reply);
        assertTrue(reply.contains("    output=<directory path>"), reply);
    }

    @Test
    void ignoresABlankLine() throws IOException {
        // A line of only spaces and a carriage return produces no output at all.
        assertEquals("", handle("  \r"));
    }
}
