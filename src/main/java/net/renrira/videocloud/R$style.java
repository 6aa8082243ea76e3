package net.renrira.videocloud;

/**
 * Generated resource holder for the two application theme style ids.
 */
final class style {
		public static int AppBaseTheme = 2131165195;

		public static int AppTheme = 2131165327;
	}
