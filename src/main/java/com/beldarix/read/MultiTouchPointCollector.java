/*
 * Copies each pointer's x and y into points as consecutive pairs, writes at most points.length/2
 * pointers, and returns how many pairs were written.
 */
package com.beldarix.read;

import android.view.MotionEvent;

public class MultiTouchPointCollector implements MotionEventPointCollector {

	@Override
	public int collectPoints(MotionEvent event, float[] points) {
		int pointerCount = event.getPointerCount();
		if(points.length/2 < pointerCount) pointerCount = points.length/2;
		int i,pi=0;
		for(i=0;i<pointerCount;i++){
			points[pi] = event.getX(i);
			points[pi+1] = event.getY(i);
			pi+=2;
		}
		return pointerCount;
	}

}
