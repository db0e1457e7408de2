/*
 * View that draws a circular progress indicator in four layers: a grey outer ring, a ring in
 * circleColor, a dark translucent inner disk that can carry the text "跳过", and a progress arc or
 * wedge swept clockwise from the 3 o'clock position. Colours, sizes, max, the text flag and style
 * come from the RoundProgressBar styled attributes, with fixed defaults. setProgress and setMax
 * are synchronized, and setProgress calls postInvalidate, so progress can be pushed from a worker
 * thread. onDraw reads the fields again on each frame.
 */
package com.beldarix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.beldarix.R;

/** 
 * 显示一个圆形进度条
 */
public class RoundProgressBar extends View {

	//画笔
	private Paint paint=new Paint();
	/**第一圆的颜色*/
	private int circleColor;
	/**进度圆环的颜色*/
	private int circleProgressColor;
	/**文字的颜色*/
	private int textColor;
	/**文字的大小*/
	private float textSize;
	
	/**圆环的宽度*/
	private float roundWidth;
	/**最大进度*/
	private int max;
	/**当前进度*/
	private int progress;
	/**是否显示中间的“跳过”文字*/
	private boolean showSkipText;
	
	/**进度的风格，0空心，1实心*/
	private int style;

	/**
	 * Both shorter constructors chain to the three-argument one; with null attrs every value takes
	 * its default below.
	 */
	public RoundProgressBar(Context context) {
		this(context,null);
	}

	public RoundProgressBar(Context context, AttributeSet attr) {
		this(context, attr,0);
	}

	public RoundProgressBar(Context context, AttributeSet attr, int defStyle) {
		super(context,attr,defStyle);
			//初始化自定义属性
		TypedArray type=context.obtainStyledAttributes(attr,R.styleable.RoundProgressBar);
		// Each value falls back to the default shown when the attribute is missing; the array is
		// recycled once all are read.
		circleColor=type.getColor(R.styleable.RoundProgressBar_circleColor,  0xffff0000);
		circleProgressColor=type.getColor(R.styleable.RoundProgressBar_circleProgressColor, Color.parseColor("#EB4D3D"));
		textColor=type.getColor(R.styleable.RoundProgressBar_textColor, 0xff00ff00);
		textSize=type.getDimension(R.styleable.RoundProgressBar_textSize, 4);
		roundWidth=type.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max=type.getInteger(R.styleable.RoundProgressBar_max, 100);
		showSkipText=type.getBoolean(R.styleable.RoundProgressBar_ifshowrjt, true);
		style=type.getInt(R.styleable.RoundProgressBar_style, 0);
		type.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width alone sets the centre on both axes, so drawing fills a width-by-width square from
		// the top-left. For width 200 and roundWidth 10: centre 100, outer ring radius 95,
		// circleColor ring 90, inner disk 85.
		int centre=getWidth()/2;
		drawRing(canvas, centre, (int) (centre-roundWidth/2), Color.parseColor("#D6D2D3"), false);//外层大圆
		int radius2= (int) (centre-roundWidth/2-5);
		paint.setColor(circleColor);//第一圈
		paint.setStyle(Paint.Style.STROKE);//设置空心
		paint.setStrokeWidth(5);//设置圆环的宽度
		paint.setAntiAlias(true);//消除锯齿
		canvas.drawCircle(centre, centre, radius2, paint);
		drawRing(canvas, centre, (int) (centre-roundWidth-5), Color.parseColor("#D6D2D3"), true);//中间小圆
		
		paint.setStyle(Paint.Style.STROKE);//设置空心
		paint.setStrokeWidth(5);//设置圆环的宽度
		paint.setColor(circleProgressColor);//进度的颜色
		paint.setAntiAlias(true);//消除锯齿
		
		// The arc box reaches radius2 plus half the ring width in each direction; for the example
		// above it spans 5 to 195, radius 95, over the outer ring.
		RectF oval=new RectF(centre-(radius2*1.0f)-(roundWidth*1.0f)/2,centre-(radius2*1.0f)-(roundWidth*1.0f)/2, centre+(radius2*1.0f)+(roundWidth*1.0f)/2, centre+(radius2*1.0f)+(roundWidth*1.0f)/2);
		
		switch (style) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			// The sweep uses integer arithmetic: progress 25 of max 100 gives 90 degrees, while
			// progress 1 of max 400 gives 0.
			canvas.drawArc(oval, 0, progress*360/max, false, paint);
			break;
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The filled style draws a wedge through the centre and draws nothing at zero
			// progress.
			if (progress!=0)
				canvas.drawArc(oval, 0, progress*360/max, true, paint);
			break;

		default:
			break;
		}
		
	};
	
	private void drawRing(Canvas canvas,int centre,int radius,int color,boolean ifshowText){
		//画笔
		Paint ring=new Paint();
		ring.setAntiAlias(true);//设置抗锯齿
		ring.setFilterBitmap(true);//对位图进行滤波处理
		ring.setDither(true);//设置防抖动
		ring.setColor(color);//第一圈
		ring.setStyle(Paint.Style.STROKE);//设置空心
		// With text enabled the disk ignores the colour argument and is filled black at alpha 120.
		if (ifshowText) {
			ring.setColor(Color.parseColor("#000000"));//填充的颜色
			ring.setAlpha(120);//设置不透明度
			ring.setStyle(Paint.Style.FILL);//设置实心
		}
		ring.setStrokeWidth(roundWidth/2);//设置圆环的宽度
		canvas.drawCircle(centre, centre, radius, ring);
		if (ifshowText) {
			ring.setStrokeWidth(0); 
			ring.setColor(textColor);
			ring.setTextSize(textSize);
			ring.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
			// Example: progress 1 of max 200 gives 0.5, truncated to 0, so the text stays hidden
			// until percent reaches 1.
			int percent = (int)(((float)progress / (float)max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
			float textWidth = ring.measureText("跳过");   //测试字符串的长度
			// Text appears only in the hollow style, with showSkipText on and a nonzero percent; a
			// baseline at centre plus half the text size roughly centres it vertically.
			if(showSkipText && percent!=0){
				if (style==0) {
					canvas.drawText("跳过", centre - textWidth / 2, centre+textSize/2, ring); //居中
				}
			}
		}
	}
	
	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置最大值
	 * @param max
	 */
	public synchronized void setMax(int max) {
		// Rejecting zero keeps the integer sweep in onDraw from dividing by zero.
		if(max <= 0){
			throw new IllegalArgumentException("max not less than 1");
		}
		this.max = max;
	}

	/**
	 * 获取当前进度
	 * @return
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		if(progress < 0){
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above max are clamped, so the check below always holds and a redraw is always
		// posted; postInvalidate works off the main thread.
		if(progress > max){
			progress = max;
		}
		if(progress <= max){
			this.progress = progress;
			postInvalidate();
		}
		
	}
	
	public int getCricleColor(){
		return circleColor;
	}
	
	public void setCricleColor(int cricleColor){
		this.circleColor=cricleColor;
	}
	
	public int getCricleProgressColor(){
		return circleProgressColor;
	}
	
	public void setCricleProgressColor(int cricleProgressColor){
		this.circleProgressColor=cricleProgressColor;
	}
	
	public int getTextColor(){
		return textColor;
	}
	
	public void setTextColor(int textColor){
		this.textColor=textColor;
	}
	
	public float getTextSize(){
		return textSize;
	}
	
	public void setTextSize(float textSize){
		this.textSize=textSize;
	}
	

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth){
		this.roundWidth=roundWidth;
	}
	

}
