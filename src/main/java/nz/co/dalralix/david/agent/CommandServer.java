/*
 * Runs the text command interface on a server socket: start binds it and launches a daemon
 * listener thread, which hands each client to its own handler thread. The connections list is
 * shared by the listener, the handlers and stop, always under its own monitor. stop closes the
 * server socket, which ends the listener, waits for it, then closes every client still open.
 */
package nz.co.dalralix.david.agent;

import nz.co.dalralix.david.sampling.ConsoleLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class CommandServer {
    final ConsoleLog log;
    final Agent agent;
    private final int port;
    private final String bindAddress;
    final ServerSocket serverSocket;
    private Thread listenerThread;
    /**
     * List of open client sockets, guarded by its own monitor. The listener adds to it and
     * each handler removes its own socket.
     */
    final List<Socket> connections = new ArrayList<>();

    public CommandServer(ConsoleLog log, Agent agent, String bindAddress, int port) throws IOException {
        this.log = log;
        this.agent = agent;
        this.bindAddress = bindAddress;
        this.port = port;
        // The socket is created unbound, so no port is taken until start.
        this.serverSocket = new ServerSocket();
    }

    public final void start() throws IOException {
        // Only the first call binds and starts the listener; later calls do nothing.
        if (listenerThread == null) {
            // A null bind address binds to the wildcard address on every interface.
            serverSocket.bind(bindAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port));
            listenerThread = new Thread(new ConnectionListener(this), "Command Interface Connection Listener");
            // As a daemon the listener does not keep the JVM alive at exit.
            listenerThread.setDaemon(true);
            listenerThread.start();
        }
    }
    protected final void removeConnection(Socket socket) {
        synchronized (connections) {
            connections.remove(socket);
        }
    }

    public final void stop() throws IOException, InterruptedException {
        // Closing first makes the pending accept fail, which ends the listener loop so the join
        // can return.
        serverSocket.close();
        if (listenerThread != null) {
            listenerThread.join();
        }
        // Closing a client ends its handler's read loop; that handler then waits on this monitor
        // in removeConnection until the loop here is done.
        synchronized (connections) {
            for (var conn : connections) {
                try {
                    conn.close();
                } catch (IOException ignored) { }
            }
        }
    }
}
