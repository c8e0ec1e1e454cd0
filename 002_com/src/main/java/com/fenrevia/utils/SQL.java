package com.fenrevia.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

import org.jpedal.utils.LogWriter;

/**
 * Writes stories, texts and images to a database through JDBC. The driver class and the
 * connection URL come from the configuration; values always go in as parameters.
 */
public class SQL {

    private final String url, alternateUrl, user, password, driver;

    private final String textTable, imageTable;

    /** failures on url before the alternate url is tried */
    private final int escalator;

    /** option letters that keep the output on url */
    private final String nonEscalatorFlags, options;

    /**
     * a writer of single texts and images (writeText, writeImage) into textTable and imageTable,
     * each a table of (name, data)
     */
    public SQL(String url, String user, String password, String driver, boolean unicode, String textTable, String imageTable) {
        // This form never escalates: the alternate url is empty and escalator is 0, so insertSQL
        // stays on url.
        this("", url, "", 0, "", user, password, driver, textTable, imageTable);
    }

    /**
     * a writer of stories (insertSQL) and users (trackUsers); after escalator failed attempts the
     * alternate url is used, unless the options hold one of the non-escalator flags
     */
    public SQL(boolean unicode, String options, String url, String alternateUrl, int escalator, String nonEscalatorFlags,
               String user, String password, String driver, String prefix, boolean client) {
        // The tables here are always pdf_text and pdf_images; prefix, unicode and client are not
        // kept.
        this(options, url, alternateUrl, escalator, nonEscalatorFlags, user, password, driver, "pdf_text", "pdf_images");
    }

    private SQL(String options, String url, String alternateUrl, int escalator, String nonEscalatorFlags,
                String user, String password, String driver, String textTable, String imageTable) {
        // Null options, alternate url and flags become "", so insertSQL can test them without null
        // checks.
        this.options = options == null ? "" : options;
        this.url = url;
        this.alternateUrl = alternateUrl == null ? "" : alternateUrl;
        this.escalator = escalator;
        this.nonEscalatorFlags = nonEscalatorFlags == null ? "" : nonEscalatorFlags;
        this.user = user;
        this.password = password;
        this.driver = driver;
        this.textTable = textTable;
        this.imageTable = imageTable;
    }

    private Connection connect(String address) throws Exception {
        // The driver class is loaded only when one is named; with a blank driver, DriverManager
        // must find one by itself.
        if (driver != null && driver.trim().length() > 0) {
            Class.forName(driver.trim());
        }
        return DriverManager.getConnection(address, user, password);
    }

    /**
     * makes sure the tracking table exists and records this user and version in it; false when the
     * database cannot be written
     */
    public boolean trackUsers(String table, String version) {
        try (Connection c = connect(url)) {
            try (Statement s = c.createStatement()) {
                // A table name cannot be a ? parameter, so table goes into the statement text as
                // given.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                        + " (user_name VARCHAR(100), host VARCHAR(255), version VARCHAR(40), started TIMESTAMP)");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " (user_name, host, version, started) VALUES (?, ?, ?, ?)")) {
                // Each call adds a row; nothing checks for earlier rows of the same user or host.
                p.setString(1, System.getProperty("user.name"));
                p.setString(2, java.net.InetAddress.getLocalHost().getHostName());
                p.setString(3, version);
                p.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
                p.executeUpdate();
            }
            return true;
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " tracking users in " + table);
            return false;
        }
    }

    /**
     * runs the statement, whose ? markers take values in order (names and variables name them), up
     * to tries times with delay seconds between; true once it succeeds
     */
    public boolean insertSQL(Vector names, Vector values, Vector variables, String statement, int tries, int delay) {
        // Escalation needs an alternate url, and any option letter found in nonEscalatorFlags
        // keeps every attempt on url.
        boolean mayEscalate = alternateUrl.length() > 0;
        for (int i = 0; i < nonEscalatorFlags.length(); i++) {
            if (options.indexOf(nonEscalatorFlags.charAt(i)) != -1) {
                mayEscalate = false;
            }
        }
        // At least one attempt is made, even when tries is 0 or negative.
        for (int attempt = 0; attempt < Math.max(tries, 1); attempt++) {
            // With escalator 2 and tries 4, attempts 1 and 2 go to url and attempts 3 and 4 to the
            // alternate url.
            String address = mayEscalate && attempt >= escalator ? alternateUrl : url;
            try (Connection c = connect(address); PreparedStatement p = c.prepareStatement(statement)) {
                // Values are bound in order as strings; names goes only into the log message, and
                // variables is not read here.
                for (int i = 0; i < values.size(); i++) {
                    p.setString(i + 1, (String) values.elementAt(i));
                }
                p.executeUpdate();
                return true;
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " inserting " + names + " (attempt " + (attempt + 1) + " on " + address + ")");
                // There is no pause after the last attempt, so a failed call takes about (tries -
                // 1) * delay seconds.
                if (attempt + 1 < tries) {
                    new sleep(delay);
                }
            }
        }
        return false;
    }

    /** stores the text under name in the text table */
    public boolean writeText(String name, String text) {
        return write(textTable, name, text, null);
    }

    /** stores the encoded image under name in the image table */
    public boolean writeImage(String name, byte[] image) {
        return write(imageTable, name, null, image);
    }

    private boolean write(String table, String name, String text, byte[] bytes) {
        // The column type only matters when the table is created; an existing table keeps its own
        // type.
        String type = bytes == null ? "TEXT" : (url.startsWith("jdbc:postgresql") ? "BYTEA" : "LONGBLOB");
        try (Connection c = connect(url)) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (name VARCHAR(255), data " + type + ")");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " (name, data) VALUES (?, ?)")) {
                p.setString(1, name);
                // A null bytes array selects text, so writeText with null text still writes a text
                // row.
                if (bytes == null) {
                    p.setString(2, text);
                } else {
                    p.setBytes(2, bytes);
                }
                p.executeUpdate();
            }
            return true;
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing " + name + " to " + table);
            return false;
        }
    }
}
