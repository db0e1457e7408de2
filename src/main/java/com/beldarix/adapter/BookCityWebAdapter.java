/*
 * Pages through a caller-supplied list of LoadingWebView pages: instantiateItem attaches the page
 * at a position to the container and returns the view itself as its key, and destroyItem detaches
 * that same page again.
 */
package com.beldarix.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.beldarix.view.LoadingWebView;

import java.util.ArrayList;

public class BookCityWebAdapter extends PagerAdapter {
	private ArrayList<LoadingWebView> pages;

	public BookCityWebAdapter(ArrayList<LoadingWebView> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view itself as the key.
		return view == object;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pages.get(position));
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View objectView = pages.get(position);
		container.addView(objectView);
		return objectView;
	}

}
