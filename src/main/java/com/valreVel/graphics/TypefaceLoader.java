package com.valreVel.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Hands out the app's sans-serif typeface in a given style (Typeface.NORMAL, BOLD, ...), made
 * once per style.
 */
public class TypefaceLoader {
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    public static synchronized Typeface load(Context context, int style) {
        Typeface typeface = typefaces.get(style);
        if (typeface == null) {
            typeface = Typeface.create(Typeface.SANS_SERIF, style);
            typefaces.put(style, typeface);
        }
        return typeface;
    }
}
