/*
 * A radio group that wraps its children into rows from left to right. onMeasure and onLayout run
 * the same row-breaking rule, so the height reserved during measuring matches where children are
 * placed. Each row's bottom is worked out from the current child's height times the row number,
 * which assumes children of equal height.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

public class FlowRadioGroup extends RadioGroup {
    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取自己的宽度
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);

        // With no children, or only GONE ones, the height stays zero.
        int childCount = getChildCount();

        // 当前行已用宽度
        int lineWidth = 0;
        // 当前行号
        int lineIndex = 0;
        int allHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // 子View没有隐藏，才参与测量
            if (child.getVisibility() != View.GONE) {
                // Passing zero for both specs asks for the unspecified mode, so each child reports
                // its natural size instead of being limited by this group.
                child.measure(0, 0);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Example: with a width of 300 and children 120 wide and 40 high, the widths add
                // up to 120 and 240, then 360. That is over 300, so the third child moves to row 1
                // and the height becomes 80.
                lineWidth += childWidth;// 宽度累加
                // 得到总高度
                allHeight = lineIndex * childHeight + childHeight;
                // 累计到剩下的空间不足够放一行时,就另起一行
                if (lineWidth > selfWidth) {
                    // 另起一行
                    lineIndex++;
                    allHeight = lineIndex * childHeight + childHeight;
                    // The new row starts with the child that did not fit.
                    lineWidth = childWidth;// 第二行的宽度从每一个item的宽度开始累加
                }
            }
        }
        // 自身高度是通过自己的item 堆积而成,而不是直接指定
        setMeasuredDimension(selfWidth, allHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int lineWidth = 0;
        // 允许的最大右边值
        int maxWidth = r - l;
        // 当前行号
        int lineIndex = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // 子View没有隐藏，才参与布局
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                lineWidth += childWidth;
                // 当前行的底部位置
                int allHeight = lineIndex * childHeight + childHeight;
                // 累计到剩下的空间不足够放一行时,就另起一行
                if (lineWidth > maxWidth) {
                    // 另起一行
                    lineIndex++;
                    allHeight = lineIndex * childHeight + childHeight;
                    lineWidth = childWidth;// 第二行的宽度从每一个item的宽度开始累加
                }
                // Once lineWidth includes this child, its left edge is lineWidth minus its width,
                // and its top is one child height above the row bottom.
                child.layout(lineWidth - childWidth, allHeight - childHeight, lineWidth, allHeight);
            }
        }
    }
}
