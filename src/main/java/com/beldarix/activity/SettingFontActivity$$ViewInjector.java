/*
 * Binds the list, back image and title views of a SettingFontActivity into its fields and wires up
 * two listeners, and reset clears those fields again. inject looks up each view through the
 * Finder, casts it and stores it on the target. It then attaches handlers that forward list item
 * clicks and back image clicks to the activity.
 */
package com.beldarix.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.beldarix.R;

public class SettingFontActivity$$ViewInjector<T extends com.beldarix.activity.SettingFontActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is the required lookup, so a missing view fails binding instead of leaving listView
    // null. The description string is only used in that failure message.
    view = (View) finder.findRequiredView(source, 2131427415, "field 'mLv' and method 'mLvOnItemClick'");
    target.listView = (ListView) finder.castView(view, 2131427415, "field 'mLv'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // Only the adapter position is forwarded; the parent, row view and row id are dropped.
          target.onFontItemClick(position);
        }
      });
    view = (View) finder.findRequiredView(source, 2131427441, "field 'mIvBack' and method 'mActivityBack'");
    target.backButton = (ImageView) finder.castView(view, 2131427441, "field 'mIvBack'");
    // DebouncingOnClickListener drops clicks that arrive before the previous one is handled, so a
    // rapid double tap closes the activity once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.closeActivity();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.title, "field 'mTvTitle'");
    target.titleView = (TextView) finder.castView(view, R.id.title, "field 'mTvTitle'");
  }

  /**
   * Only the three fields are cleared; the listeners already set on the views are left in place.
   */
  @Override public void reset(T target) {
    target.listView = null;
    target.backButton = null;
    target.titleView = null;
  }
}
