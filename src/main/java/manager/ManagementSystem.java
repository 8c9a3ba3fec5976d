/*
 * Opens and shares one SQLite JDBC connection for the program, created by the first getInstance
 * call with auto-commit turned off. The connection is kept in a static field, so static helpers
 * reach it without an instance. Failures are shown in a Swing error dialog and printed, not
 * thrown.
 */
package manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class ManagementSystem {
    /**
     * Stays null if opening failed, and later calls then fail on it.
     */
    private static Connection con;
    private static ManagementSystem instance = null;

    private ManagementSystem(String path) {
        try {
            Class.forName("org.sqlite.JDBC");
            con = DriverManager.getConnection("jdbc:sqlite:" + path);
            // Changes made through this connection take effect only after an explicit commit.
            con.setAutoCommit(false);
        }
        catch (ClassNotFoundException e) {
            showError(e);
        }
        catch (SQLException e) {
            JOptionPane.showMessageDialog(null,
                    "Произошла ошибка при доступе к файлу базы данных\n" + e.getLocalizedMessage() +
                            "\nНеиспользуйте в пути к БД base.sqlite русские символы",
                    "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    public static synchronized ManagementSystem getInstance(String path) {
        // The path counts only on the first call; later calls return the same instance whatever
        // path they pass.
        if (instance == null) {
            instance = new ManagementSystem(path);
        }
        return instance;
    }

    public Connection getConnection() {
        return con;
    }

    /**
     * SQLite's id of the row that the last insert through the one connection added.
     */
    static int getLastInsertedId() {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
            return rs.getInt(1);
        }
        catch (SQLException e) {
            showError(e);
            // Zero is returned when the query fails.
            return 0;
        }
    }

    static void showError(Exception e) {
        JOptionPane.showMessageDialog(null,
                "Произошла ошибка\n" + e.getLocalizedMessage(),
                "Ошибка",
                JOptionPane.ERROR_MESSAGE);
        e.printStackTrace();
    }
}
