/*
 * GridView that builds a pull-to-refresh header from a layout and hides it with a negative top
 * padding equal to its measured height. The header is not added to the grid; callers get it from
 * getView and place it themselves. init inflates and measures the header, prepares two 150 ms
 * arrow rotations and registers the grid as its own scroll listener, so onScroll keeps the first
 * visible position. setAdapter stamps the header's last-update text with the current time before
 * passing the adapter to GridView.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldarix.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带下拉刷新头部布局的GridView.
 */
public class PullToRefreshGridView extends GridView implements AbsListView.OnScrollListener{
	 
	private LinearLayout headerLayout;
	private ProgressBar progressBar;
	
	private TextView lastUpdateText;
	
	public ImageView arrowImage;
	
	private int headerWidth;
	
	private int headerHeight;
	
	private int firstVisibleItem;
	
	private int refreshState;
	
	private TextView titleText;

	private OnRefreshListener refreshListener;
	
	private OnTouchInvalidPositionListener invalidPositionListener;

	private boolean hasRefreshListener;
	
	private RotateAnimation rotateUpAnimation;

	private RotateAnimation rotateDownAnimation;

	private LayoutInflater inflater;
	

	public PullToRefreshGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public View getView(){
		return headerLayout;
	}
	
	private void init(Context context){
		inflater = LayoutInflater.from(context);
		headerLayout = (LinearLayout)inflater.inflate(R.layout.grid_element_selector_group_header,null);
		arrowImage = (ImageView)headerLayout.findViewById(R.id.header_ic);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		progressBar = (ProgressBar)headerLayout.findViewById(R.id.header_progress);
		titleText = (TextView)headerLayout.findViewById(R.id.header_title);
		lastUpdateText = (TextView)headerLayout.findViewById(R.id.header_last_update);
		// The header has no parent yet, so it is measured by hand to learn its height before any
		// layout pass.
		measureView(headerLayout);
		headerHeight = headerLayout.getMeasuredHeight();
		headerWidth = headerLayout.getMeasuredWidth();
		// A top padding of minus its height pushes the content fully out of view; a header 120 px
		// tall gets -120.
		headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
		headerLayout.invalidate();
		setOnScrollListener(this);
		// Both rotations pivot on the arrow's centre; fillAfter keeps the final angle, so the up
		// rotation leaves it at -180 degrees and the down rotation brings it back to 0.
		rotateUpAnimation = new RotateAnimation(0.0F, -180.0F,
				Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(150L);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0F, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(150L);
		rotateDownAnimation.setFillAfter(true);
		refreshState = 3;
		hasRefreshListener = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view,int scrollState){
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Also sets hasRefreshListener, which init starts as false.
	 */
	public void setonRefreshListener(OnRefreshListener listener)
	{
		refreshListener = listener;
		hasRefreshListener = true;
	}
	
	public void setOnTouchInvalidPositionListener( OnTouchInvalidPositionListener listener){
		invalidPositionListener = listener;
	}
	
	private void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A zero parent spec with no padding lets the params alone decide the width; missing
		// params fall back to fill-parent width and wrap-content height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; wrap or match heights get UNSPECIFIED, so
		// the header takes its content height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		view.measure(childWidthSpec, childHeightSpec);
	}
	

	/**
	 * Overloads GridView.setAdapter(ListAdapter): only calls whose argument type is BaseAdapter or
	 * a subclass refresh the timestamp.
	 */
	public void setAdapter(BaseAdapter adapter)
	{
		// The pattern gives year, month and day followed by 24-hour time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String  date = dateFormat.format(new Date());
		lastUpdateText.setText("最近更新:"+date);
		super.setAdapter(adapter);
	}

	public static  interface  OnRefreshListener{
	}
	
	public static interface OnTouchInvalidPositionListener
	{
	}

}
