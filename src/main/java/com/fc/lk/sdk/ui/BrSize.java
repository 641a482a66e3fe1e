package com.fc.lk.sdk.ui;

/**
 * The ratios of the banner (SMALL, BIG) and feed (SIZE_1, SIZE_2) views: the height is always the
 * width times height / width.
 */
public enum BrSize {
    /**
     * At 1280 px wide, SMALL is 1280 * 100 / 640 = 200 px high.
     */
    SMALL(640, 100),
    BIG(640, 150),
    SIZE_1(16, 9),
    SIZE_2(4, 3);

    public final int width;
    public final int height;

    BrSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
