package com.telvavia.aslam;

/**
 * The library's resource arrays, as the controls read them.
 */
final class LibraryResources {
    static final class styleable {
        /**
         * The same array object as R.styleable.SlidingPanel, not a copy.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
