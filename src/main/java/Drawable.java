/** Vending prices per item 0..15: normal, hacked. */
public interface Drawable {
    int[][] PriceTable = {
        {60, 40}, {50, 35}, {10, 5}, {30, 20}, {15, 10}, {15, 10}, {20, 15}, {20, 15},
        {25, 15}, {30, 20}, {30, 20}, {35, 25}, {40, 25}, {40, 25}, {50, 35}, {60, 40}};
}
