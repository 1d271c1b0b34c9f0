package org.aldabex.updater.commons.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Units are binary, each 1024 times the previous. Conversions read value in this constant's unit
 * and return it in the unit the method names, e.g. MEGA.toKiloBytes(3) gives 3072 and
 * BYTE.toKiloBytes(2048) gives 2.
 */
public enum ByteScale {
	/**
	 * Byte scale.
	 * <ol>
	 * <li>{@code 1B}</li>
	 * <li>{@code 1B / 1024 = 0.0009765625KB}</li>
	 * </ol>
	 */
	BYTE(1L, "B"), //
	/**
	 * Kilo byte scale.
	 * <ol>
	 * <li>{@code 1KB = 1 * 1024B}</li>
	 * <li>{@code 1KB / 1024 = 0.0009765625MB}</li>
	 * </ol>
	 */
	KILO(1024L, "KB"), //
	/**
	 * Mega byte scale.
	 * <ol>
	 * <li>{@code 1MB = 1 * 1024 * 1024B}</li>
	 * <li>{@code 1MB / 1024 = 0.0009765625GB}</li>
	 * </ol>
	 */
	MEGA(1048576L, "MB"), //
	/**
	 * Giga byte scale.
	 * <ol>
	 * <li>{@code 1GB = 1 * 1024 * 1024 * 1024B}</li>
	 * <li>{@code 1GB / 1024 = 0.0009765625TB}</li>
	 * </ol>
	 */
	GIGA(1073741824L, "GB"), //
	/**
	 * Tera byte scale.
	 * <ol>
	 * <li>{@code 1TB = 1 * 1024 * 1024 * 1024 * 1024B}</li>
	 * <li>{@code 1TB / 1024 = 0.0009765625PB}</li>
	 * </ol>
	 */
	TERA(1099511627776L, "TB"),
	//
	;

	/**
	 * Each must stay equal to the literal passed to the matching constant above, e.g. MEBI_SCALE =
	 * 1024 * 1024 = 1048576 as MEGA uses.
	 */
	private static final long BYTE_SCALE = 1L; // 1B
	private static final long KIBI_SCALE = (1024 * BYTE_SCALE);
	private static final long MEBI_SCALE = (1024 * KIBI_SCALE);
	private static final long GIBI_SCALE = (1024 * MEBI_SCALE);
	private static final long TEBI_SCALE = (1024 * GIBI_SCALE);

	private final long scale;
	private final String representation;

	ByteScale(long scale, String representation) {
		this.scale = scale;
		this.representation = representation;
	}

	/**
	 * Converts a value between two scales, saturating at the long range on overflow.
	 */
	private static long convert(long value, long initialScale, long targetScale) {
		// Scales are powers of 1024, so either ratio between two of them is an exact whole number.
		if (targetScale == initialScale) {
			return value; // Same scale
		} else if (targetScale < initialScale) {
			// Integer division drops the remainder toward zero, e.g. BYTE.toKiloBytes(1500) gives
			// 1 and -1500 gives -1.
			return (value / (initialScale / targetScale));
		}
		final long rate = targetScale / initialScale;
		// Comparing against MAX_VALUE / rate before multiplying keeps the product from wrapping,
		// e.g. TERA.toBytes(Long.MAX_VALUE) returns Long.MAX_VALUE.
		if (value > (Long.MAX_VALUE / rate)) {
			return Long.MAX_VALUE;
		} else if (value < -(Long.MAX_VALUE / rate)) {
			// The bound is symmetric, so a result that would land exactly on Long.MIN_VALUE also
			// saturates here.
			return Long.MIN_VALUE;
		}
		return value * rate;
	}

	/**
	 * Converts a value between two scales, returning infinity on overflow.
	 */
	private static double convert(double value, long initialScale, long targetScale) {
		if (targetScale == initialScale) {
			return value; // Same scale
		} else if (targetScale < initialScale) {
			// The fraction is kept here, e.g. BYTE.toKiloBytes(1536.0) gives 1.5.
			return (value / (initialScale / targetScale));
		}
		// The whole-number ratio is exact before being widened to double.
		final double rate = targetScale / initialScale;
		// Past these bounds the product would leave the double range, so signed infinity is
		// returned; NaN fails both tests and comes back as NaN.
		if (value > (Double.MAX_VALUE / rate)) {
			return Double.POSITIVE_INFINITY;
		} else if (value < -(Double.MAX_VALUE / rate)) {
			return Double.NEGATIVE_INFINITY;
		}
		return value * rate;
	}

	/**
	 * Converts bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public long toBytes(long value) {
		// value is in this unit and the result in bytes, e.g. KILO.toBytes(2) gives 2048.
		return convert(value, BYTE_SCALE, scale);
	}

	/**
	 * Converts bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public double toBytes(double value) {
		return convert(value, BYTE_SCALE, scale);
	}

	/**
	 * Converts kilo bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public long toKiloBytes(long value) {
		return convert(value, KIBI_SCALE, scale);
	}

	/**
	 * Converts kilo bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public double toKiloBytes(double value) {
		return convert(value, KIBI_SCALE, scale);
	}

	/**
	 * Converts mega bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public long toMegaBytes(long value) {
		return convert(value, MEBI_SCALE, scale);
	}

	/**
	 * Converts mega bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public double toMegaBytes(double value) {
		return convert(value, MEBI_SCALE, scale);
	}

	/**
	 * Converts giga bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public long toGigaBytes(long value) {
		return convert(value, GIBI_SCALE, scale);
	}

	/**
	 * Converts giga bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public double toGigaBytes(double value) {
		return convert(value, GIBI_SCALE, scale);
	}

	/**
	 * Converts tera bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public long toTeraBytes(long value) {
		return convert(value, TEBI_SCALE, scale);
	}

	/**
	 * Converts tera bytes in specified value and returns scale.
	 *
	 * @param value the value
	 * @return the converted value of provided value.
	 */
	public double toTeraBytes(double value) {
		return convert(value, TEBI_SCALE, scale);
	}

