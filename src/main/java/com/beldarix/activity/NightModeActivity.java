/*
 * Edits the night-mode settings: whether the timed switch is on, plus its start and end times.
 * Each time is stored in two forms, HH:mm text and an hour.minute offset string, and both are
 * written to preferences as soon as a picker changes. Tapping the day row or the night row selects
 * mode 1 or 2, which shows the start picker or the end picker. The chosen mode is saved only in
 * onDestroy, which also reports the period to StatisticUtil if either time was changed.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

/**
 * 夜间模式
 */
public class NightModeActivity extends BaseOtherActivity {
	
	private RelativeLayout dayModeLayout, nightModeLayout, timeLayout;
	
	private ImageView backButton;
	private TextView startTimeText,endTimeText;
	private Switch switchButton;
	private String mode;
	private TimePicker startTimePicker,endTimePicker;
	/**
	 * Set by either picker listener; it decides whether onDestroy sends the period statistic.
	 */
	private boolean timeChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(this);
		initViews();
		initData();
		setListeners();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_night;
	}

	@Override
	public void initViews() {
		switchButton = (Switch) findViewById(R.id.setting_switch);
		timeLayout = (RelativeLayout) findViewById(R.id.night_time_layout);
		
		// The switch state is restored here, before setListeners attaches the change listener, so
		// restoring it does not write the preference back.
		if(SharedPreferencesUtils.isSaveNight(this)){
			timeLayout.setVisibility(View.VISIBLE);
			switchButton.setChecked(true);
		}else{
			timeLayout.setVisibility(View.GONE);
			switchButton.setChecked(false);
		}
		dayModeLayout = (RelativeLayout) findViewById(R.id.night_day_mode);
		nightModeLayout = (RelativeLayout) findViewById(R.id.night_night_mode);
		backButton = (ImageView) findViewById(R.id.back);
		startTimeText = (TextView) findViewById(R.id.night_start_time_text);
		endTimeText = (TextView) findViewById(R.id.night_end_time_text);
		startTimePicker = (TimePicker) findViewById(R.id.night_start_time_picker);
		endTimePicker = (TimePicker) findViewById(R.id.night_end_time_picker);
		startTimePicker.setIs24HourView(true);
		endTimePicker.setIs24HourView(true);
	}

	@Override
	public void initData() {
		// The pickers are set before their listeners exist, so loading the saved times does not
		// mark timeChanged.
		startTimePicker.setCurrentHour(parseHour(SharedPreferencesUtils.getFromTime(this)));
		startTimePicker.setCurrentMinute(parseMinute(SharedPreferencesUtils.getFromTime(this)));
		endTimePicker.setCurrentHour(parseHour(SharedPreferencesUtils.getToTime(this)));
		endTimePicker.setCurrentMinute(parseMinute(SharedPreferencesUtils.getToTime(this)));
		mode = SharedPreferencesUtils.getType(this);
		startTimeText.setText(SharedPreferencesUtils.getFromTime(this));
		endTimeText.setText(SharedPreferencesUtils.getToTime(this));
		// Any stored mode other than 1 or 2 leaves the rows and pickers as the layout defines
		// them.
		if (mode.equals("1")) {
			applyMode(1);
		} else if (mode.equals("2")) {
			applyMode(2);
		}
	}

	private void setListeners(){
		dayModeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = "1";
				applyMode(Integer.valueOf(mode));
			}
		});
		nightModeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = "2";
				applyMode(Integer.valueOf(mode));
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//set Switch change listener
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The time rows are visible only while the switch is on, and the choice is saved
				// immediately.
				if(isChecked){
					timeLayout.setVisibility(View.VISIBLE);
					SharedPreferencesUtils.setSaveNight(NightModeActivity.this, true);
				}else{
					timeLayout.setVisibility(View.GONE);
					SharedPreferencesUtils.setSaveNight(NightModeActivity.this, false);
				}
				
			}
		});
		
		startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				timeChanged = true;
				String h,m;
				// Pads to two digits: 7:05 gives 07:05 for display and 7.05 as the offset string,
				// whose hour part is not padded.
				h = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
				m = minute < 10 ? "0" + minute : "" + minute;
				String time = h + ":" + m;
				startTimeText.setText(time);
				SharedPreferencesUtils.setFrom(NightModeActivity.this, time);
				SharedPreferencesUtils.setFromOffset(NightModeActivity.this, hourOfDay+"." + m);
			}
		});
		endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				timeChanged = true;
				String h,m;
				h = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
				m = minute < 10 ? "0" + minute : "" + minute;
				String time = h + ":" + m;
				endTimeText.setText(time);
				SharedPreferencesUtils.setToTime(NightModeActivity.this, time);
				SharedPreferencesUtils.setToOffset(NightModeActivity.this, hourOfDay+"." + m);
			}
		});
	}
	
	private void applyMode(int category){
		switch(category){
		// Day mode highlights its row, shows only the start picker and resyncs it from the
		// displayed start time. Case 2 does the same for night mode with the end picker.
		case 1 :
			dayModeLayout.setBackgroundColor(getResources()
					.getColor(R.color.bg_orange));
			nightModeLayout.setBackgroundColor(getResources().getColor(R.color.white));
			
			startTimePicker.setVisibility(View.VISIBLE);
			endTimePicker.setVisibility(View.GONE);
			startTimePicker.setCurrentHour(parseHour(startTimeText.getText().toString()));
			startTimePicker.setCurrentMinute(parseMinute(startTimeText.getText().toString()));
			break;
			
		case 2:
			dayModeLayout.setBackgroundColor(getResources().getColor(R.color.white));
			nightModeLayout.setBackgroundColor(getResources().getColor(R.color.bg_orange));
			
			startTimePicker.setVisibility(View.GONE);
			endTimePicker.setVisibility(View.VISIBLE);
			endTimePicker.setCurrentHour(parseHour(endTimeText.getText().toString()));
			endTimePicker.setCurrentMinute(parseMinute(endTimeText.getText().toString()));
			break;
		default:
			break;
		}
	}
	
	private int parseHour(String source){
		int result = -1;
		try {
			// For 07:30 the part before the colon is 07, and dropping the leading zero gives 7. A
			// null string or one without a colon ends in the catch, which shows a toast and
			// returns -1.
			String time = source.split(":")[0];
			time = time.startsWith("0") ? "" + time.charAt(1) : time;
			result = Integer.valueOf(time);
		} catch (Exception e) {
			Toast.makeText(NightModeActivity.this, "解析字符串错误", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}
	
	private int parseMinute(String source){
		int result = -1;
		try {
			// Works like parseHour but on the part after the colon, so 22:05 gives 5.
			String time = source.split(":")[1];
			time = time.startsWith("0") ? "" + time.charAt(1) : time;
			result = Integer.valueOf(time);
		} catch (Exception e) {
			Toast.makeText(NightModeActivity.this, "解析字符串错误", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timeChanged){
			StatisticUtil.onEvent(this, StatisticUtil.periodTimeOfNight, 
					SharedPreferencesUtils.getFromTime(this)+"-"+SharedPreferencesUtils.getToTime(this));
		}
		// The mode chosen on this screen is saved only here, when the activity is destroyed.
		SharedPreferencesUtils.setType(this, mode);
	}


}
