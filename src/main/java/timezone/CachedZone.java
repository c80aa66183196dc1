/*
 * Wraps a joda DateTimeZone and caches name, offset and standard offset per 2^32 ms period in a
 * fixed-size array indexed by the period number masked to the array size. Each slot holds a chain
 * of Info entries, one per transition in that period, whose values are filled lazily from the
 * wrapped zone on first use. Transition searches and isFixed go straight to the wrapped zone
 * uncached. Instances come from of(), which returns an already cached zone unchanged.
 */
package timezone;

import org.joda.time.DateTimeZone;

/**
 * Utility class for caching time zone data, to speed up date time zone
 * calculations.
 */
public class CachedZone extends DateTimeZone
{
	private static final int mask;

	// Cache size comes from a system property, rounded up to a power of two.
	static
	{
		Integer i = null;
		try
		{
			// A SecurityException leaves i null, so the default size applies.
			i = Integer.getInteger("org.joda.time.tz.CachedDateTimeZone.size");
		}
		catch(SecurityException ex)
		{
		}

		int bits;
		if(i == null)
			bits = 512;
		else
		{
			int n = i.intValue();
			// Counts the bits of size-1 to round up: 100 gives n=99, seven bits, 128 slots and
			// mask 127; a size of 0 or less gives one slot and mask 0.
			for(bits = 0, --n; n > 0; n >>= 1)
				bits++;
			bits = 1 << bits;
		}

		mask = bits - 1;
	}

	/**
	 * With the default, 512 slots and mask 511.
	 */
	private final transient Info[] cache = new Info[mask + 1];
	private final DateTimeZone zone;

	private CachedZone(DateTimeZone zone)
	{
		super(zone.getID());
		this.zone = zone;
	}

	// Chains all transitions inside the 2^32 ms period that contains millis.
	private Info createInfo(long millis)
	{
		// A period is 2^32 ms, about 49.7 days. The loop follows zone.nextTransition from its
		// start, linking an Info per value until it stops moving or passes end.
		long start = millis & ~0xFFFFFFFFL;
		Info info = new Info(zone, start);

		long end = start | 0xFFFFFFFFL;

		for(Info chain = info; true; )
		{
			long next = zone.nextTransition(start);

			if(next == start || next > end)
				break;

			start = next;
			chain = (chain.next = new Info(zone, start));
		}

		return info;
	}

	public static CachedZone of(DateTimeZone zone)
	{
		if(zone instanceof CachedZone)
			return (CachedZone) zone;
		else
			return new CachedZone(zone);
	}

	private Info getInfo(long millis)
	{

		// The upper 32 bits of millis are the period number; periods sharing their low mask bits
		// share a slot, so the stored Info's period is checked and a stale one is rebuilt rather
		// than reused.
		int key = (int) (millis >> 32);

		Info[] cache = this.cache;

		int index = key & mask;

		Info info = cache[index];

		if(info == null || (int) (info.start >> 32) != key)
		{
			info = createInfo(millis);
			cache[index] = info;
		}

		return info;
	}

	@Override
	public long previousTransition(long instant)
	{
		return zone.previousTransition(instant);
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		// Equality and hash follow the wrapped zone only, so two wrappers around equal zones
		// match.
		if(o instanceof CachedZone)
		{
			return zone.equals(((CachedZone) o).zone);
		}
		return false;
	}

	public int hashCode()
	{
		return zone.hashCode();
	}

	@Override
	public String getNameKey(long instant)
	{
		return getInfo(instant).name(instant);
	}

	@Override
	public int getOffset(long instant)
	{
		return getInfo(instant).offset(instant);
	}

	@Override
	public int getStandardOffset(long instant)
	{
		return getInfo(instant).standardOffset(instant);
	}

	@Override
	public boolean isFixed()
	{
		return zone.isFixed();
	}

	@Override
	public long nextTransition(long instant)
	{
		return zone.nextTransition(instant);
	}

	private static final class Info
	{
		public final DateTimeZone zone;
		public final long start;
		/**
		 * Integer.MIN_VALUE marks an offset not yet computed; name uses null the same way.
		 */
		private int offset = Integer.MIN_VALUE;
		private int standardOffset = Integer.MIN_VALUE;
		private String name;
		Info next;

		Info(DateTimeZone zone, long millis)
		{
			super();
			this.start = millis;
			this.zone = zone;
		}

		public String name(long millis)
		{
			// Walks the chain recursively to the entry whose start is at or before millis and
			// whose successor starts after it.
			if(next == null || millis < next.start)
			{
				if(name == null)
					name = zone.getNameKey(this.start);
				return name;
			}
			else
				return next.name(millis);
		}

		public int offset(long millis)
		{
			if(next == null || millis < next.start)
			{
				if(offset == Integer.MIN_VALUE)
					offset = zone.getOffset(this.start);
				return offset;
			}
			else
				return next.offset(millis);
		}

		public int standardOffset(long millis)
		{
			if(next == null || millis < next.start)
			{
				if(standardOffset == Integer.MIN_VALUE)
					standardOffset = zone.getStandardOffset(this.start);
				return standardOffset;
			}
			else
				return next.standardOffset(millis);
		}

	}
}
