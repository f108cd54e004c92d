/*
 * Stand-in for the company database server (SQL Server, which cannot run here). It registers a
 * JDBC driver for the URLs the app hands jTDS, "jdbc:jtds:sqlserver://" + host + "/" + database +
 * ";user=...;password=...;", answers only its own host, checks the login, and hands the SQL to an
 * in-memory H2 database in its SQL Server mode. It holds the common database with one
 * tb_company_<code> table per company and each company's own database with its result table.
 */
package com.dalverio.afm.United.host;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class CompanyDatabase implements Driver {
    private static final String PREFIX = "jdbc:jtds:sqlserver://";
    /** The columns of a result row, in the order the app inserts them. */
    private static final String RESULT_COLUMNS = "col_number VARCHAR(32), col_id_type VARCHAR(4), col_id_length VARCHAR(4), "
            + "col_id VARCHAR(32), col_img_type VARCHAR(8), col_img_size VARCHAR(16), col_img_data VARBINARY(1000000), "
            + "col_result VARCHAR(16), col_result_type VARCHAR(4), col_time VARCHAR(32), col_address1 VARCHAR(64), "
            + "col_service_date VARCHAR(32), col_address3 VARCHAR(64), col_count_normal VARCHAR(16), "
            + "col_remain_date VARCHAR(16), col_error_code VARCHAR(8), col_empty1 VARCHAR(8), col_empty2 VARCHAR(8), col_empty3 VARCHAR(8)";

    public final String host;
    private final String instance = "db" + System.identityHashCode(this) + "_";
    /** Database name (which is also its login) to password. */
    private final Map<String, String> logins = new HashMap<>();

    public CompanyDatabase(String host) throws SQLException {
        this.host = host;
        DriverManager.registerDriver(this);
    }

    /** The common database, which the app looks companies up in. */
    public void addCommonDatabase(String login, String password) {
        logins.put(login, password);
    }

    /** A company: its row in the common database, and its own database with an empty result table. */
    public void addCompany(String commonLogin, String code, String login, String password, String table) throws SQLException {
        logins.put(login, password);
        try (Connection common = open(commonLogin); Statement create = common.createStatement()) {
            create.execute("CREATE TABLE IF NOT EXISTS tb_company_" + code + " (col_company_db_ip VARCHAR(64), "
                    + "col_company_db_id VARCHAR(64), col_company_db_pw VARCHAR(64), col_company_tb_name VARCHAR(64))");
            try (PreparedStatement insert = common.prepareStatement("INSERT INTO tb_company_" + code + " VALUES (?, ?, ?, ?)")) {
                insert.setString(1, host);
                insert.setString(2, login);
                insert.setString(3, password);
                insert.setString(4, table);
                insert.executeUpdate();
            }
        }
        try (Connection company = open(login); Statement create = company.createStatement()) {
            create.execute("CREATE TABLE " + table + " (" + RESULT_COLUMNS + ")");
        }
    }

    /** A connection to one of the databases, as the server itself sees it. */
    public Connection open(String database) throws SQLException {
        return new org.h2.Driver().connect("jdbc:h2:mem:" + instance + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", new Properties());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String[] parts = url.substring(PREFIX.length() + host.length() + 1).split(";");
        String database = parts[0];
        Map<String, String> properties = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            if (pair.length == 2) properties.put(pair[0], pair[1]);
        }
        String user = properties.get("user");
        if (!database.equals(user) || !logins.containsKey(database) || !logins.get(database).equals(properties.get("password"))) {
            throw new SQLException("Login failed for user '" + user + "'.");
        }
        return open(database);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX + host + "/");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
