package net.renrira.videocloud;

/**
 * Generated resource holder for the launcher icon drawable id.
 */
final class drawable {
		public static int ic_launcher = 2130837587;
	}
