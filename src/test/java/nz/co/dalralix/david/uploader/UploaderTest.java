/*
 * Calls Uploader.main with faulty arguments and compares everything it writes to standard error
 * with the expected message followed by the usage line.
 */
package nz.co.dalralix.david.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class UploaderTest {
    private static String run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so later output goes to the
        // real stream even if main throws.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Uploader.main(args);
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void argumentMistakesPrintTheMessageAndUsage() {
        // The usage line ends with the platform line separator, just like the message before it.
        String usage = "uploader -a <authorisation-key>  [-u <prepare-url>] [-d <archive-directory>] [-q]" + System.lineSeparator();
        String[][] mistakes = {
                {"Missing upload authorisation key", "-q"},
                {"Location 'pom.xml' is not a directory", "-a", "key", "-d", "pom.xml"},
                {"Incorrect number of arguments", "-q", "-a"},
                {"Unrecognised argument '-x'", "-a", "key", "-x", "1"}};
        for (String[] mistake : mistakes)
            assertEquals(mistake[0] + System.lineSeparator() + usage, run(Arrays.copyOfRange(mistake, 1, mistake.length)));
    }
}
