/*
 * A GridView that asks for as much height as its rows need rather than the height offered by its
 * parent, so it reports its full content height.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context con, AttributeSet attr) {
		super(con, attr);
	}
	
	public MyGridView(Context con) {
		super(con);
	}
	public MyGridView(Context con, AttributeSet attr,int defaultStyle) {
		super(con, attr,defaultStyle);
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//高度使用最大值的 AT_MOST 模式，使所有项完整展开
    	int expandSpec = MeasureSpec.makeMeasureSpec(
    			Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width is passed through unchanged. The size is shifted right by two because
        // MeasureSpec keeps the mode in the top two bits.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
