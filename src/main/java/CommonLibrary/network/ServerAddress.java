/*
 * An immutable host and port pair; the constructor stores both as given, without checking the host
 * or the port range.
 */
package CommonLibrary.network;

/**
 * The host and port of a server to connect to.
 */
public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
