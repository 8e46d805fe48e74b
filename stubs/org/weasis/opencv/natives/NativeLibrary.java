/*
 * Stand-in for the OpenCV loader of an imaging library that no registry serves here: it loads the
 * OpenCV Java natives that the build's OpenCV jars carry.
 */
package org.weasis.opencv.natives;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public final class NativeLibrary {
    private NativeLibrary() {
    }

    /** Loads OpenCV's Java natives, so that a {@code Mat} works after it; loading twice is harmless. */
    public static void loadLibraryFromLibraryName() {
        Loader.load(opencv_java.class);
    }
}
