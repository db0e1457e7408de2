/*
 * Custom bottom menu with three tabs. The two-argument constructor inflates the menu layout into
 * this frame. It then exposes each tab's container, icon and label as public fields, so callers
 * can update them directly.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;

public class MenuBottomView extends FrameLayout {
    private Context context;
    public RelativeLayout tabOneLayout;
    public RelativeLayout tabTwoLayout;
    public RelativeLayout tabThreeLayout;

    public ImageView tabOneIcon;
    public ImageView tabTwoIcon;
    public ImageView tabThreeIcon;
    public TextView tabOneLabel;
    public TextView tabTwoLabel;
    public TextView tabThreeLabel;

    /**
     * This constructor does not inflate the layout, so every view field and the stored context
     * remain null.
     */
    public MenuBottomView(Context context) {
        super(context);
    }

    public MenuBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Passing this as the root attaches the inflated views to the frame, so the following
        // findViewById calls find them within this view.
        LayoutInflater.from(context).inflate(R.layout.menuview_bottom, this);
        tabOneLayout = (RelativeLayout) findViewById(R.id.tab_one);
        tabTwoLayout = (RelativeLayout) findViewById(R.id.tab_two);
        tabThreeLayout = (RelativeLayout) findViewById(R.id.tab_three);

        tabOneIcon = (ImageView) findViewById(R.id.tab_one_icon);
        tabTwoIcon = (ImageView) findViewById(R.id.tab_two_icon);
        tabThreeIcon = (ImageView) findViewById(R.id.tab_three_icon);
        tabOneIcon = (ImageView) findViewById(R.id.tab_one_icon);
        tabTwoIcon = (ImageView) findViewById(R.id.tab_two_icon);
        tabThreeIcon = (ImageView) findViewById(R.id.tab_three_icon);

        tabOneLabel = (TextView) findViewById(R.id.tab_one_label);
        tabTwoLabel = (TextView) findViewById(R.id.tab_two_label);
        tabThreeLabel = (TextView) findViewById(R.id.tab_three_label);
    }
}
