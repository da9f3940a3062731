/*
 * Holds fixed brand text and one accent colour as constants, and the private constructor keeps the
 * class from being instantiated.
 */
package com.norraria.bbstools.client.ui.theme;

public final class BBSToolsBrand {

    public static final String NAME = "BBSTools";
    public static final String TAGLINE = "cinematic creation, refined";
    public static final String VERSION = "0.1.0-dev";
    public static final String AUTHOR = "Example Author";

    public static final int BRAND_ACCENT = -11690753;

    private BBSToolsBrand() {}
}
