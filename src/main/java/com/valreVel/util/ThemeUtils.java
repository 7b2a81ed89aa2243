/*
 * Resolves a theme attribute to a color int; getThemeAccentColor is the shortcut for colorAccent.
 */
package com.valreVel.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils
{
    public static int getThemeAccentColor(Context context, int defValue) { return resolveThemeColor(context, android.R.attr.colorAccent, defValue); }

    /**
     * Falls back to defValue when the context has no theme, the attribute does not resolve, the
     * value is neither an integer type nor a string type, or any step throws.
     */
    public static int resolveThemeColor(Context context, int attribute, int defValue)
    {
        int result = defValue;

        try
        {
            Resources.Theme theme = context.getTheme();
            TypedValue tv = new TypedValue();
            // resolveRefs true follows references through to the final value.
            boolean resolved = (theme != null) && theme.resolveAttribute(attribute, tv, true);

            if (resolved)
            {
                // The integer range covers the ARGB and RGB color types, whose data field is the
                // packed color.
                if ((tv.type >= TypedValue.TYPE_FIRST_INT)
                        && (tv.type <= TypedValue.TYPE_LAST_INT))
                {
                    result = tv.data;
                }
                else if (tv.type == TypedValue.TYPE_STRING)
                {
                    // A string-typed result is a file path, as for a color state list, so the
                    // color is loaded through its resource id instead.
                    Resources r = context.getResources();
                    result = r.getColor(tv.resourceId);
                }
            }
        }
        catch (Exception ignored) { }

        return result;
    }
}
