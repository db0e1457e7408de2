/*
 * Lists other sources for one book, given by the bookid intent extra, and shows how many were
 * found. initViews wires the buttons and creates the HTTP helper and adapter, which initData then
 * uses to load the list. The reply is parsed into OtherSource objects with Gson and handed to the
 * adapter.
 */
package com.beldarix.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarix.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.adapter.OtheSourceAdapter;
import com.beldarix.bean.OtherSource;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpOtherSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OtherSourceActivity extends BaseOtherActivity implements View.OnClickListener{

	ListView listView;
	TextView titleText;
	ImageView backButton;
	HttpOtherSource httpOtherSource;
	OtheSourceAdapter adapter;
	private Intent intent;
	private TextView countText;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_other_source;
	}

	@Override
	public void initViews() {
		super.initViews();
		listView = (ListView) findViewById(R.id.home_listView);
		titleText = (TextView) findViewById(R.id.title);
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		countText = (TextView) findViewById(R.id.other_recommend_count_text);
		findViewById(R.id.goto_bookstore_btn).setOnClickListener(this);
		initTitleAndList();
	}

	/**
	 * Caches the intent here, so initData, which reads bookid from it, depends on initViews having
	 * run first.
	 */
	private void initTitleAndList() {
		intent = getIntent();
		titleText.setText(getResources().getString(R.string.other_source));
		httpOtherSource = new HttpOtherSource(this);
		adapter = new OtheSourceAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void initData() {
		super.initData();
		String bookid = intent.getStringExtra("bookid");
		httpOtherSource.loadOtherSource(new HttpListener.getOtherSourceListener() {
			
			@Override
			public void onOtherSourceLoaded(String messgae) {
				List<OtherSource> list = parseSources(messgae);
				showSources(list);
			}
		}, bookid);
	}
	
	private void showSources(List<OtherSource> list){
		adapter.setSources(list);
		adapter.notifyDataSetChanged();
		// Joins a prefix, the count and a suffix from string resources; three sources give the
		// prefix, then 3, then the suffix.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(getResources().getString(R.string.other_source_count))
		.append(list.size()).append(getResources().getString(R.string.other_source_count_suffix));
		countText.setText(stringBuffer.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
		// Both buttons simply close this screen.
		case R.id.goto_bookstore_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	private List<OtherSource> parseSources(String message){
		List<OtherSource> result = new ArrayList<OtherSource>();
		try {
			JSONObject jsonObject = new JSONObject(message);
			String err = jsonObject.getString("err");
			String errmsg = jsonObject.getString("errmsg");
			// An err other than 0, a missing err or errmsg key, or malformed JSON all leave the
			// result empty, so the screen shows an empty list and a count of 0.
			if ("0".equals(err)) {
				String listStr = jsonObject.getString("list");
				Gson gson = new Gson();
				result.addAll(gson.<List<OtherSource>> fromJson(listStr,
						new TypeToken<List<OtherSource>>() {
						}.getType()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
}
