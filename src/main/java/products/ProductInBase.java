package products;

/**
 * A product of the base. A complex product is made of others; its composition rows name it as
 * their owner. The owner of a product is its group.
 */
public class ProductInBase {
    private String name;
    private float proteins;
    private float fat;
    private float carbohydrates;
    private int gi;
    private float weight;
    private int id;
    private boolean complex;
    private int owner;
    // The tenth value, 0 from the importer, is kept as given and written to its own column.
    private int extra;

    public ProductInBase(String name, float proteins, float fat, float carbohydrates, int gi,
                         float weight, int id, boolean complex, int owner, int extra) {
        this.name = name;
        this.proteins = proteins;
        this.fat = fat;
        this.carbohydrates = carbohydrates;
        this.gi = gi;
        this.weight = weight;
        this.id = id;
        this.complex = complex;
        this.owner = owner;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public float getProteins() {
        return proteins;
    }

    public float getFat() {
        return fat;
    }

    public float getCarbohydrates() {
        return carbohydrates;
    }

    public int getGi() {
        return gi;
    }

    public float getWeight() {
        return weight;
    }

    public int getId() {
        return id;
    }

    public boolean isComplex() {
        return complex;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getExtra() {
        return extra;
    }
}
