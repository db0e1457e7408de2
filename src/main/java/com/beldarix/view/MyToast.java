/*
 * Static helpers that show a message as white text on translucent black in a toast, then cancel it
 * early with a main-looper Handler: after the given seconds, or after 600 ms for the plain
 * version. Each call replaces the shared static toast field.
 */
package com.beldarix.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
	private static Toast toast;
	/**
	 * 创建一个自定义toast 插入时长
	 * @param con
	 * @param msg
	 * @param sec 秒数 (最长为系统长toast的时长)
	 */
	public static void showToastWithDuration(Context con,String msg,int sec){
		toast=new Toast(con);
		LinearLayout toastView = new LinearLayout(con);
       	toastView.setOrientation(LinearLayout.HORIZONTAL);
       	toastView.setGravity(Gravity.CENTER);
 
       	TextView tv = new TextView(con);
       	tv.setPadding(30, 15,30, 15);
       	tv.setTextColor(Color.parseColor("#ffffff"));
       	tv.setBackgroundColor(Color.parseColor("#000000"));
       	// Alpha 200 out of 255 leaves the black background slightly see-through.
       	tv.getBackground().setAlpha(200);
       	tv.setText(msg);
       	toastView.addView(tv);
       	toast.setView(toastView);
    	// LENGTH_LONG is the upper bound: a sec longer than the system's long duration cancels a
    	// toast that is already gone, while sec 2 cancels after 2000 ms.
    	toast.setDuration(Toast.LENGTH_LONG);
     	toast.show();
     	// The runnable cancels this local reference, so a later call that replaces the static
     	// field does not change which toast is cancelled here.
     	final Toast shown=toast;
     	int del=sec*1000;
     	Handler handler=new Handler(Looper.getMainLooper());
     	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				shown.cancel();
			}
		}, del);
	}
	//普通
	public static void showToast(Context con,String msg){
		toast=new Toast(con);
		LinearLayout toastView = new LinearLayout(con);
       	toastView.setOrientation(LinearLayout.HORIZONTAL);
       	toastView.setGravity(Gravity.CENTER);
 
       	TextView tv = new TextView(con);
       	tv.setPadding(30, 15,30, 15);
       	tv.setTextColor(Color.parseColor("#ffffff"));
       	tv.setBackgroundColor(Color.parseColor("#000000"));
       	tv.getBackground().setAlpha(200);
       	tv.setText(msg);
       	toastView.addView(tv);
       	toast.setView(toastView);
     	// Default short duration, cut off at 600 ms by the cancel below.
     	toast.show();
     	final Toast shown=toast;
     	int del=600;
     	Handler handler=new Handler(Looper.getMainLooper());
     	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				shown.cancel();
			}
		}, del);
	}
	
}
