interface  LimitConstants{

    /**
     * Pixel distances in fixed point. ActorLogic.fillBoundingBox builds a unit's wide box from
     * them: BOX_LENGTH by BOX_THICKNESS, wide when facing left or right and tall otherwise.
     */
    public static final int BOX_THICKNESS = MathUtil.toFixed(3);
    public static final int BOX_LENGTH = MathUtil.toFixed(21);
    public static final int BOX_MARGIN = MathUtil.toFixed(1);
    public static final int WIDE_BOX_SHIFT_X = MathUtil.toFixed(12);
    public final static int WIDE_BOX_SHIFT_Y = MathUtil.toFixed(2);
    public final static int TALL_BOX_SHIFT_X = MathUtil.toFixed(2);
    public final static int TALL_BOX_SHIFT_Y = MathUtil.toFixed(9);
    public static final int TALL_BOX_TRIM = MathUtil.toFixed(4);
    public static final int absSixty = MathUtil.toFixed(60);
    public static final int absEighty = MathUtil.toFixed(80);
    public static final int absSeventy = MathUtil.toFixed(70);
    public static final int absOneTwentyThree = MathUtil.toFixed(123);
    public final int absEightHundredEight = MathUtil.toFixed(808);
    public final static int absFourSixtyFive = MathUtil.toFixed(465);
    public static final int absFourEighty = MathUtil.toFixed(480);

    int absFourFiftyEight = MathUtil.toFixed(458);
    int absThreeSeventyEight = MathUtil.toFixed(378);
    int absFourThirtyFive = MathUtil.toFixed(435);

    /**
     * Camera look-ahead: the hero's distance from the view's left or top edge when it faces
     * right, left, down or up (the view is 128 by 160 pixels).
     */
    int LIMIT_LEFT = MathUtil.toFixed(40);
    int LIMIT_RIGHT = MathUtil.toFixed(88);
    int LIMIT_TOP = MathUtil.toFixed(56);
    int LIMIT_BOTTOM = MathUtil.toFixed(104);



}
