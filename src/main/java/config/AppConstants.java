/*
 * Only compile-time constants: static final primitives like these are inlined into every class
 * that reads them, so changing one means rebuilding those classes too.
 */
package config;

/**
 * Values that both activities share.
 */
public class AppConstants {

    /** Request code of the text-to-speech voice data check. */
    public static final int REQUEST_TTS_DATA_CHECK = 1001;

    /** Alpha of the start, stop and lap buttons when they are hidden and when they are shown. */
    public static final float BUTTON_ALPHA_HIDDEN = 0.1f;
    public static final float BUTTON_ALPHA_SHOWN = 1.0f;
}
