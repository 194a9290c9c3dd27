interface SizeConstants {
    /**
     * The value passes through MathUtil.scale; the constant is not simply 8.
     */
    public static final int absEight = MathUtil.scale(8);

}
