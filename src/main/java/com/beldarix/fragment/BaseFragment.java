/*
 * Base for the app's fragments: onCreateView inflates the subclass layout, feeds root-view touches
 * to a GestureDetector whose callbacks here return false unless overridden, runs initView then
 * initData, and focuses the root view so a key listener turns Back into onBackPressed.
 */
package com.beldarix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beldarix.activity.EBookActivity;

/**
 * 所有fragment的基类
 *
 */
public abstract class BaseFragment extends Fragment implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	protected EBookActivity activity;
	protected View rootView;
	private GestureDetector gestureDetector;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(getLayoutId(), container, false);
		gestureDetector = new GestureDetector(this);
		rootView.setOnTouchListener(this);
		initView();
		initData();
		// initView and initData run before this assignment, so they cannot rely on activity being
		// set.
		if (activity == null){
			activity = (EBookActivity) getActivity();
		}

		EBookActivity.switching = true;
		// The root view must hold focus to receive key events; otherwise keyListener never fires.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(keyListener);
		
		return rootView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// Returning false here makes the detector report the down event unhandled, so the rest of
		// the gesture may never reach onScroll or onFling.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	protected abstract int getLayoutId();

	public void initView() {
	}

	public void initData() {
	}


	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;

			// 按返回键
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_BACK) {

				onBackPressed();
				result = true;
			}

			return result;
		}
	};

	/**
	 * Called for every Back key-down, which is consumed even when a subclass leaves this empty.
	 */
	public void onBackPressed() {
		// do nothing
	}
	
}
