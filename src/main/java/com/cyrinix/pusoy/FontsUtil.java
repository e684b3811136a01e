package com.cyrinix.pusoy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Makes the views that the activity inflates itself, and keeps each font asset once loaded.
 */
public class FontsUtil {

    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /**
     * A name without a dot is a framework view; a name with a dot is a full class name. Returns
     * null when no view can be made, so inflation goes on as usual.
     */
    public static View tryInflate(String name, Context context, AttributeSet attrs) {
        String[] classNames = name.contains(".") ? new String[]{name}
                : new String[]{"android.widget." + name, "android.view." + name, "android.webkit." + name};
        for (String className : classNames) {
            try {
                return (View) context.getClassLoader().loadClass(className)
                        .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // not this package, try the next one
            }
        }
        return null;
    }

    public static synchronized Typeface getFonts(Context context, String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
