package com.dalverio.afm.United.component;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a SQL Server connection with jTDS. The url is what follows "jdbc:jtds:sqlserver://",
 * e.g. "host/db;user=id;password=pw;".
 */
public class ConnectionDB {
    private static final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";
    private static final String URL_PREFIX = "jdbc:jtds:sqlserver://";

    private final String TAG = this.getClass().getSimpleName();
    private String lastErrMsg = "";

    /**
     * Returns null on failure; getLastErrMsg() then tells why.
     */
    public Connection getConnection(String url) {
        try {
            Class.forName(DRIVER);
            return DriverManager.getConnection(URL_PREFIX + url);
        } catch (ClassNotFoundException | SQLException e) {
            lastErrMsg = String.valueOf(e.getMessage());
            Log.d(TAG, lastErrMsg);
            return null;
        }
    }

    public String getLastErrMsg() {
        return lastErrMsg;
    }
}
