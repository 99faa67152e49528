package com.evvotor.quickshop.app;

/** File name parts of a path or URL: "a/b/cat.pdf" has base name "cat" and extension "pdf". */
public class FilenameUtils {

    private FilenameUtils() {}

    public static String getBaseName(String filename) {
        if (filename == null) {
            return null;
        }
        String name = getName(filename);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /** Empty when the name has no dot. */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        String name = getName(filename);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    private static String getName(String filename) {
        return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
    }
}
