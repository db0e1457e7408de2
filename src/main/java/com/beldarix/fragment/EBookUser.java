/*
 * Shows the account page: user name, feedback, settings, sharing, account switching and a login
 * button, each opening another screen or a share menu through the hosting EBookActivity.
 * onCreateView inflates the layout, finds the views, sets the activity's readyToExit flag, creates
 * the top-menu request and then binds listeners, which use the views found earlier. Each time the
 * page returns, onResume sets the name and row visibility from the stored login state.
 * onHiddenChanged fetches top menus when the page is shown and no share data is stored.
 */
package com.beldarix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.FeedBackActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpTopMenu;
import com.beldarix.utils.IntenetUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.view.MyToast;

import java.util.ArrayList;

/**
 * 我的页面，设置
 */

public class EBookUser extends Fragment {

	private View rootView;
	private EBookActivity activity;

	private TextView userNameText;// 用户名称
	private TextView logoutButton;
	private RelativeLayout feedbackLayout;// 意见反馈
	private RelativeLayout settingsLayout;// 设置入口
	private RelativeLayout shareLayout;// 软件分享
	private RelativeLayout switchAccountLayout;// 切换账号布局
	private View firstDivider;
	private View secondDivider;
	private ImageView homeButton;
	private String userName;
	/**
	 * Created in onCreateView and used in onHiddenChanged to fetch the top menus.
	 */
	private HttpTopMenu topMenuRequest;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user, container, false);
		activity = (EBookActivity) getActivity();
		initViews();
		initMenuRequest();
		bindListeners();
		return rootView;
	}

	private void initViews() {
		logoutButton = (TextView) rootView.findViewById(R.id.logout);
		feedbackLayout = (RelativeLayout) rootView
				.findViewById(R.id.feedback_layout);
		settingsLayout = (RelativeLayout) rootView
				.findViewById(R.id.settings_layout);
		shareLayout = (RelativeLayout) rootView
				.findViewById(R.id.share_layout);
		switchAccountLayout = (RelativeLayout) rootView
				.findViewById(R.id.switch_account_layout);
		userNameText = (TextView) rootView.findViewById(R.id.userName);
		firstDivider = rootView.findViewById(R.id.first_divider);
		secondDivider = rootView.findViewById(R.id.second_divider);
		homeButton =  (ImageView) rootView
				.findViewById(R.id.title_right_imgbutton);
	}
    private void initMenuRequest(){
    	activity.readyToExit =true;
    	topMenuRequest = new HttpTopMenu(activity);
    }
	private void bindListeners() {
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the host activity to tab 2 and recolours its tab bar to match.
				activity.showTab(2);
				activity.updateTabColors(2);
			}
		});
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Feedback needs a logged-in user or the isYouke flag. Otherwise a short login
				// hint appears and a statistics event is recorded.
				if (SharedPreferencesUtils.isLogin(activity)||SharedPreferencesUtils.isYouke(activity)) {
					Intent i = new Intent(activity, FeedBackActivity.class);
					startActivity(i);
				}else {
					MyToast.showToastWithDuration(activity,"请登录",200);
					StatisticUtil.onEvent(activity,StatisticUtil.feedBack,"意见反馈");
				}
			}
		});
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, SettingActivity.class);
				startActivity(i);
			}
		});
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int netWorkStatus = IntenetUtil
						.getNetworkState(activity);
				Share share = SharedPreferencesUtils
						.getShare(activity);
				// Sharing does nothing when no share data is stored or when the network state is
				// 0.
				if (share != null) {
					if (netWorkStatus != 0) {
						activity.showShareMenu(share
								.getTitle(), share.getImgurl(),share.getIntro(),share.getUrl(), activity);
					}
				}
			}
		});
		switchAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, LoginActivity.class);
				// An empty type and the switch-account title open the login screen for another
				// account, and the switch-user flag is stored right after.
				i.putExtra("type", "");
				i.putExtra("atyTitle", activity.getString(R.string.switch_account_hint));
				startActivity(i);
				SharedPreferencesUtils.setNorSwitchUser(activity, true);
				StatisticUtil.onEvent(activity,StatisticUtil.switchAccount,"切换账号");
			}
		});
		userNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity,LoginActivity.class);
				i.putExtra("atyTitle", activity.getResources().getString(R.string.login_immediately));
				// The "EBookUser" type is sent only when nobody is logged in; a logged-in user
				// gets an empty type.
				if (!SharedPreferencesUtils.isLogin(activity)) {
					i.putExtra("type", "EBookUser");
				}else {
					i.putExtra("type", "");
				}
				startActivity(i);
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity,LoginActivity.class);
				i.putExtra("type", "");
				i.putExtra("atyTitle", activity.getString(R.string.login_immediately));
				// Opens the login screen with isYouke set to true and an empty type.
				i.putExtra("isYouke", true);
				startActivity(i);
				StatisticUtil.onEvent(activity,StatisticUtil.switchAccount,"立即登录");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		userName = SharedPreferencesUtils.getName(activity);
		// A stored name replaces the label and turns off its click, so tapping the name opens
		// login only while no name is stored.
		if(!Strings.isEmpty(userName)){
			userNameText.setText(userName);
			userNameText.setTextSize(19.0f);
			userNameText.setClickable(false);
		}
		if (SharedPreferencesUtils.isLogin(activity)) {
		}
		boolean isYouke = SharedPreferencesUtils.isYouke(activity);
		boolean isLogin =  SharedPreferencesUtils.isLogin(activity);
		// The account-switch row and its two dividers show only for a logged-in user without the
		// isYouke flag.
		if (!isYouke&&isLogin) {
			switchAccountLayout.setVisibility(View.VISIBLE);
			firstDivider.setVisibility(View.VISIBLE);
			secondDivider.setVisibility(View.VISIBLE);
		} else {
			switchAccountLayout.setVisibility(View.GONE);
			firstDivider.setVisibility(View.GONE);
			secondDivider.setVisibility(View.GONE);
		}
		// This non-short-circuit expression reduces to !isYouke && isLogin. With isLogin true and
		// isYouke false, the middle term is true; any other combination makes an outer term false.
		// The login button therefore hides in exactly the case where the switch row shows.
		if (!isYouke&(!isYouke|!isLogin)&isLogin) {
				logoutButton.setVisibility(View.GONE);
		} else {
				logoutButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {
		super.onHiddenChanged(isVisibleToUser);
		// The framework passes true when hiding, so this runs when the page is shown. It sets
		// readyToExit and, when no share data is stored, requests the top menus; a non-empty error
		// code from that request appears as a toast.
		if (!isVisibleToUser) {
			activity.readyToExit = true;
			Share share = SharedPreferencesUtils.getShare(activity);
			if (share==null) {
				topMenuRequest.requestTopMenu(new HttpListener.topMenuListener() {

					@Override
					public void onTopMenuBooksLoaded(
							ArrayList<TopMenu> menuDatas,
							String errorCode) {
						if (menuDatas != null && menuDatas.size() > 0) {
						}
						if (errorCode!=null&&errorCode.length()>0) {
							MyToast.showToastWithDuration(activity,
									errorCode, 200);
						}
					}
					@Override
					public void onTopMenuMessage(String message) {
					}
					
				});
			}

		}
	}

}
