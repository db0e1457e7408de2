package com.beldarix.read;

import android.view.MotionEvent;

/**
 * 收集MotionEvent中各触摸点的坐标
 */
public interface MotionEventPointCollector {
	
	/**
	 * 把MotionEvent中的各触摸点的坐标保存到float数组
	 * @return 触摸点的数量
	 */
	int collectPoints(MotionEvent event,float[] points);
}
