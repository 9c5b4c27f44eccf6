/*
 * Turns text lines into control of the profiler Agent. handleLine splits each line at the first
 * '=' into a command and an optional value. It then starts, stops, restarts or reports on the
 * agent, or changes its sample interval, collect interval, batch size or output directory. Every
 * reply goes through writeLine. A bad numeric value is reported back rather than propagated, while
 * exit writes a farewell and then throws EOFException out to the caller.
 */
package nz.co.dalralix.david.agent;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class CommandInterface {
    private final Agent agent;
    final InputStream input;
    final OutputStream output;
    static byte[] prompt = " > ".getBytes(StandardCharsets.UTF_8);

    public CommandInterface(Agent agent, InputStream input, OutputStream output){
        this.input = input;
        this.output = output;
        this.agent = agent;
    }

    /**
     * Decodes the first len bytes as UTF-8 and trims them. For example '  batch = 50 ' gives cmd
     * 'batch = 50', eqi 6, com 'batch' and val '50'. A value that itself contains '=' stays whole,
     * so 'output=a=b' sets val to 'a=b'.
     */
    void handleLine(byte[] bytes, int offset, int len) throws IOException {
        String cmd = new String(bytes, 0, len, StandardCharsets.UTF_8).trim();
        String val;
        String com;
        int eqi = cmd.indexOf('=');
        // Without '=', the whole line is the command and val is empty. A valued command such as
        // 'sample' given alone then fails parseInt on the empty string, and the
        // NumberFormatException handler reports it.
        if(eqi < 0){
            // no value
            com = cmd;
            val = "";
        } else {
            com = cmd.substring(0, eqi).trim();
            val = cmd.substring(eqi+1).trim();
        }
        try {
            if(com.equals("exit")){
                writeLine("Goodbye!");
                // Only NumberFormatException is caught below, so this EOFException leaves
                // handleLine and reaches the caller after the farewell has been written.
                throw new EOFException();
            } else if(com.equals("")){
                // A blank or whitespace-only line produces no reply at all.
                return;
            } else if(com.equals("start")){
                if(agent.isRunning()){
                    writeLine("Profiler already running");
                } else {
                    agent.startProfiler();
                    writeLine("Profiler started");
                }
            } else if(com.equals("stop")){
                if(agent.isRunning()){
                    try {
                        agent.stopProfiler();
                    } catch(InterruptedException e) {
                        // Restores the interrupt flag so callers further up can still see it; the
                        // reply still says the profiler stopped.
                        Thread.currentThread().interrupt();
                    }
                    writeLine("Profiler stopped");
                } else {
                    writeLine("Profiler not running");
                }
            } else if(com.equals("restart")) {
                if(agent.isRunning()){
                    try {
                        agent.stopProfiler();
                    } catch(InterruptedException ie){
                        // The old sampler thread may still run, so no new profiler is started.
                        Thread.currentThread().interrupt();
                        writeLine("Profiler stopped");
                        return;
                    }
                    agent.startProfiler();
                    writeLine("Profiler restarted");
                } else {
                    // When nothing is running, restart reports that and then starts the profiler
                    // anyway, so it also serves as start.
                    writeLine("Profiler not running");
                    agent.startProfiler();
                    writeLine("Profiler started");
                }
            } else if(com.equals("status")) {
                if(agent.isRunning()){
                    writeLine("Profiler running");
                } else {
                    writeLine("Profiler stopped");
                }
                writeLine("    sample=" + agent.sampleInterval + " milliseconds");
                writeLine("    collect=" + agent.getCollectInterval() + " minutes");
                writeLine("    batch=" + agent.batchSize);
                writeLine("    output=" + agent.outputDir.getCanonicalPath());
                if(agent.isRunning() && agent.dirty){
                    writeLine("Settings have been changed since the profiler was last started.");
                    writeLine("You must restart the profiler in order for the changes to take effect.");
                }
            } else if(com.equals("help")){
                printHelp();
            } else if(com.equals("sample")) {
                // Each setter receives the parsed int. The reply then reads the value back from
                // the agent, so it shows what the agent holds after the call.
                agent.setSampleInterval(Integer.parseInt(val));
                writeLine("Success!  sample=" + agent.sampleInterval + " milliseconds");
            } else if(com.equals("collect")) {
                agent.setCollectInterval(Integer.parseInt(val));
                writeLine("Success!  collect=" + agent.getCollectInterval() + " minutes");
            } else if(com.equals("batch")) {
                agent.setBatchSize(Integer.parseInt(val));
                writeLine("Success!  batch=" + agent.batchSize);
            } else if(com.equals("output")) {
                File tmpOut;
                try {
                    // An empty value means the current directory. The path is made canonical
                    // first, so both the stored directory and the reply use the resolved absolute
                    // form.
                    tmpOut = new File((val.isEmpty() ? "." : val)).getCanonicalFile();
                } catch(IOException io){
                    writeLine("Unable to create output directory '"+val+"'");
                    return;
                }
                // A missing directory is created together with any missing parents; an existing
                // path that is not a directory falls through to the check below.
                if(!tmpOut.exists()){
                    if(!tmpOut.mkdirs()) {
                        writeLine("Unable to create output directory '"+val+"'");
                        return;
                    }
                }
                if(!tmpOut.isDirectory()){
                    writeLine("Location '"+val+"' is not a directory");
                    return;
                }
                agent.setOutputDir(tmpOut);
                writeLine("Success!  output=" + agent.outputDir.getCanonicalPath());
            } else {
                // Unknown commands echo the whole trimmed line, value included, and then print the
                // help text.
                writeLine("Unrecognised command '" + cmd + "'.");
                printHelp();
            }
        } catch(NumberFormatException nfe) {
            // val is empty here when the command had no '='.
            writeLine("Error processing command '" + cmd +"' - could not parse value: "+val);
        }
    }

    private void printHelp() throws IOException {
        writeLine("Supported commands are:");
        writeLine("    exit - to exit the command interface");
        writeLine("    start - start the profiler");
        writeLine("    stop - stop the profiler");
        writeLine("    restart - stop and then restart the profiler");
        writeLine("    status - display the current status of the profiler");
        writeLine("    help - display this help text");
        writeLine("    sample=<value> - set the sampling interval in milliseconds, " +
                "sensible values range from 20 ms to 1000 ms");
        writeLine("    collect=<value> - set the collection interval in minutes, " +
                "typical values range from 5 minutes to 60 minutes");
        writeLine("    batch=<value> - set the number of profiles to store in a single archive");
        writeLine("    output=<directory path> - set the directory to write the archives to, an empty value uses the current directory");
    }

    /**
     * Writes the text as UTF-8, ends it with CR LF and flushes after every line, so each reply
     * appears at once on a stream-backed terminal.
     */
    void writeLine(String str) throws IOException {
        output.write(str.getBytes(StandardCharsets.UTF_8));
        output.write('\r');
        output.write('\n');
        output.flush();
    }
}
