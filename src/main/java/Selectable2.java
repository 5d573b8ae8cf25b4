/** The puzzle's pipe pieces 0..11: the direction water leaves by for each entry direction (0 right, 1 left, 2 down, 3 up), -1 blocked. */
public interface Selectable2 {
    int[][] pipeExits = {
        {-1, -1, 2, 3}, {0, 1, -1, -1}, {3, -1, 1, -1}, {2, -1, -1, 1}, {-1, 3, 0, -1},
        {-1, 2, -1, 0}, {-1, -1, 2, 3}, {0, 1, -1, -1}, {-1, -1, 2, 3}, {0, 1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}};
}
