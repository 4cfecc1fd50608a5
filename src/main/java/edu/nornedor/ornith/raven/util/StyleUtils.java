/*
 * Locates style.css next to this class for windows and alerts to apply.
 */
package edu.nornedor.ornith.raven.util;

import java.net.URL;

/**
 * The application stylesheet.
 */
public class StyleUtils {

    public static URL getRavenCss() {
        return StyleUtils.class.getResource("style.css");
    }
}
