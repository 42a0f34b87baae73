package com.mivorio.dev842139.app1074899;

/**
 * The styleable attribute arrays the custom views read, by view name.
 */
final class AppStyles {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
