package com.fenvevo;

public final class R {
	private R() {
	}

	public static final class raw {
		private raw() {
		}

		public static final int rawResource = 2131820544;

		public static final int silence = 2131820551;
	}
}
