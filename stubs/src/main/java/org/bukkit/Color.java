// Stand-in for Paper's API: org.bukkit.Color (an RGB value).
package org.bukkit;

import org.jetbrains.annotations.NotNull;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * Bits above the low 24 of the int are masked off before the range check, so they are silently
     * dropped, whereas Bukkit rejects such extra data with IllegalArgumentException.
     */
    public static @NotNull Color fromRGB(int red, int green, int blue) throws IllegalArgumentException {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("RGB out of range");
        }
        return new Color(red << 16 | green << 8 | blue);
    }

    public static @NotNull Color fromRGB(int rgb) throws IllegalArgumentException {
        return fromRGB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return "Color:" + Integer.toHexString(rgb);
    }
}
