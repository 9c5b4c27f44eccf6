/*
 * Serves one command interface client: it sends a greeting and a prompt, gathers bytes into a line
 * buffer and hands each newline-terminated line to CommandInterface, then prompts again. The
 * session ends at end of stream or on an I/O error, and the socket is then always closed and
 * removed from the server's connection list.
 */
package nz.co.dalralix.david.agent;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

final class ConnectionHandler implements Runnable {
    private Socket socket;
    private CommandServer server;

    ConnectionHandler(CommandServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            var interf = new CommandInterface(server.agent, socket.getInputStream(), socket.getOutputStream());
            // Lines are capped at 1024 bytes; a longer line throws and ends the session.
            var cmd = new byte[1024];
            var pos = 0;
            interf.writeLine("Welcome to the Gin Agent Command Interface - type 'help' for a list of commands.");
            interf.output.write(CommandInterface.prompt);
            interf.output.flush();
            for (int v; (v = interf.input.read()) >= 0; ) {
                var b = (byte)v;
                // The newline itself is not passed on, but any other byte, such as a carriage
                // return, stays in the line.
                if (b == '\n') {
                    interf.handleLine(cmd, 0, pos);
                    pos = 0;
                    interf.output.write(CommandInterface.prompt);
                    interf.output.flush();
                } else if (pos == cmd.length) {
                    throw new IOException("Command exceeded maximum length");
                } else {
                    cmd[pos++] = b;
                }
            }
        } catch (EOFException ignored) { // socket closed by client
        } catch (IOException ex) {
            // A "Socket closed" message marks a socket closed from this side, as
            // CommandServer.stop does, and is not logged as an error.
            if (!"Socket closed".equals(ex.getMessage()))
                server.log.write("ERROR", "Error processing command: " + ex.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) { }
            server.removeConnection(socket);
        }
    }
}
