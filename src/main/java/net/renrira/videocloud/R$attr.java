package net.renrira.videocloud;

/**
 * Generated resource holder with no attribute ids.
 */
final class attr {
	}
