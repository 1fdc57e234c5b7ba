package com.selrinix.mapspinnerweb;

public final class R {
	private R() {
	}

	public static final class layout {
		public static final int fragment_webview = 0x7f0c0061;

		private layout() {
		}
	}

	public static final class string {
		public static final int app_name = 0x7f100020;
		public static final int map_error_map_unexpected_error_code = 0x7f100139;
		public static final int map_error_map_unexpected_error_message = 0x7f10013a;
		public static final int map_error_fingerprint_no_encrypted_data_found_code = 0x7f10012f;
		public static final int map_error_fingerprint_no_encrypted_data_found_message = 0x7f100130;

		private string() {
		}
	}

	public static final class id {

		public static final int webView = 0x7f09020b;

		private id() {
		}
	}
}
