package manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import products.ComplexProduct;

/**
 * Appends the composition rows of complex products to the target base.
 */
public class ComplexManager {
    private Connection con;

    public ComplexManager(String path) {
        con = ManagementSystem.getInstance(path).getConnection();
    }

    /**
     * Inserts each row under the given complex product id and commits them.
     */
    public void addComplexProducts(Vector<ComplexProduct> rows, int productId) {
        try (PreparedStatement st = con.prepareStatement("INSERT INTO composition (name, proteins, "
                + "fat, carbohydrates, gi, weight, owner) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (ComplexProduct row : rows) {
                ProductManager.setValues(st, row, productId);
                st.executeUpdate();
            }
            con.commit();
        }
        catch (SQLException e) {
            ManagementSystem.showError(e);
        }
    }
}
