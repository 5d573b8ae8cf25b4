/**
 * The player's pose tables, one row per pose (facing) 0..15. Poses 0..3 walk left, right, down
 * and up; 4..15 strafe while keeping a base direction.
 */
public interface Listener {
    /**
     * Per pose: step dx, dy in pixels; base direction (0 left, 1 right, 2 down, 3 up); draw flags;
     * camera home x, y on the screen; first walking animation of sheet 3072; shot angle (0 right,
     * 90 up, 180 left, 270 down, as cosScaled/sinScaled read it).
     */
    int[][] SpriteData = {
        {-2, 0, 0, 0, 108, 120, 36, 180}, {2, 0, 1, 0, 68, 120, 45, 0},
        {0, 2, 2, 0, 88, 80, 54, 270}, {0, -2, 3, 0, 88, 150, 63, 90},
        {-2, 0, 3, 0, 88, 150, 72, 90}, {2, 0, 3, 0, 88, 150, 81, 90},
        {-2, 0, 2, 0, 88, 80, 90, 270}, {2, 0, 2, 0, 88, 80, 99, 270},
        {0, -2, 0, 0, 108, 120, 108, 180}, {0, 2, 0, 0, 108, 120, 117, 180},
        {0, -2, 1, 0, 68, 120, 126, 0}, {0, 2, 1, 0, 68, 120, 135, 0},
        {2, 0, 0, 0, 108, 120, 144, 180}, {-2, 0, 1, 0, 68, 120, 153, 0},
        {0, 2, 3, 0, 88, 150, 162, 90}, {0, -2, 2, 0, 88, 80, 171, 270}};
    /**
     * Per pose: two tile probes x1, y1, x2, y2 at the leading edge of the 16x8 footprint, then the
     * box x, y, w, h just ahead of that edge, where an enemy stops the step (checkEnemyHit), all
     * relative to the player's foot point.
     */
    int[][] HitBoxes = {
        {-8, -7, -8, -1, -12, -8, 4, 8}, {7, -7, 7, -1, 8, -8, 4, 8},
        {-7, 0, 6, 0, -8, 0, 16, 4}, {-7, -8, 6, -8, -8, -12, 16, 4},
        {-8, -7, -8, -1, -12, -8, 4, 8}, {7, -7, 7, -1, 8, -8, 4, 8},
        {-8, -7, -8, -1, -12, -8, 4, 8}, {7, -7, 7, -1, 8, -8, 4, 8},
        {-7, -8, 6, -8, -8, -12, 16, 4}, {-7, 0, 6, 0, -8, 0, 16, 4},
        {-7, -8, 6, -8, -8, -12, 16, 4}, {-7, 0, 6, 0, -8, 0, 16, 4},
        {7, -7, 7, -1, 8, -8, 4, 8}, {-8, -7, -8, -1, -12, -8, 4, 8},
        {-7, 0, 6, 0, -8, 0, 16, 4}, {-7, -8, 6, -8, -8, -12, 16, 4}};
    /** Per pose: x, y of the touch box in front of the player. */
    int[][] poseHitOffsets = {
        {-14, 0}, {4, 0}, {-5, 6}, {-5, -14}, {-5, -14}, {-5, -14}, {-5, 6}, {-5, 6},
        {-14, 0}, {-14, 0}, {4, 0}, {4, 0}, {-14, 0}, {4, 0}, {-5, -14}, {-5, 6}};
    int[][] offsets = poseHitOffsets;
    /** Per base direction: the hand's x, y for selections 0..7. */
    byte[][] handOffsets = {
        {-10, -16, -10, -16, -10, -16, -10, -16, -10, -16, -10, -16, -10, -16, -10, -16},
        {10, -16, 10, -16, 10, -16, 10, -16, 10, -16, 10, -16, 10, -16, 10, -16},
        {4, -12, 4, -12, 4, -12, 4, -12, 4, -12, 4, -12, 4, -12, 4, -12},
        {-4, -24, -4, -24, -4, -24, -4, -24, -4, -24, -4, -24, -4, -24, -4, -24}};
    byte[][] HeldOffsets = handOffsets;
    byte[][] stepDeltas = handOffsets;
}
