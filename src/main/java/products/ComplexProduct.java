package products;

/**
 * One row of a complex product's composition; its owner is the complex product's id.
 */
public class ComplexProduct extends ProductInBase {
    public ComplexProduct(String name, float proteins, float fat, float carbohydrates, int gi,
                          float weight, int id, int owner) {
        super(name, proteins, fat, carbohydrates, gi, weight, id, false, owner, 0);
    }
}
