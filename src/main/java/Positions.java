// World anchor points (8.8 fixed) for the player's effect kinds 2 and 3.
class Positions {
    /**
     * 8.8 fixed point, as x >> 8 gives pixels: a value of 16384 is pixel 64.
     */
    static int firstX, firstY, secondX, secondY, thirdX, thirdY;
}
