/** Prices of the tonics 0..16 at the upgrade station. */
public interface Selectable {
    int[] ITEM_COSTS = {40, 40, 60, 60, 60, 60, 40, 80, 80, 80, 80, 100, 100, 100, 120, 120, 150};
}
