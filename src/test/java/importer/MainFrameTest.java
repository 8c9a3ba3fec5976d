/*
 * Drives the import window through Swing as a user would: the first two buttons open file
 * choosers, the third runs the import, and each answer appears in a modal message dialog. The
 * click helper posts a click to the event thread and polls for the dialog it opens. The choose and
 * answer helpers close that dialog and then wait for the clicking flag to clear. One SQLite target
 * is built once from schema.sql and seeded with one group. Access sources are built with Jackcess,
 * and results are read back through separate connections.
 */
package importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that Main starts, answering its choosers and dialogs as a user would.
 */
public class MainFrameTest {
    // ManagementSystem keeps the first path that it is given, so every import in the run uses it.
    private static final File TARGET = new File("target/test-base.sqlite").getAbsoluteFile();
    /**
     * Set before the click is posted and cleared on the event thread once doClick returns. The
     * dialog is modal, so doClick returns only after the dialog closes, and a false value means
     * the handler has finished. It is volatile because the test thread reads it.
     */
    private static volatile boolean clicking;

    @BeforeClass
    public static void makeTarget() throws Exception {
        // The file is recreated on every run so the schema starts empty. A missing file is simply
        // not deleted.
        TARGET.delete();
        // Whole-line "--" comments are stripped before the split, so their text is never executed.
        // Statements must not contain ";" inside themselves.
        String schema = new String(MainFrameTest.class.getResourceAsStream("/schema.sql").readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + TARGET);
             Statement st = con.createStatement()) {
            for (String sql : schema.split(";")) {
                // Pieces that are only whitespace are skipped, such as the one after the last ";".
                if (!sql.isBlank()) {
                    st.executeUpdate(sql);
                }
            }
            // This group has sort index 5, so imported groups must continue after it.
            st.executeUpdate("INSERT INTO prodgroups (name, sortind, owner) VALUES ('Old', 5, 0)");
        }
    }

    @Test
    public void startShowsWindow() throws Exception {
        Frame frame = start();
        assertTrue(frame.isShowing());
        // The buttons are the two choosers (indexes 0 and 1) followed by import (index 2).
        assertEquals(3, find(frame, JButton.class).size());
    }

    @Test
    public void choosersFillAndCancelClears() throws Exception {
        Frame frame = start();
        // Index 0 is the source and index 1 is the target. Cancelling a chooser empties the field
        // it had filled.
        for (int i = 0; i < 2; i++) {
            File file = new File("target/chosen" + i);
            choose(frame, i, file);
            assertEquals(file.getAbsolutePath(), find(frame, JTextField.class).get(i).getText());
            choose(frame, i, null);
            assertEquals("", find(frame, JTextField.class).get(i).getText());
        }
    }

    @Test
    public void importAppendsGroupsAndRelinksProducts() throws Exception {
        Frame frame = start();
        File source = source("full.mdb", true);
        choose(frame, 0, source);
        choose(frame, 1, TARGET);
        JButton doImport = find(frame, JButton.class).get(2);
        assertEquals("Импорт завершен", answer(doImport));
        // After a successful import the button is disabled, and the source file must no longer be
        // held open.
        assertFalse(doImport.isEnabled());
        assertFalse(isOpen(source));

        // The highest existing index is 5, so Fruit (Cod 10) gets 6 and Dishes (Cod 20) gets 7.
        assertEquals(Arrays.asList("Old 5", "Fruit 6", "Dishes 7"),
                rows("SELECT name, sortind FROM prodgroups ORDER BY sortind"));
        // Products must point at the new group ids. Lost has GroupCod 99, which matches no group,
        // so only three rows arrive. Salad keeps complex = 1, and extra is 0.
        assertEquals(Arrays.asList("Apple 0.5 Fruit 0 0", "Pear 0.5 Fruit 0 0", "Salad 0.5 Dishes 1 0"),
                rows("SELECT p.name, p.proteins, g.name, p.complex, p.extra FROM products p "
                        + "JOIN prodgroups g ON g.id = p.owner ORDER BY p.name"));
        assertEquals(Arrays.asList("3"), rows("SELECT count(*) FROM products"));
        // Source composition rows with Owner 3 (Salad's KeyField) must be owned by Salad's new id
        // in the target.
        assertEquals(Arrays.asList("Apple 100.0 Salad", "Pear 100.0 Salad"),
                rows("SELECT c.name, c.weight, p.name FROM composition c "
                        + "JOIN products p ON p.id = c.owner ORDER BY c.name"));
    }

    @Test
    public void importStopsOnSameOrMissingFileAndOnNoGroups() throws Exception {
        Frame frame = start();
        JButton doImport = find(frame, JButton.class).get(2);
        String badFiles = "Имена файлов источника и цели должны различаться\nИли файлы должны существовать";
        // Source and target are the same file.
        choose(frame, 0, TARGET);
        choose(frame, 1, TARGET);
        assertEquals(badFiles, answer(doImport));
        // A missing source gives the same message as identical files.
        choose(frame, 0, new File("target/missing.mdb"));
        assertEquals(badFiles, answer(doImport));
        choose(frame, 0, source("empty.mdb", false));
        assertEquals("Добавять нечего", answer(doImport));
        File noTables = new File("target/no-tables.mdb").getAbsoluteFile();
        noTables.delete();
        // This is an Access file with no tables, so opening Groups fails.
        Database.create(noTables).close();
        choose(frame, 0, noTables);
        assertTrue(answer(doImport).startsWith("Неудалось открыть таблицу Groups\n"));
        // The source must also be released after a failed import.
        assertFalse(isOpen(noTables));
    }

    private static Frame start() {
        // Frames from earlier tests are disposed so the search below finds only the new window.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        Main.main(new String[0]);
        return waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainFrame && f.isShowing()).findFirst().orElse(null));
    }

    /** Clicks the button on the event thread and returns the modal dialog that it opens. */
    private static JDialog click(JButton button) {
        clicking = true;
        SwingUtilities.invokeLater(() -> {
            button.doClick();
            clicking = false;
        });
        // Takes the first showing dialog, so only one dialog should be open at a time.
        return waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
    }

    /** Chooses the file with the i-th "..." button, or cancels the chooser when it is null. */
    private static void choose(Frame frame, int i, File file) throws Exception {
        JFileChooser chooser = find(click(find(frame, JButton.class).get(i)), JFileChooser.class).get(0);
        // Selection runs on the event thread. Approving or cancelling closes the chooser, which
        // lets doClick return.
        SwingUtilities.invokeAndWait(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // Keeps the next step from starting while the button's handler is still running.
        waitFor(() -> !clicking);
    }

    /** Clicks the button, closes the message dialog that it shows and returns its message. */
    private static String answer(JButton button) throws Exception {
        JDialog dialog = click(button);
        String message = find(dialog, JOptionPane.class).get(0).getMessage().toString();
        // Disposing the dialog lets the handler's modal call return, which in turn clears
        // clicking.
        SwingUtilities.invokeAndWait(dialog::dispose);
        waitFor(() -> !clicking);
        return message;
    }

    private static <T> T waitFor(Supplier<T> found) {
        for (int i = 0; i < 200; i++) {
            T value = found.get();
            // Returns the first value that is neither null nor Boolean.FALSE, so one helper waits
            // for both objects and conditions. It tries 200 times at 50 ms each, about 10 seconds,
            // then fails.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Searches depth-first in component order, which is why get(i) picks the i-th button. A
        // matching component is not searched further.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** Reads the target through a connection of its own, so only committed rows are seen. */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        // A fresh connection on each call.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + TARGET);
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Columns are joined by single spaces, for example "Apple 0.5 Fruit 0 0".
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(' ').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Whether this process still holds the file open, as Linux lists it under /proc/self/fd. */
    private static boolean isOpen(File file) {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compares the link text with the file's path, so both must be absolute, as the
                // sources and TARGET are.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getPath())) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
                // The descriptor was closed after the listing.
            }
        }
        return false;
    }

    /**
     * An Access base with the tables and columns that the import reads; with rows, two groups,
     * plain and complex products, a product of a missing group and a composition.
     */
    private static File source(String name, boolean withRows) throws Exception {
        // Made absolute so that isOpen can compare it with the descriptor links.
        File file = new File("target", name).getAbsoluteFile();
        file.delete();
        Database db = Database.create(file);
        Table groups = new TableBuilder("Groups").addColumn(new ColumnBuilder("Cod", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT)).toTable(db);
        // Products and Composition share the food columns, each followed by its own extra columns.
        Table products = food("Products").addColumn(new ColumnBuilder("Aggregate", DataType.BOOLEAN))
                .addColumn(new ColumnBuilder("GroupCod", DataType.LONG)).toTable(db);
        Table composition = food("Composition").addColumn(new ColumnBuilder("Owner", DataType.LONG)).toTable(db);
        if (withRows) {
            groups.addRow(10, "Fruit");
            groups.addRow(20, "Dishes");
            // Values are positional: Name, WH, FAT, UG, GI, Weigth, KeyField, Aggregate, GroupCod.
            products.addRow("Apple", 0.5, 0.0, 11.0, 30, 100.0, 1, false, 10);
            products.addRow("Pear", 0.5, 0.0, 10.0, 35, 100.0, 2, false, 10);
            products.addRow("Salad", 0.5, 1.0, 9.0, 40, 200.0, 3, true, 20);
            // GroupCod 99 has no group.
            products.addRow("Lost", 0.5, 0.0, 1.0, 10, 100.0, 4, false, 99);
            // Owner 3 is Salad's KeyField.
            composition.addRow("Apple", 0.5, 0.0, 11.0, 30, 100.0, 1, 3);
            composition.addRow("Pear", 0.5, 0.0, 10.0, 35, 100.0, 2, 3);
        }
        db.close();
        return file;
    }

    private static TableBuilder food(String table) {
        TableBuilder builder = new TableBuilder(table).addColumn(new ColumnBuilder("Name", DataType.TEXT));
        // These three columns are doubles, placed between Name and GI.
        for (String column : new String[] {"WH", "FAT", "UG"}) {
            builder.addColumn(new ColumnBuilder(column, DataType.DOUBLE));
        }
        return builder.addColumn(new ColumnBuilder("GI", DataType.LONG))
                .addColumn(new ColumnBuilder("Weigth", DataType.DOUBLE))
                .addColumn(new ColumnBuilder("KeyField", DataType.LONG));
    }
}
