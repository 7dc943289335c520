package jp.or.fennerex.efdb.importer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * MySQLへの接続・切断
 *
 */
class MySql {

    private static Connection sConnection;
    private static final BooleanProperty sIsConnectedProperty = new SimpleBooleanProperty(false);

    static ReadOnlyBooleanProperty isConnectedProperty() {
        return sIsConnectedProperty;
    }

    static boolean isConnected() {
        return sIsConnectedProperty.get();
    }

    static Connection getConnection(String serverName, int port,
            String dbName, String user, String pwd) throws SQLException {
        // Any earlier connection is closed first, so at most one connection is ever held. The flag
        // goes false, then true, and posted updates keep that order. User and password are handed
        // to the driver apart from the address, so characters such as & or # stay theirs.
        disconnect();
        final String url = new StringBuilder("jdbc:mysql://")
                .append(serverName).append(":").append(port).append("/").append(dbName)
                .append("?zeroDateTimeBehavior=convertToNull")
                .toString();
        // Login timeout is a process-wide DriverManager setting, in seconds. DatabaseManager sets
        // it to 5 before its own logins.
        DriverManager.setLoginTimeout(10);
        sConnection = DriverManager.getConnection(url, user, pwd);
        setIsConnected(true);
        return sConnection;
    }

    static Connection getConnection() throws SQLException {
        // A connection is returned only if it is open and answers a validity check within 5
        // seconds; otherwise the caller must reconnect.
        if (sConnection != null && !sConnection.isClosed() && sConnection.isValid(5)) {
            return sConnection;
        }
        throw new SQLException("There is no active connection");
    }

    private static void setIsConnected(boolean connected) {
        // Listeners may be bound to UI nodes, so the property is changed only on the FX thread.
        // From other threads the change is posted, and isConnected() can still return the old
        // value for a while.
        if (Platform.isFxApplicationThread()) {
            sIsConnectedProperty.set(connected);
        } else {
            Platform.runLater(() -> sIsConnectedProperty.set(connected));
        }
    }

    static void disconnect() {
        // A connection that fails to close is dropped all the same.
        try {
            if (sConnection != null && !sConnection.isClosed()) {
                sConnection.close();
            }
        } catch (SQLException e) {
        } finally {
            sConnection = null;
            setIsConnected(false);
        }
    }

}
