interface  LimitConstants{

    /**
     * Each value is the literal passed through MathUtil.scale, so it depends on the scale in
     * effect when the interface initializes.
     */
    public static final int absThree = 1 * MathUtil.scale(Math.abs(3));
    public static final int absTwentyOne = 1 * MathUtil.scale(Math.abs(21));
    public static final int absOne = 1 * MathUtil.scale(Math.abs(1));
    public static final int absTwelve = 1 * MathUtil.scale(Math.abs(12));
    public final static int absTwoFirst = 1 * MathUtil.scale(Math.abs(2));
    public final static int absTwoSecond = 1 * MathUtil.scale(Math.abs(2));
    public final static int absNine = 1 * MathUtil.scale(Math.abs(9));
    public static final int absFour = 1 * MathUtil.scale(Math.abs(4));
    public static final int absSixty = 1 * MathUtil.scale(Math.abs(60));
    public static final int absEighty = 1 * MathUtil.scale(Math.abs(80));
    public static final int absSeventy = 1 * MathUtil.scale(Math.abs(70));
    /**
     * Math.abs and the factor 1 do not change these positive literals.
     */
    public static final int absOneTwentyThree = 1 * MathUtil.scale(Math.abs(123));
    public final int absEightHundredEight = 1 * MathUtil.scale(Math.abs(808));
    public final static int absFourSixtyFive = 1 * MathUtil.scale(Math.abs(465));
    public static final int absFourEighty = 1 * MathUtil.scale(Math.abs(480));

    int absFourFiftyEight = 1 * MathUtil.scale(Math.abs(458));
    int absThreeSeventyEight = 1 * MathUtil.scale(Math.abs(378));
    int absFourThirtyFive = 1 * MathUtil.scale(Math.abs(435));

    /**
     * Camera look-ahead: the hero's distance from the view's left or top edge when it faces
     * right, left, down or up (the view is 128 by 160 pixels).
     */
    int LIMIT_LEFT = 1 * MathUtil.scale(40);
    int LIMIT_RIGHT = 1 * MathUtil.scale(88);
    int LIMIT_TOP = 1 * MathUtil.scale(56);
    int LIMIT_BOTTOM = 1 * MathUtil.scale(104);



}
