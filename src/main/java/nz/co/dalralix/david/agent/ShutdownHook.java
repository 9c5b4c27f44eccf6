/*
 * Runs at JVM shutdown to stop the command server, when there is one, and then the profiler,
 * ignoring failures so that the second step still runs.
 */
package nz.co.dalralix.david.agent;

import nz.co.dalralix.david.sampling.ConsoleLog;

final class ShutdownHook extends Thread {
    private ConsoleLog log;
    private CommandServer commandServer;
    private Agent agent;

    ShutdownHook(String name, ConsoleLog log, CommandServer commandServer, Agent agent) {
        super(name);
        this.log = log;
        this.commandServer = commandServer;
        this.agent = agent;
    }

    @Override
    public final void run() {
        log.info("JVM shutting down");
        try {
            // A failure stopping the server is swallowed so that the profiler is still stopped.
            if (commandServer != null)
                commandServer.stop();
        } catch (Exception ignored) { }
        try {
            agent.stopProfiler();
        } catch (InterruptedException ignored) { }
    }
}
