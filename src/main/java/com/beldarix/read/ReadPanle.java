/*
 * Drives the reading screen's header and footer. The constructor looks up four TextViews by id in
 * the activity, so the activity's layout must already be set. showHeader fills the title and
 * current time in the given typeface, applyTheme recolours all four views and sets the page-number
 * background, and setPageNumber shows the number.
 */
package com.beldarix.read;

import android.graphics.Typeface;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReadPanle {

	private ReadActivity activity;
	private TextView subtitleView,titleView,timeView,pageNumberView;
	
	public ReadPanle(ReadActivity activity){
		this.activity = activity;		
		bindViews();
	}
	
	private void bindViews(){
		titleView = (TextView) activity.findViewById(R.id.reading_header1);
		subtitleView = (TextView) activity.findViewById(R.id.reading_header2);
		timeView = (TextView) activity.findViewById(R.id.reading_footer1);		
		pageNumberView = (TextView) activity.findViewById(R.id.reading_footer2);
	}
	
	public void showHeader(String title, String subtitle,Typeface font) {
		SimpleDateFormat df = Strings.TIME_FORMAT;
		Date now = new Date();
		String time = df.format(now);
		// An empty title or time falls back to Strings.DEFAULT_TEXT; the title is shown with a
		// leading tab.
		String novalTitle = Strings.isEmpty(title)?Strings.DEFAULT_TEXT:title;
		titleView.setTypeface(font);
		titleView.setText("\t"+novalTitle);
		timeView.setTypeface(font);
		timeView.setText(Strings.isEmpty(time)?Strings.DEFAULT_TEXT:time);
		// A null subtitle leaves whatever subtitle is already displayed.
		if (subtitle != null){
			setSubtitle(subtitle);		
		}
	}

	public void setSubtitle(String subtitle){
		subtitleView.setText(subtitle);
	}
	
	public void applyTheme(ReadTheme theme){
		subtitleView.setTextColor(theme.getTextColor());
		titleView.setTextColor(theme.getTextColor());
		timeView.setTextColor(theme.getTextColor());
		pageNumberView.setTextColor(theme.getTextColor());
		pageNumberView.setBackgroundResource(theme.getPageNumberBackgroundRes());
	}
	
	public void setPageNumber(int pageNumber){
		pageNumberView.setText(String.valueOf(pageNumber));
	}
}
