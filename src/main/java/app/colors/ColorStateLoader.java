/*
 * Resolves a color state list for a context and resource id, keeping a per-context cache below API
 * 23. getColorStateList checks the cache first, then inflates the XML itself with the context's
 * theme, and only if that yields nothing passes the id to ContextCompat. Each cache entry records
 * the Configuration it was built under and is dropped at lookup once the context's configuration
 * no longer equals it. Cache reads and writes share one static lock, while the TypedValue used for
 * type checks is kept per thread.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public abstract class ColorStateLoader {

	/**
	 * One reusable TypedValue per thread, so isColorResource allocates nothing after the first
	 * call and threads never share one.
	 */
	private static final ThreadLocal typedValueCache = new ThreadLocal();
	private static final Object cacheLock = new Object();
	/**
	 * Keyed weakly by Context, so a context's SparseArray of entries by resource id can be
	 * collected along with the context.
	 */
	private static final WeakHashMap colorStateCache = new WeakHashMap(0);

	private static void cacheColorStateList (Context context, int resId, ColorStateList colorStateList) {

		synchronized (cacheLock) {

			SparseArray sparsearray = (SparseArray)colorStateCache.get(context);

			if (sparsearray == null) {

				sparsearray = new SparseArray();
				colorStateCache.put(context, sparsearray);

			}

			sparsearray.append(resId, new ColorStateEntry(colorStateList, context.getResources().getConfiguration()));

		}

	}

	private static ColorStateList getCachedColorStateList (Context context, int resId) {

		synchronized (cacheLock) {

			SparseArray sparsearray = (SparseArray)colorStateCache.get(context);

			if (sparsearray != null && sparsearray.size() > 0) {

				ColorStateEntry colorstateentry = (ColorStateEntry)sparsearray.get(resId);

				if (colorstateentry != null) {

					// Cached entries are only valid for the configuration they were created with
					if (colorstateentry.configuration.equals(context.getResources().getConfiguration())) {
						return colorstateentry.colorStateList;
					} else {
						// The stale entry is removed so the caller goes on to inflate and cache a
						// fresh list for the new configuration.
						sparsearray.remove(resId);
					}

				}

			}

		}

		return null;

	}

	public static ColorStateList getColorStateList (Context context, int resId) {

		// From API 23 the framework call is used directly and nothing is cached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColorStateList(resId);

        ColorStateList cachedColorStateList = getCachedColorStateList(context, resId);

        if (cachedColorStateList != null) {
            return cachedColorStateList;
        }

        ColorStateList colorStateList = inflateColorStateList(context, resId);

        if (colorStateList != null) {

            cacheColorStateList(context, resId, colorStateList);

            return colorStateList;

        }

        // Reached when the id is a plain color value or inflation failed; null results are never
        // cached, so such ids are resolved again on every call.
        return ContextCompat.getColorStateList(context, resId);

    }

	public static Drawable getDrawable (Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

	private static TypedValue obtainTypedValue() {

        TypedValue typedValue = (TypedValue)typedValueCache.get();

        if (typedValue == null) {

            typedValue = new TypedValue();
            typedValueCache.set(typedValue);

        }

        return typedValue;

    }

	private static ColorStateList inflateColorStateList (Context context, int resId) {

        // A plain color value has no XML to parse; null sends the caller to ContextCompat instead.
        if (isColorResource(context, resId)) {
            return null;
        }

        Resources resources = context.getResources();
        XmlResourceParser xmlResourceParser = resources.getXml(resId);

        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xmlResourceParser, context.getTheme());
        } catch (Exception exception) {
			Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", exception);
        }

        return null;

    }

	private static boolean isColorResource (Context context, int resId) {

        Resources resources = context.getResources();
        TypedValue typedValue = obtainTypedValue();

        // Passing true follows references, so an alias that points at a color still reports a
        // color type.
        resources.getValue(resId, typedValue, true);

        // This range covers inline color formats such as #RGB or #AARRGGBB, so a selector XML file
        // fails the test and gets inflated.
        return (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT);

    }

	private static class ColorStateEntry {

		final ColorStateList colorStateList;
		final Configuration configuration;

		ColorStateEntry (ColorStateList colorStateList, Configuration configuration) {
			this.colorStateList = colorStateList;
			this.configuration = configuration;
		}

	}

}
