package timezone;

import b9.f_2;

/**
 * Utility class for caching time zone data, to speed up date time zone
 * calculations.
 */
public class CachedZone extends f_2
{
	private static final int mask;

	// Cache size comes from a system property, rounded up to a power of two.
	static
	{
		// A SecurityException leaves i null, so the default of 512 entries is used.
		Integer i = null;
		try
		{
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
			// Rounds up to a power of two: 100 gives n = 99, 7 bits, 128 entries and mask 127.
			// Values of 1 or below give one entry.
			int n = i.intValue();
			for(bits = 0, --n; n > 0; n >>= 1)
				bits++;
			bits = 1 << bits;
		}

		mask = bits - 1;
	}

	private final transient Info[] cache = new Info[mask + 1];
	private final f_2 zone;

	private CachedZone(f_2 zone)
	{
		super(zone.n());
		this.zone = zone;
	}

	// Chains all transitions inside the 2^32 ms period that contains millis.
	private Info createInfo(long millis)
	{
		// A period is 2^32 ms, about 49.7 days. The loop follows zone.z from its start, linking an
		// Info per value until it stops moving or passes end.
		long start = millis & ~0xFFFFFFFFL;
		Info info = new Info(zone, start);

		long end = start | 0xFFFFFFFFL;

		for(Info chain = info; true; )
		{
			long next = zone.z(start);

			if(next == start || next > end)
				break;

			start = next;
			chain = (chain.next = new Info(zone, start));
		}

		return info;
	}

	public static CachedZone of(f_2 zone)
	{
		if(zone instanceof CachedZone)
			return (CachedZone) zone;
		else
			return new CachedZone(zone);
	}

	private Info getInfo(long millis)
	{

		int key = (int) (millis >> 32);

		Info[] cache = this.cache;

		// A slot is reused only when its period key matches. Keys 5 and 517 share slot 5 under the
		// default mask and evict each other.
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
	public long B(long instant)
	{
		return zone.B(instant);
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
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
	public String q(long instant)
	{
		return getInfo(instant).name(instant);
	}

	@Override
	public int s(long instant)
	{
		return getInfo(instant).offset(instant);
	}

	@Override
	public int w(long instant)
	{
		return getInfo(instant).standardOffset(instant);
	}

	@Override
	public boolean x()
	{
		return zone.x();
	}

	@Override
	public long z(long instant)
	{
		return zone.z(instant);
	}

	private static final class Info
	{
		public final f_2 zone;
		public final long start;
		/**
		 * MIN_VALUE marks an offset not yet read from zone.
		 */
		private int offset = Integer.MIN_VALUE;
		private int standardOffset = Integer.MIN_VALUE;
		private String name;
		Info next;

		Info(f_2 zone, long millis)
		{
			super();
			this.start = millis;
			this.zone = zone;
		}

		public String name(long millis)
		{
			if(next == null || millis < next.start)
			{
				if(name == null)
					name = zone.q(this.start);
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
					offset = zone.s(this.start);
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
					standardOffset = zone.w(this.start);
				return standardOffset;
			}
			else
				return next.standardOffset(millis);
		}

	}
}
