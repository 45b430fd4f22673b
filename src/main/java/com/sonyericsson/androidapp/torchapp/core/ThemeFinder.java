package com.sonyericsson.androidapp.torchapp.core;

import android.content.res.Resources;

/**
 * A helper class for getting App theme information.
 *
 */
public class ThemeFinder {

    private static final String ED401_THEME_PKG = "com.sonyericsson.uxpres";
    private static final String ED3_THEME_PKG = "com.sonyericsson.uxp";
    private static final String SEMC_THEME = "SEMCTheme";
    private static final String SEMC_THEME_NOTITLE = "SEMCTheme.NoTitleBar";
    private static final String THEME_TYPE = "style";
    private static final String COLOR_TYPE = "color";
    private static final String THEME_COLOR = "semc_theme_accent_color";

    /**
     * Get VE theme.
     * 
     * @param res Resource of the application to get theme from.
     * @return Theme reference
     */
    public static int getThemeId(Resources res) {
        // getIdentifier returns 0 when the name is absent, so each package is tried in turn. If
        // neither has it, the platform Theme is used.
        int id = res.getIdentifier(SEMC_THEME, THEME_TYPE, ED401_THEME_PKG);
        if (id == 0) {
            id = res.getIdentifier(SEMC_THEME, THEME_TYPE, ED3_THEME_PKG);
        }
        if (id == 0) {
            id = android.R.style.Theme;
        }
        return id;
    }

    /**
     * Get VE no title theme.
     * 
     * @param res Resource of the application to get theme from.
     * @return Theme reference
     */
    public static int getThemeNoTitleId(Resources res) {
        // Same lookup order and fallback as getThemeId, but for the no-title style name.
        int id = res.getIdentifier(SEMC_THEME_NOTITLE, THEME_TYPE, ED401_THEME_PKG);
        if (id == 0) {
            id = res.getIdentifier(SEMC_THEME_NOTITLE, THEME_TYPE, ED3_THEME_PKG);
        }
        if (id == 0) {
            id = android.R.style.Theme;
        }
        return id;
    }
    
    /**
     * Get the theme accent color, or 0 if none is found.
     */
    public static int getColor(Resources res) {
        int id = res.getIdentifier(THEME_COLOR, COLOR_TYPE, ED401_THEME_PKG);
        if (id == 0) {
            id = res.getIdentifier(THEME_COLOR, COLOR_TYPE, ED3_THEME_PKG);
        }
        int color = 0;
        // 0 doubles as the "not found" result, so callers cannot tell a missing accent from a
        // resolved color whose value is 0.
        if (id != 0) {
            color = res.getColor(id);
        }
        return color;
    }
    
}
