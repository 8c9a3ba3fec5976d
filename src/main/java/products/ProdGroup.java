package products;

/**
 * A product group: its id, its name and its place in the list of groups.
 */
public class ProdGroup {
    private int id;
    private String name;
    private int sortInd;

    public ProdGroup(int id, String name, int sortInd) {
        this.id = id;
        this.name = name;
        this.sortInd = sortInd;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSortInd() {
        return sortInd;
    }

    public void setSortInd(int sortInd) {
        this.sortInd = sortInd;
    }
}
