/*
 * One detected face: a rectangle, a flat x,y landmark array and attribute integers, with PointF
 * conversions.
 */
package com.qihoo.faceapi.util;

import android.graphics.PointF;
import android.graphics.Rect;

public class QhFaceInfo {
	public Rect faceRect = new Rect();
	/**
	 * Room for 100 points as x,y pairs; getPointsArray reads only the first pointsNum pairs.
	 */
	public float[] points = new float[200];
	public int id = 0;
	public int pointsNum = 0;
	
	public int gender;
	public int age;
	public int smile;
	public int look;
	public int glass;
	public int openMouth;
	
	public PointF[] getPointsArray() {
		PointF[] ans = new PointF[pointsNum];
		for (int i = 0; i < pointsNum; i ++) {
			ans[i] = new PointF();
			ans[i].x = points[i * 2];
			ans[i].y = points[i * 2 + 1];
		}
		return ans;
	}
	
	public void setPointsArray(PointF[] points) {
		if (points == null || points.length <= 0) return;
		// Writes as many points as given without changing pointsNum; more than 100 points throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < points.length; i ++) {
			this.points[i * 2] = points[i].x;
			this.points[i * 2 + 1] = points[i].y;
		}
	}
}
