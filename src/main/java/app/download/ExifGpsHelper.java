package app.download;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers to handle EXIF GPS tags.
 */
public final class ExifGpsHelper {

	/**
	 * The format for rational numbers.
	 */
	private static final Pattern RATIONAL_PATTERN = Pattern.compile("(\\d+)/(\\d+)");

	/**
	 * Parses a rational number
	 * @param rational the number as a fraction
	 * @return the corresponding number of null if it cannot be parsed
	 */
	static Double parseRational(final String rational) {
		// Only non-negative integer fractions a/b are accepted. A zero divisor gives Infinity or
		// NaN rather than null.
		final Matcher matcher = RATIONAL_PATTERN.matcher(rational);
		Double number = null;
		if (matcher.matches()) {
			final Double quotient = Double.parseDouble(matcher.group(1));
			final Double divisor = Double.parseDouble(matcher.group(2));
			number = quotient / divisor;
		}
		return number;
	}

	/**
	 * Parses a position latitude or longitude.
	 * 
	 * @param value
	 *                the value as degrees, minutes and seconds.
	 * @return the value in degrees, or null if it cannot be parsed.
	 */
	static Double parseDms(final String value) {
		// This expects exactly three comma-separated rationals. For example, "48/1,51/1,36/1"
		// gives 48 + 51/60 + 36/3600 = 48.86.
		String[] dms = value.split(",");
		if (dms.length != 3) {
			return null;
		}
		final Double d_part = parseRational(dms[0]);
		final Double m_part = parseRational(dms[1]);
		final Double s_part = parseRational(dms[2]);
		if (d_part == null || m_part == null || s_part == null) {
			return null;
		}
		return d_part + (m_part / 60) + (s_part / 3600);
	}


	/**
	 * Formats the coordinates as a GPS coordinate.

	 * @param coordinate the coordinate, either latitude or longitude.
	 * @return a formatted string.
	 */
	static String formatGpsCoordinate(final Double coordinate) {
		Double coord = coordinate;

		String gpsTag = null;
		try {
			DecimalFormat df = new DecimalFormat("#0");
			// Degrees and minutes are written over 1, seconds over 10000
			final int numerator = 1;
			final int denominator = 10000;

			// Zero counts as negative, so a coordinate of 0.0 is written with the S or W
			// reference.
			int sign = coord > 0.0 ? 1 : 0;
			coord = Math.abs(coord.doubleValue());

			Double n_deg_f = Math.floor(coord * 1.0);
			long n_deg = Math.round(n_deg_f);
			coord = (coord - n_deg_f) * 60;

			Double n_min_f = Math.floor(coord * 1.0);
			long n_min = Math.round(n_min_f);
			coord = (coord - n_min_f) * 60;
			// Seconds are truncated to 1/10000. For example, 2.5 becomes "+2/1,30/1,0/10000" and
			// -0.25 becomes "-0/1,15/1,0/10000".
			long n_sec = Math.round(Math.floor(coord * 10000));

			// The leading sign is not valid EXIF. writeExifLocation strips it and turns it into
			// the N/S or E/W reference.
			gpsTag = new StringBuilder().append(sign != 0 ? "+" : "-").append(df.format(n_deg)).append("/")
					.append(numerator)
					.append(",").append(df.format(n_min)).append("/").append(numerator).append(",")
					.append(df.format(n_sec))
					.append("/").append(denominator).toString();
		} catch (NumberFormatException ex) {
		}
		return gpsTag;
	}

	/**
	 * Reads the location from an EXIF file.
	 * 
	 * @param path
	 *                file path.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static HashMap<String, Object> readExifLocation(final String path) throws IOException {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		final ExifInterface exif = new ExifInterface(path);
		final String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
		final String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		final String latStr = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		final String lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		final String lonStr = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		Double lat = null;
		Double lon = null;
		if (latStr != null) {
			lat = parseDms(latStr);
		}
		if (lonStr != null) {
			lon = parseDms(lonStr);
		}
		// A location is returned only when both coordinates parse and both reference tags exist.
		// Any reference other than S or W keeps the positive sign.
		if (lat != null && lon != null && latRef != null && lonRef != null) {
			if ("S".equals(latRef)) {
				lat = Double.valueOf(-lat);
			}
			if ("W".equals(lonRef)) {
				lon = Double.valueOf(-lon);
			}
			map.put("LA", lat);
			map.put("LG", lon);
		}
		// The date is copied as the raw EXIF string, whether or not a location was found.
		if (date != null) {
			map.put("D", date);
		}
		return map;
	}

	/**
	 * Writes a location in an EXIF file.
	 * 
	 * @param path the file location.
	 * @param properties the properties to write.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void writeExifLocation(final String path,
			final HashMap<String, Object> properties) throws IOException {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		final ExifInterface exif = new ExifInterface(path);
		// This expects Double values under LA and LG, the same keys that readExifLocation fills.
		final Double lat = (Double) properties.get("LA");
		final Double lon = (Double) properties.get("LG");
		final String latStr = lat == null ? null : formatGpsCoordinate(lat);
		final String lonStr = lon == null ? null : formatGpsCoordinate(lon);
		if ((latStr != null) && (lonStr != null)) {
			final String latRef = latStr.charAt(0) == '+' ? "N" : "S";
			final String lonRef = lonStr.charAt(0) == '+' ? "E" : "W";
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latStr.substring(1));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonStr.substring(1));
			// Both date tags are set to the time of writing, the GPS one as a date only. Nothing is
			// written unless both coordinates were formatted.
			exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, new SimpleDateFormat("yyyy:MM:dd").format(new Date()));
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateFormatter.format(new Date()));
			exif.saveAttributes();
		}
	}
}
