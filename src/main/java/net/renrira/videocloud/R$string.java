package net.renrira.videocloud;

/**
 * Generated resource holder for the application name string id.
 */
final class string {
		public static int app_name = 2131034145;
	}
