/*
 * Connects two required views of a SettingActivity to its public methods: inject looks each one up
 * by numeric resource id and attaches a debouncing click listener that calls openFontSettings or
 * openDisclaimer on the target.
 */
package com.beldarix.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SettingActivity$$ViewInjector<T extends com.beldarix.activity.SettingActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, 2131427550, "method 'mLayout4Onclick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.openFontSettings();
        }
      });
    view = (View) finder.findRequiredView(source, 2131427597, "method 'mlayout5Click'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.openDisclaimer();
        }
      });
  }

  /**
   * Left empty because inject stores no view references on the target, so there is nothing to
   * clear.
   */
  @Override public void reset(T target) {
  }
}
