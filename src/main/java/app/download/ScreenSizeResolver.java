package app.download;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes the screen size closest to a requested one among candidate sizes.
 */
public class ScreenSizeResolver {
	/**
	 * The screen size format.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("^([0-9]+)[xX]([0-9]+)$");

	/**
	 * A screen size.
	 */
	public static class Size {
		/**
		 * The width.
		 */
		public int width;

		/**
		 * The height
		 */
		public int height;

		/**
		 * Creates a new screen size.
		 * @param width the width
		 * @param height the height
		 */
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Checks whether the size is equal to another one.
		 * @param other the other size
		 * @return true if the sizes have the same values.
		 */
		@Override
		public boolean equals(final Object other) {
			boolean result = false;
			if (other instanceof Size) {
				final Size size = (Size) other;
				result = width == size.width && height == size.height;
			}
			return result;
		}

		@Override
		public int hashCode() {
			// Sizes that are equal by width and height always produce the same hash.
			return width * 32713 + height;
		}


	}

	/**
	 * Computes the best screen size.
	 * @param screenSizeStr the screen size in the format WIDTHxHEIGHT
	 * @param resolution the resolution H (high), N (normal) or L (low)
	 * @param defaultScreenSizeStr the default screen size in the format WIDTHxHEIGHT
	 * @param supportedSizes the candidate sizes
	 * @return the chosen size
	 */
	public static Size resolveSize(final String screenSizeStr, final String resolution,
	                               final String defaultScreenSizeStr,
	                               final List<Size> supportedSizes) {
		String sizeStr = screenSizeStr;
		// With no explicit size, the letter H, N or L picks a preset. Any other value leaves the
		// size null, so the default is used instead.
		if (sizeStr == null) {
			if ("H".equals(resolution)) {
				sizeStr = "1280x1024";
			}
			if ("N".equals(resolution)) {
				sizeStr = "1024x768";
			}
			if ("L".equals(resolution)) {
				sizeStr = "800x600";
			}
		}
		if (sizeStr == null) {
			sizeStr = defaultScreenSizeStr;
		}
		Size desiredSize;
		// A string that does not match WIDTHxHEIGHT, or whose sides are zero or too large for an
		// int, is replaced by the default size.
		if (isSizeString(sizeStr)) {
			desiredSize = parseSize(sizeStr);
		} else {
			desiredSize = parseSize(defaultScreenSizeStr);
		}

		// This picks the candidate with the smallest squared distance, and ties keep the earliest
		// one. For a desired 1024x768, 800x600 scores 224²+168² = 78400 and 1280x1024 scores
		// 256²+256² = 131072, so 800x600 wins.
		double vMin = Double.MAX_VALUE;
		Size optimalSize = desiredSize;
		// With a null or empty candidate list, the desired size itself is returned.
		if (supportedSizes != null && supportedSizes.size() > 0) {
			for (Size size : supportedSizes) {
				final double v = Math.pow(size.width - desiredSize.width, 2)
						+ Math.pow(size.height - desiredSize.height, 2);
				if (v < vMin) {
					optimalSize = size;
					vMin = v;
				}
			}
		}
		return optimalSize;
	}


	/**
	 * Parses a size.
	 * @param str the size in the format WIDTHxHEIGHT
	 * @return the corresponding sieze or null if it cannot be parsed
	 */
	private static Size parseSize(final String str) {
		Size size = null;
		if (str != null) {
			final Matcher m = SIZE_PATTERN.matcher(str);
			if (m.matches()) {
				try {
					final int width = Integer.parseInt(m.group(1));
					final int height = Integer.parseInt(m.group(2));
					// The pattern admits only digits, so negative values cannot occur here. Zero
					// dimensions, and digits too large for an int (which throw and are swallowed),
					// both yield null.
					if (width > 0 && height > 0) {
						size = new Size(width, height);
					}
				} catch (final NumberFormatException e){}
			}
		}
		return size;
	}

	/**
	 * Checks that a string is in the expected format
	 * @param str the string
	 * @return true if it is in the expected format
	 */
	private static boolean isSizeString(final String str) {
		if (str == null) {
			return false;
		} else {
			final Matcher m = SIZE_PATTERN.matcher(str);
			return m.matches() && parseSize(str) != null;
		}
	}


}
