interface SizeConstants {
    /** Side of a map cell, 8 pixels, in fixed point. */
    public static final int CELL_SIZE = MathUtil.toFixed(8);

}
