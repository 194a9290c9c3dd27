interface  LimitConstants{

    /**
     * Each value is the literal passed through MathUtil.scale, so it depends on the scale in
     * effect when the interface initializes.
     */
    public static final int absThree = MathUtil.scale(3);
    public static final int absTwentyOne = MathUtil.scale(21);
    public static final int absOne = MathUtil.scale(1);
    public static final int absTwelve = MathUtil.scale(12);
    public final static int absTwoFirst = MathUtil.scale(2);
    public final static int absTwoSecond = MathUtil.scale(2);
    public final static int absNine = MathUtil.scale(9);
    public static final int absFour = MathUtil.scale(4);
    public static final int absSixty = MathUtil.scale(60);
    public static final int absEighty = MathUtil.scale(80);
    public static final int absSeventy = MathUtil.scale(70);
    public static final int absOneTwentyThree = MathUtil.scale(123);
    public final int absEightHundredEight = MathUtil.scale(808);
    public final static int absFourSixtyFive = MathUtil.scale(465);
    public static final int absFourEighty = MathUtil.scale(480);

    int absFourFiftyEight = MathUtil.scale(458);
    int absThreeSeventyEight = MathUtil.scale(378);
    int absFourThirtyFive = MathUtil.scale(435);

    /**
     * Camera look-ahead: the hero's distance from the view's left or top edge when it faces
     * right, left, down or up (the view is 128 by 160 pixels).
     */
    int LIMIT_LEFT = MathUtil.scale(40);
    int LIMIT_RIGHT = MathUtil.scale(88);
    int LIMIT_TOP = MathUtil.scale(56);
    int LIMIT_BOTTOM = MathUtil.scale(104);



}
