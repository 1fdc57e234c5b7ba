package com.selrinix.mapspinner;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int interactionLockDuration = 0x7f040126;

		public static final int spinnerHtml = 0x7f0401da;

        private attr() {
		}
	}

	public static final class string {
		public static final int app_name = 0x7f100020;

		private string() {
		}
	}

	public static final class styleable {
		public static final int[] Spinner = { 0x010100b2, 0x01010176,
				0x0101017b, 0x01010262, 0x7f040126, 0x7f0401b1, 0x7f0401da };

		public static final int Spinner_android_dropDownWidth = 3;

		public static final int Spinner_android_entries = 0;

		public static final int Spinner_android_popupBackground = 1;

		public static final int Spinner_android_prompt = 2;

		public static final int Spinner_interactionLockDuration = 4;

		public static final int Spinner_popupTheme = 5;

		public static final int Spinner_spinnerHtml = 6;

        private styleable() {
		}
	}
}
