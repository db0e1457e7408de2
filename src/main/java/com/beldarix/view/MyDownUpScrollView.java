/*
 * Vertical layout whose header grows as the finger drags down and moves up through a negative top
 * margin as it drags up, then springs back after release. onTouch records the press Y and turns
 * each move into a drag distance. The two update methods damp that distance and apply it to the
 * header. On release the remaining distance goes to a Timer whose task runs off the main thread.
 * That task only shrinks the shared dragDistance and posts messages to the handler, which runs the
 * same update methods on the handler's thread, with the pulling flags choosing which one.
 */
package com.beldarix.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.beldarix.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 上拉下拉自定义布局
 */
public class MyDownUpScrollView extends LinearLayout implements View.OnTouchListener{

	private View headerView;
	private View footerView;
	 
	private int screenWidth = 0;     //屏幕宽度
	private int screenHeight = 0;  //屏幕高度
	private int headerHeight=400;
	

	private int pendingOffset = 0;
	
	private float downY = 0;
	private float dragDistance = 0;  //拉伸距离
	private Timer timer;            //计时器，回滚动画的辅助
	private TimerTask timerTask;   //计时任务，回滚动画
	
	//拉动状态
	private final int initialState=0;
	
	private boolean pullingDown=false;         //正在下拉
	private boolean pullingUp=false;             //正在上拉
	private boolean fingerUp=false;              //finger up
	/**手指移动时的当前Y坐标*/
	private float moveY;
	private final int maxState=1;			

	

	/**
	 * 创建滚动布局。默认必须要重写。
	 * @param context 上下文
	 */
	public MyDownUpScrollView(Context context) {
		super(context);
		init(context);
	}
	/**
	 * 创建滚动布局
	 * @param context 上下文
	 * @param attrs 属性
	 */
	public MyDownUpScrollView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	/**
	 * 创建滚动布局
	 * @param context 上下文
	 * @param attrs  属性
	 * @param defStyle 样式风格
	 */
	public MyDownUpScrollView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}
	/**
	 * 初始化
	 */
	private void init(Context context){
		//获取手机屏幕的宽和高
		initScreenSize(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater=LayoutInflater.from(context);
		View refreshView=inflater.inflate(R.layout.refresh_header, null);
		View loadMoreView=inflater.inflate(R.layout.footer_layout, null);
		// initScreenSize must run before this call, because setHeaderView sizes the header from
		// screenHeight, which is 0 until then. Both views are inflated without a parent, so
		// setHeaderView gives the header the LinearLayout params that updatePullUpLayout later
		// casts and edits.
		setHeaderView(refreshView);
		setFooterView(loadMoreView);
		setOnTouchListener(this);
	}
	/**
	 * 初始化屏幕大小
	 * @param context
	 */
	private void initScreenSize(Context context){
		// The context must be an Activity; any other Context makes the cast below throw
		// ClassCastException.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
	
	/**
	 * Timer ticks arrive on a background thread, so this handler, bound to the looper of the
	 * thread that builds the view, performs the layout changes; what 0 grows the header and 1
	 * raises it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 0://更新下拉布局
				updatePullDownLayout();
				break;
			case 1://更新上拉布局
				updatePullUpLayout();
				break;
			}
		};
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			pullingDown=false;
			pullingUp=false;
			fingerUp=false;
			stopTimer();
			// Raw screen coordinates stay fixed while this view's own layout changes during the
			// drag.
			downY = event.getRawY();
			// Returning true takes the gesture, so the move and up events keep reaching this
			// listener; the other cases return false.
			return true;
			
		case MotionEvent.ACTION_UP:
			fingerUp = true;
			// Converts the raw drag to the damped height last shown, so the rebound starts where
			// the header is: downY 400 and moveY 800 give 400 - (400/800)*400 = 200.
			if(pullingDown)
				dragDistance = dragDistance-(dragDistance/moveY)*dragDistance;
			// Upward pulls are damped by downY plus the distance instead: downY 600 and distance
			// 200 give 200 - (200/800)*200 = 150.
			if(pullingUp)
				dragDistance = dragDistance-(dragDistance/(downY+dragDistance))*dragDistance;
			startRebound();
			break;
			
		case MotionEvent.ACTION_MOVE:
			fingerUp = false;
			stopTimer();
			moveY = event.getRawY();
			// An equal Y changes neither flag, so moving back to the press point leaves the last
			// layout in place.
			if(moveY>downY){
				pullingDown=true;
				pullingUp = false;
				dragDistance = moveY - downY ;
				updatePullDownLayout();
			}
			if(moveY<downY){
				pullingDown = false;
				pullingUp = true;
				dragDistance = downY - moveY;
				updatePullUpLayout();
			}
			break;
		}
		return false;
	}
	
	/**开始反弹回滚 */
	private void startRebound() {
		// Every 1 ms the task removes 3 px; at 0 it clears both flags and cancels itself. A new
		// press or move also cancels it through stopTimer.
		timer = new Timer();
		timerTask = new TimerTask(){
			public void run() {
				if (dragDistance<=0)
					return;
				dragDistance -= 3;
				if (dragDistance <=0){
					pullingDown=false;
					pullingUp=false;
					stopTimer();
				}else{
					if(pullingDown)
						handler.sendEmptyMessage(0);
					if(pullingUp)
						handler.sendEmptyMessage(1);
				}
			}
		};
		timer.schedule(timerTask, 0, 1);
	}
	/**
	 * 停止计时任务
	 */
	private void stopTimer() {
		// Does nothing when no rebound is running; nulling both fields makes startRebound build
		// fresh objects each time.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * 更新布局。
	 */
	public void updatePullDownLayout(){
		float height=0;
		// While dragging, height is d - d²/moveY, so it grows slower than the finger; after
		// release the timer already holds the damped value and uses it as is. The base
		// headerHeight is added on top.
		if(!fingerUp)
			height = dragDistance-(dragDistance/moveY)*dragDistance;
		else
			height = dragDistance ;
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)height+headerHeight);
		headerView.setLayoutParams(params);
	}
	/**
	 * 刷新上拉布局
	 */
	public void updatePullUpLayout() {
		float barHeight = 0;
		// Uses the same damping with downY + d as divisor, then lifts the header by that amount
		// through a negative top margin.
		if (!fingerUp)
			barHeight = dragDistance - (dragDistance / (downY + dragDistance))
					* dragDistance;
		else
			barHeight = dragDistance;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		params.topMargin = -(int) barHeight;
		headerView.setLayoutParams(params);
	}
	
	/**
	 * 设置头部布局
	 * @param headerView 布局
	 */
	public void setHeaderView(View headerView){
		this.headerView=headerView;
		// The header starts at a third of the screen height, and updatePullDownLayout adds the
		// drag to this base.
		headerHeight=screenHeight/3;
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,headerHeight);
		this.headerView.setLayoutParams(params);
		addView(this.headerView);
	}
	/**
	 * 设置尾部布局
	 * @param footerView 布局
	 */
	public void setFooterView(View footerView) {
		this.footerView=footerView;
		addView(this.footerView);
	}

	
}
