package edu.nornedor.ornith.raven.fonts;

import java.net.URL;

import javafx.scene.text.Font;

/**
 * Fonts shipped in this package.
 */
public class Fonts {

    /**
     * Loads the font file of this package at the given size; the system default font at that size
     * if the file is not there.
     */
    public static Font loadFont(final String fileName, final double size) {
        final URL url = Fonts.class.getResource(fileName);
        final Font font = url == null ? null : Font.loadFont(url.toExternalForm(), size);
        return font != null ? font : Font.font(size);
    }
}
