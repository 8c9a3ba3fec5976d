package manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import products.ProductInBase;

/**
 * Appends products to the target base; each call commits what it inserted.
 */
public class ProductManager {
    private Connection con;

    public ProductManager(String path) {
        con = ManagementSystem.getInstance(path).getConnection();
    }

    /**
     * Inserts each product under the given group id.
     */
    public void addCollectionProducts(Vector<ProductInBase> products, int groupId) {
        addProducts(products, groupId);
    }

    /**
     * Inserts one product under its owner group.
     */
    public void addProdInBase(ProductInBase product) {
        addProducts(Collections.singletonList(product), product.getOwner());
    }

    public int getLastInsertedId() {
        return ManagementSystem.getLastInsertedId();
    }

    private void addProducts(List<ProductInBase> products, int groupId) {
        try (PreparedStatement st = con.prepareStatement("INSERT INTO products (name, proteins, fat, "
                + "carbohydrates, gi, weight, owner, complex, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (ProductInBase product : products) {
                setValues(st, product, groupId);
                st.setBoolean(8, product.isComplex());
                st.setInt(9, product.getExtra());
                st.executeUpdate();
            }
            con.commit();
        }
        catch (SQLException e) {
            ManagementSystem.showError(e);
        }
    }

    /**
     * Sets the first seven parameters: the values that products and composition rows share, then
     * the owner.
     */
    static void setValues(PreparedStatement st, ProductInBase product, int owner) throws SQLException {
        st.setString(1, product.getName());
        st.setFloat(2, product.getProteins());
        st.setFloat(3, product.getFat());
        st.setFloat(4, product.getCarbohydrates());
        st.setInt(5, product.getGi());
        st.setFloat(6, product.getWeight());
        st.setInt(7, owner);
    }
}
