// Stand-in for the PDF viewer's tuning values: only the fields this app sets.
package com.github.barteksc.pdfviewer.util;

public class Constants {

    public static float PART_SIZE = 256;

    public static class Pinch {

        public static float MAXIMUM_ZOOM = 10;
    }
}