	@Override
	public String toString() {
		return representation;
	}

	/**
	 * Gets the byte value, but highest scale based on the conditional ranges.
	 *
	 * @param value the bytes to be converted.
	 * @return the {@code entry} containing the highest scale based on the conditional ranges.
	 * <ul>
	 *            <li><b>Tera byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Giga byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Mega byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Kilo byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024}</li>
	 *            <li><b>Byte range:</b> <var>The value is lower than</var> {@code 1 * 1024}</li>
	 *         </ul>
	 */
	public static ByteScaleEntry toHighestScale(double value) {
		// Thresholds are tested from largest down, so the first match picks the unit; zero,
		// negatives and NaN fall through to BYTE unchanged. The value is divided by the unit, e.g.
		// 1610612736 bytes give GIGA with 1.5.
		if (value >= TEBI_SCALE) {
			return new ByteScaleEntry(TERA, convert(value, TEBI_SCALE, BYTE_SCALE));
		} else if (value >= GIBI_SCALE) {
			return new ByteScaleEntry(GIGA, convert(value, GIBI_SCALE, BYTE_SCALE));
		} else if (value >= MEBI_SCALE) {
			return new ByteScaleEntry(MEGA, convert(value, MEBI_SCALE, BYTE_SCALE));
		} else if (value >= KIBI_SCALE) {
			return new ByteScaleEntry(KILO, convert(value, KIBI_SCALE, BYTE_SCALE));
		}
		return new ByteScaleEntry(BYTE, convert(value, BYTE_SCALE, BYTE_SCALE));
	}

	/**
	 * Gets the most proper scale unit.
	 *
	 * @param bytes the bytes to be converted.
	 * @return the highest scale unit based on the conditional ranges.
	 * <ul>
	 *            <li><b>Tera byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Giga byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Mega byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Kilo byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024}</li>
	 *            <li><b>Byte range:</b> <var>The value is lower than</var> {@code 1 * 1024}</li>
	 *         </ul>
	 */
	public static ByteScale toHighestScaleUnit(double bytes) {
		// Must keep the same thresholds and order as toHighestScaleValue, since format pairs the
		// two results.
		if (bytes >= TEBI_SCALE) {
			return TERA;
		} else if (bytes >= GIBI_SCALE) {
			return GIGA;
		} else if (bytes >= MEBI_SCALE) {
			return MEGA;
		} else if (bytes >= KIBI_SCALE) {
			return KILO;
		}
		return BYTE;
	}

	/**
	 * Converts bytes to the most proper scale.
	 *
	 * @param bytes the bytes to be converted.
	 * @return the bytes converted to the highest scale based on the conditional ranges.
	 * <ul>
	 *            <li><b>Tera byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Giga byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Mega byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024 * 1024}</li>
	 *            <li><b>Kilo byte range:</b> <var>The value is greater or equals to</var> {@code 1 * 1024} <var>and value is lower than</var> {@code 1 * 1024 * 1024}</li>
	 *            <li><b>Byte range:</b> <var>The value is lower than</var> {@code 1 * 1024}</li>
	 *         </ul>
	 */
	public static double toHighestScaleValue(double bytes) {
		// e.g. 187957248 bytes give 179.25, to be read as MB.
		if (bytes >= TEBI_SCALE) {
			return convert(bytes, TEBI_SCALE, BYTE_SCALE);
		} else if (bytes >= GIBI_SCALE) {
			return convert(bytes, GIBI_SCALE, BYTE_SCALE);
		} else if (bytes >= MEBI_SCALE) {
			return convert(bytes, MEBI_SCALE, BYTE_SCALE);
		} else if (bytes >= KIBI_SCALE) {
			return convert(bytes, KIBI_SCALE, BYTE_SCALE);
		}
		return convert(bytes, BYTE_SCALE, BYTE_SCALE);
	}

	/**
	 * Gets the most proper Size in String formatted.
	 *
	 * @param bytes the bytes to be converted.
	 * @return the formatted Size, The formated String where is the converted bytes and the most proper scale unit of the size.<br>
	 *         <br>
	 *         - It formats the and returns size like this: <br>
	 *         <ul>
	 *         <li>1.0TB, 1.5GB, 179.25MB, 16.0MB, 512.0KB, 128.0B, 4.0B</li>
	 *         </ul>
	 */
	public static String format(double bytes) {
		// Uses Double.toString, so whole values print with ".0", e.g. 16777216 bytes give
		// "16.0MB".
		return toHighestScaleValue(bytes) + toHighestScaleUnit(bytes).toString();
	}

	/**
	 * scale counts significant digits, not decimal places: 187957248 bytes give "179MB" with 3 and
	 * "179.25MB" with 5. 0 means unlimited precision; a negative value makes MathContext throw
	 * IllegalArgumentException.
	 */
	public static String format(double bytes, int scale) {
		final MathContext ctx = new MathContext(scale, RoundingMode.HALF_UP);
		return new BigDecimal(toHighestScaleValue(bytes), ctx).toPlainString() + (toHighestScaleUnit(bytes).toString());
	}

	/**
	 * Immutable pair of a unit and the value expressed in that unit, as built by toHighestScale.
	 */
	public static class ByteScaleEntry {
		private final ByteScale scale;
		private final double value;

		public ByteScaleEntry(ByteScale scale, double value) {
			this.scale = scale;
			this.value = value;
		}

		public ByteScale getScale() {
			return scale;
		}

		public double getValue() {
			return value;
		}
	}

}
