/*
 * Accepts command interface clients on the server's socket in a loop, registering each socket in
 * the shared connections list before starting a handler thread for it. The loop ends on the first
 * I/O error other than a timeout, after which the server socket is closed and the close is logged.
 */
package nz.co.dalralix.david.agent;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class ConnectionListener implements Runnable {
    private CommandServer server;

    ConnectionListener(CommandServer server) {
        this.server = server;
    }

    @Override
    public final void run() {
        server.log.info("Listening for profiler command interface connections on: " + server.serverSocket.getLocalSocketAddress());
        try {
            while (true) {
                try {
                    var socket = server.serverSocket.accept();
                    // The socket is listed before its handler starts, so the handler's later
                    // removeConnection always finds it.
                    synchronized (server.connections) {
                        server.connections.add(socket);
                    }
                    // The handler thread is not marked daemon but inherits that status from this
                    // daemon thread.
                    var th = new Thread(new ConnectionHandler(server, socket), "Command Interface Connection Handler");
                    th.start();
                } catch (SocketTimeoutException ignored) {
                } catch (IOException ex) {
                    // "Socket closed" is the expected result of CommandServer.stop and is not
                    // logged.
                    if (!"Socket closed".equals(ex.getMessage()))
                        server.log.write("ERROR", "Error accepting command interface connection: " + ex.getMessage());
                    break;
                }
            }
        } finally {
            try {
                // Closed here too, so the port is released even when the loop ends on an accept
                // error.
                server.serverSocket.close();
            } catch (IOException ignored ) { }
            server.log.info("Profiler command interface closed");
        }
    }
}
