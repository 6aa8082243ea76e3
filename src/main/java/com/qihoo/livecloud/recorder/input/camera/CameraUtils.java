/*
 * Moves a camera's preview fps range to one covering a requested rate, keeping the current range
 * when it already does and restoring it if applying the new one throws.
 */
package com.qihoo.livecloud.recorder.input.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

	public static synchronized void setCameraFps(Camera mCamera, int fps) {

		if (mCamera == null) {
			return;
		}

		Camera.Parameters parameters = mCamera.getParameters();
		// Preview fps ranges are in thousandths of a frame per second, so 15 fps becomes 15000.
		int mFps = fps * 1000;
		int[] ranges = new int[2];
		parameters.getPreviewFpsRange(ranges);
		try {

			if (ranges[0] >= mFps && ranges[1] > mFps) {
				return;
			}

			List<int[]> range = parameters.getSupportedPreviewFpsRange();
			if (range != null && range.size() > 1) {

				int[] rangesBak = new int[2];
				rangesBak[0] = ranges[0];
				rangesBak[1] = ranges[1];

				// The first supported range with both bounds at or above the target wins;
				// otherwise the choice is the range with the highest lower bound among those no
				// lower than the current one. For a target of 15000, a current range of [7000,
				// 30000] and supported ranges [[7000, 30000], [15000, 15000]], the loop picks
				// [15000, 15000].
				for (int j = 0; j < range.size(); j++) {
					int[] r = range.get(j);
					if (r[0] >= mFps && r[1] >= mFps) {
						rangesBak[0] = r[0];
						rangesBak[1] = r[1];
						break;
					} else if (r[0] >= ranges[0] && r[1] >= ranges[1]) {
						if (r[0] >= rangesBak[0]) {
							rangesBak[0] = r[0];
							rangesBak[1] = r[1];
						}
					}
				}
				parameters = mCamera.getParameters();
				parameters.setPreviewFpsRange(rangesBak[0], rangesBak[1]);
				mCamera.setParameters(parameters);
			} else {
				return;
			}

		} catch (Exception ex) {
			// Restore the original preview fps range
			try {
				parameters = mCamera.getParameters();
				parameters.setPreviewFpsRange(ranges[0], ranges[1]);
				mCamera.setParameters(parameters);
			} catch (Exception ex1) {
			}

		}
	}

}
