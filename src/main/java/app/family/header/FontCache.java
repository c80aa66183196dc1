/*
 * Loads assets fonts/<name>.otf into a Typeface once per name and returns that same instance on
 * every later call.
 */
package app.family.header;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{

	private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(Context context, String name)
	{
		// Holding the lock across the check, load and put keeps two threads from loading one font
		// twice.
		synchronized(fontCache)
		{
			if(!fontCache.containsKey(name))
			{
				Typeface t = Typeface.createFromAsset(context.getAssets(),
					String.format("fonts/%s.otf", name));
				fontCache.put(name, t);
			}
			return fontCache.get(name);
		}
	}
}
