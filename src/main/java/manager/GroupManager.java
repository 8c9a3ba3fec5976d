package manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import products.ProdGroup;

/**
 * Reads and appends the groups of the target base; each insert is committed at once.
 */
public class GroupManager {
    private Connection con;

    public GroupManager(String path) {
        con = ManagementSystem.getInstance(path).getConnection();
    }

    /**
     * The groups that hold the given owner, in ascending sort index.
     */
    public Vector<ProdGroup> getGroups(int owner) {
        Vector<ProdGroup> groups = new Vector<ProdGroup>();
        try (PreparedStatement st = con.prepareStatement(
                "SELECT id, name, sortind FROM prodgroups WHERE owner = ? ORDER BY sortind")) {
            st.setInt(1, owner);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                groups.add(new ProdGroup(rs.getInt(1), rs.getString(2), rs.getInt(3)));
            }
        }
        catch (SQLException e) {
            ManagementSystem.showError(e);
        }
        return groups;
    }

    /**
     * Inserts the group's name and sort index under the given owner; the base gives its new id.
     */
    public void addGroup(ProdGroup group, int owner) {
        try (PreparedStatement st = con.prepareStatement(
                "INSERT INTO prodgroups (name, sortind, owner) VALUES (?, ?, ?)")) {
            st.setString(1, group.getName());
            st.setInt(2, group.getSortInd());
            st.setInt(3, owner);
            st.executeUpdate();
            con.commit();
        }
        catch (SQLException e) {
            ManagementSystem.showError(e);
        }
    }

    public int getLastInsertedId() {
        return ManagementSystem.getLastInsertedId();
    }
}
