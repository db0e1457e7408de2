/*
 * Shows a paged book-store screen: a row of tabs built from a top-menu list, with one
 * LoadingWebView per tab inside a ViewPager and a sliding indicator under the selected tab. The
 * menu list comes from SharedPreferences or, if that is empty, from an HTTP request; setupTabs
 * then builds the tabs and, on a posted runnable, the web views. Tab clicks, page swipes and
 * "redirectMenu" messages from page JavaScript all update currentIndex, currentOffset and the
 * indicator. They also load a page's URL the first time that page is shown. JavaScript messages
 * arrive through handle, which can also open a book-details screen.
 */
package com.beldarix.fragment;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.adapter.BookCityWebAdapter;
import com.beldarix.bean.TopMenu;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.WVJBWebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class EBookCity extends BaseFragment implements BookCityView.clickListener,
		WVJBWebViewClient.WVJBHandler {
	/** 当前的tab位置 **/
	private int currentIndex = -1;
	/** 当前tab的横坐标 **/
	private int currentOffset = 0;
	/** tab的宽度 **/
	public int tabWidth = 0;
	/** tab的滑动条 **/
	private TextView indicator;
	/** 屏幕宽度 **/
	private int screenWidth;
	/** 搜索区域 **/
	private ImageView searchButton;
	/** 刷新按钮 **/
	private ImageView refreshButton;

	private HttpManager httpManager;
	/**
	 * Top menu entries. Their count sets the tab count, the tab width and the number of web views,
	 * and entry i matches tab i and page i.
	 */
	ArrayList<TopMenu> menus;
	private EBookActivity ebookActivity;

	/** 错误提示页面 **/
	private RelativeLayout errorLayout;

	/** 分类Tab总布局 **/
	private LinearLayout tabLayout;
	/** 分类Tab提示语句 **/
	private TextView hintText;
	private ArrayList<TextView> tabViews;
	private TranslateAnimation slideAnimation;

	/**
	 * One web view per menu entry, in the same order. Only loadWebViews fills this list, so it
	 * stays empty until menus arrive.
	 */
	private ArrayList<LoadingWebView> webViews;

	private ViewPager viewPager;
	private BookCityWebAdapter pagerAdapter;
	/**
	 * URL from the last "info" message, passed on to the details screen.
	 */
	private String bookUrl;
	/** 双击退出程序 */
	private long lastBackPressTime = 0;

	/**
	 * Set by a "redirectMenu" message. The next selection of any page other than page 0 reloads
	 * that page from its menu URL and clears the flag.
	 */
	private boolean needsReload;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_book_city;
	}

	@Override
	public void initView() {
		ebookActivity = (EBookActivity) getActivity();
		tabLayout = (LinearLayout) rootView.findViewById(R.id.tab_layout);
		indicator = (TextView) rootView.findViewById(R.id.user_tab_indicator);
		hintText = (TextView) rootView.findViewById(R.id.hint_text);
		searchButton = (ImageView) rootView.findViewById(R.id.book_search);
		refreshButton = (ImageView) rootView
				.findViewById(R.id.book_refresh_btn);
		viewPager = (ViewPager) rootView.findViewById(R.id.vp_pages);
		errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_page);
	}

	@Override
	public void initData() {
		httpManager = new HttpManager(rootView.getContext());
		tabViews = new ArrayList<TextView>();
		webViews = new ArrayList<LoadingWebView>();
		// 获取顶部栏目菜单
		menus = SharedPreferencesUtils.getTopMenus(rootView.getContext());
		// Stored menus skip the network. An empty or missing list falls back to loadMenus, which
		// calls setupTabs only when the response is non-empty.
		if (menus != null && menus.size() > 0) {
			setupTabs();
		} else {
			loadMenus();
		}
		// Returning false leaves the touch unconsumed, so the click listener set in bindListeners
		// still fires.
		errorLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		bindListeners();
	}

	private void setupTabs() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Uses integer division. A 1080-pixel screen with 4 menus gives 270-pixel tabs; with 7
		// menus each tab is 154 pixels and 2 pixels go unused.
		tabWidth = screenWidth / menus.size();
		tabLayout.setVisibility(View.VISIBLE);
		hintText.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
		indicator.setWidth(tabWidth);
		addTabViews();
		// Runs loadWebViews later from this thread's message queue, after setupTabs and its caller
		// have returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadWebViews();
			}
		});

	}

	private void loadWebViews() {
		webViews.clear();
		for (int i = 0; i < menus.size(); i++) {
			LoadingWebView webView = new LoadingWebView(ebookActivity);
			// Only the first page loads at once. The others load on first selection, in
			// onPageSelected or in the tab click handler.
			if (i == 0) {
				webView.loadUrlWithToken("http://app1.bookcity.example/index.php");
			}
			webView.setProgressStyle(LoadingWebView.styleLayout);
			WVJBWebViewClient client = new WVJBWebViewClient(webView
					.getWebView(), this);
			client.init();
			webView.setWebViewClient(client);
			webViews.add(i, webView);
		}
		pagerAdapter = new BookCityWebAdapter(webViews);
		viewPager.setAdapter(pagerAdapter);
		currentIndex = 0;
		viewPager.setCurrentItem(currentIndex);
		// A limit equal to the page count keeps every web view attached, so swiping away from a
		// page does not discard what it loaded.
		viewPager.setOffscreenPageLimit(webViews.size());
		refreshButton.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.book_refresh_text).setVisibility(View.VISIBLE);
	}

	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {
		super.onHiddenChanged(isVisibleToUser);
		// The framework passes true when the fragment becomes hidden. This branch therefore
		// reloads the current page when the fragment is shown again and the activity's
		// returnedHome flag is set.
		if (!isVisibleToUser && ebookActivity.returnedHome) {
			reloadCurrentPage();
		}
	}

	/**
	 * Requests menus over HTTP. A non-empty result is saved for later launches, replaces menus and
	 * rebuilds the tabs and pages; an empty or null result changes nothing.
	 */
	private void loadMenus() {
		httpManager
				.requestTopMenu(new HttpListener.getBookCityTopMenuListener() {

					@Override
					public void onTopMenuLoaded(
							ArrayList<TopMenu> menuDatas) {
						if (menuDatas != null && menuDatas.size() > 0) {
							SharedPreferencesUtils.saveTopMenus(rootView
									.getContext(), menuDatas);
							menus = menuDatas;
							setupTabs();
						}
					}
				});

	}

	public void reloadCurrentPage() {
		// webViews is non-empty only after loadWebViews, which also sets currentIndex to 0, so the
		// index points at a page here. A page that never loaded has a null URL and gets its menu
		// URL with the token; any other page reloads what it shows.
		if (webViews.size() > 0) {
			webViews.get(currentIndex).showLoadingLayout();
			if (webViews.get(currentIndex).getWebView().getUrl() == null) {
				webViews.get(currentIndex).loadUrlWithToken(
						menus.get(currentIndex).getUrl());
			} else {
				webViews.get(currentIndex).getWebView().reload();
			}
			viewPager.setCurrentItem(currentIndex);
		}
	}

	private void bindListeners() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ebookActivity, SearchActivity.class);
				startActivity(i);
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reloadCurrentPage();
			}
		});

		// error page click auto refresh page.
		errorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the error page retries the menu request, which rebuilds the tabs and
				// pages on success.
				if (!DoubleClick.isDoubleClick()) {
					loadMenus();
				}
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Slides the indicator from its previous offset to tabWidth times the new index;
				// with 270-pixel tabs, going from page 1 to page 3 animates from 270 to 810.
				// setFillAfter keeps it at the end position, and currentOffset records that
				// position for the next slide.
				slideAnimation = new TranslateAnimation(currentOffset, tabWidth
						* index, 0, 0);
				slideAnimation.setDuration(250);
				slideAnimation.setFillAfter(true);
				indicator.startAnimation(slideAnimation);
				currentOffset = tabWidth * index;
				highlightTab(index);
				currentIndex = index;

				try {
					// Page 0 is sent back to the home page if it has navigated elsewhere. Other
					// pages load their menu URL with the token only when they never loaded or when
					// needsReload is set.
					if (currentIndex == 0) {
						if (!webViews
								.get(0)
								.getWebView()
								.getUrl()
								.startsWith(
										"http://app1.bookcity.example/index.php")) {
							webViews.get(0).getWebView().loadUrl(
									"http://app1.bookcity.example/index.php");
						}
					} else {
						if (webViews.get(currentIndex).getWebView().getUrl() == null
								|| needsReload) {
							needsReload = false;
							webViews.get(currentIndex).showLoadingLayout();
							webViews.get(currentIndex).loadUrlWithToken(menus.get(currentIndex).getUrl());
						}
					}
				} catch (Exception e) {
					// Exceptions become a statistics event, and the indicator and index stay as
					// set above.
					StatisticUtil.onEvent(ebookActivity, StatisticUtil.catchCrash,
							"书城页面滑动：" + e.getMessage());
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	/**
	 * Rebuilds the tab row from menus. Each TextView is tabWidth wide and tagged with its index,
	 * and the first starts highlighted to match page 0.
	 */
	private void addTabViews() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		tabViews.clear();
		tabLayout.removeAllViews();
		for (int i = 0; i < menus.size(); i++) {
			TextView tabEntity = new TextView(ebookActivity);
			tabEntity.setText(menus.get(i).getTitle());
			tabEntity.setTextSize(16);
			if (i == 0) {
				tabEntity.setTextColor(getResources().getColor(R.color.tv));
			} else {
				tabEntity.setTextColor(getResources().getColor(R.color.black));
			}
			tabEntity.setGravity(Gravity.CENTER);
			tabEntity.setTag(i);
			tabEntity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The tag set below gives the tapped tab's index. The load rules match
						// onPageSelected, and setCurrentItem then fires onPageSelected when the
						// page changes, which moves the indicator.
						currentIndex = (Integer) v.getTag();
						if (currentIndex == 0) {
							if (!webViews.get(0).getWebView().getUrl()
									.startsWith("http://app1.bookcity.example/index.php")) {
								webViews.get(0).getWebView().loadUrl(
										"http://app1.bookcity.example/index.php");
							}

						} else {
							if (webViews.get(currentIndex).getWebView().getUrl() == null
									|| needsReload) {
								needsReload = false;
								webViews.get(currentIndex).showLoadingLayout();
								webViews.get(currentIndex).loadUrlWithToken(menus.get(currentIndex).getUrl());
							}
						}
						viewPager.setCurrentItem(currentIndex);
					} catch (Exception e1) {
						LogUtil.logInfo("EBookCity", "addTextView:"
								+ e1.getMessage());
						StatisticUtil.onEvent(ebookActivity,
								StatisticUtil.catchCrash, "书城动态添加头部菜单:"
										+ e1.getMessage());
					}
				}
			});
			tabViews.add(tabEntity);
			tabLayout.addView(tabEntity, params);

		}
	}

	/**
	 * Gives the highlight colour only to the tab at index, and relies on tabViews holding one view
	 * per menu entry.
	 */
	public void highlightTab(int index) {
		for (int i = 0; i < menus.size(); i++) {
			if (i == index) {
				tabViews.get(i).setTextColor(getResources().getColor(R.color.tv));
			} else {
				tabViews.get(i).setTextColor(getResources().getColor(R.color.black));
			}
		}
	}

	@Override
	public void onAction(String jsonString) {
	}

	@Override
	public void handle(Object data, WVJBWebViewClient.WVJBResponseCallback jsCallback) {
		try {
			// Messages are JSON with an "act" field. "info" carries a name, a URL and "self", and
			// only self equal to "0" opens the details screen. "redirectMenu" carries a tab index
			// as a string and switches to that tab with a 50 ms indicator slide.
			JSONObject json = new JSONObject(data.toString());
			String act = json.getString("act");
			if (act.equals("info")) {
				String name = json.getString("aname");
				name = Strings.decode(name);
				bookUrl = json.getString("url");
				String self = json.getString("self");
				if (self.equals("0")) {
					Intent intent = new Intent(ebookActivity,
							BookDetailsActivity.class);
					intent.putExtra("aname", name);
					intent.putExtra("url", bookUrl);
					startActivity(intent);
				}
			} else if (act.equals("redirectMenu")) {
				// Set before setCurrentItem so that the resulting onPageSelected loads the target
				// page afresh. If the target is already current or is page 0, the flag stays set
				// for a later selection.
				needsReload = true;
				String index = json.getString("index");
				highlightTab(Integer.valueOf(index));
				slideAnimation = new TranslateAnimation(currentOffset,
						Integer.valueOf(index) * tabWidth, 0, 0);
				slideAnimation.setDuration(50);
				slideAnimation.setFillAfter(true);
				indicator.startAnimation(slideAnimation);
				currentOffset = Integer.valueOf(index) * tabWidth;
				currentIndex = Integer.valueOf(index);
				viewPager.setCurrentItem(currentIndex);
			}
		} catch (Exception e) {
			StatisticUtil.onEvent(ebookActivity, StatisticUtil.catchCrash,
					"WVJBWebViewClient的监听:" + e.getMessage());
		}
		// Sits outside the try, so the page always gets a reply, even when parsing fails.
		jsCallback.respond("Response for message from ObjC!");
	}

	@Override
	public void onLoadStart() {
		// Shows the current page's error layout and makes its failure view retry by reloading that
		// same web view.
		final LoadingWebView loadingView = webViews.get(currentIndex);
		loadingView.showErrorLayout();
		View errorPage = loadingView.findViewById(R.id.load_failure_page);
		errorPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DoubleClick.isDoubleClick()) {
					loadingView.showLoadingLayout();
					loadingView.getWebView().reload();
				}
			}
		});
	}

	/**
	 * 双击退出函数
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		long currentTime = System.currentTimeMillis();
		// Two presses within 2000 ms exit. A press at 10000 ms records the time and shows the
		// hint; another at 11500 ms (a gap of 1500) exits, while one at 12500 ms (a gap of 2500)
		// shows the hint again.
		if ((currentTime - lastBackPressTime) > 2000) {
			Toast.makeText(ebookActivity,
					"再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = currentTime;
		} else {
			// Clears the stored top-menu flag before ending the process.
			SharedPreferencesUtils.setGetTopMenu(ebookActivity, false);
			System.gc();
			System.exit(0);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
