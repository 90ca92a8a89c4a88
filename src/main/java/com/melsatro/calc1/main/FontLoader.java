/*
 * Caches typefaces by asset path, so each font file is read once and the same instance is returned
 * after that; the shared map is locked during each lookup.
 */
package com.melsatro.calc1.main;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads a font from the assets once and keeps it.
 */
public class FontLoader {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface load(Context context, String asset) {
		synchronized (cache) {
			Typeface typeface = cache.get(asset);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), asset);
				cache.put(asset, typeface);
			}
			return typeface;
		}
	}
}
