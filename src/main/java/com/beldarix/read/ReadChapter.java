/*
 * Drives the reader's slide-out panel, which lists either the book's chapters or its bookmarks,
 * with a draggable thumb acting as a custom scrollbar. The two-argument constructor must run
 * first, and applyTheme must set the theme before refresh, because applyNightMode reads it.
 * refresh fills the book info, scrolls to the chapter being read and resets the chapter-tab
 * styling. List scrolling and thumb dragging share userScrolling: a touch on the thumb turns off
 * scroll-driven thumb moves, and a scroll state change or touch up turns them back on.
 */
package com.beldarix.read;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.adapter.BookChapterListAdapter;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookMark;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UIHelper;

import java.util.List;

/**
 * <p>Class: ReadChapter</p>
 * <p>Description: 电子书阅读界面-目录设置面板</p>
 */
public class ReadChapter implements View.OnClickListener, View.OnTouchListener,
				AbsListView.OnScrollListener {
	
	private ReadActivity activity;
	private View rootView;	
	
	private BookChapterListAdapter adapter;
	private ImageView thumbView;
	private RelativeLayout thumbContainer;		
	private TextView nameView,authorView,
				chapterTabText,bookmarkTabText;
	TextView chapterCountView;
	private ListView listView;	
	private ImageView dividerLeftView,dividerRightView,
				sortButton;	
	private TextView chapterTabButton,bookmarkTabButton;
	private ReadTheme theme;
	private float touchX,touchY;
	
	/**
	 * True when the adapter is showing the list in reverse order; flipped by the sort button.
	 */
	private boolean reversed;
	/**
	 * When false, onScroll leaves the thumb alone so it does not fight a drag in progress.
	 */
	private boolean userScrolling = false;
	
	public ReadChapter(){
		
	}
	public ReadChapter(ReadActivity activity,View rootView){
		this.activity = activity;
		this.rootView = rootView;
		
		listView = (ListView) rootView.findViewById(R.id.panel_chapter_listview);
		
		thumbView = (ImageView) rootView.findViewById(R.id.read_chapter_thumb);
		thumbView.setOnTouchListener(this);		
		thumbView.bringToFront();
		thumbContainer = (RelativeLayout) rootView.findViewById(R.id.panel_chapter_scrollbar);
		nameView = (TextView) rootView.findViewById(R.id.panel_chapter_book_name);
		authorView = (TextView) rootView.findViewById(R.id.panel_chapter_book_author);
		chapterTabText = (TextView) rootView.findViewById(R.id.panel_chapter_tab_chapter_text);
		bookmarkTabText = (TextView) rootView.findViewById(R.id.panel_chapter_tab_bookmark_text);
		dividerLeftView = (ImageView) rootView.findViewById(R.id.panel_chapter_divider_left);
		dividerRightView = (ImageView) rootView.findViewById(R.id.panel_chapter_divider_right);
		adapter = new BookChapterListAdapter(activity);		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		rootView.findViewById(R.id.category_back).setOnClickListener(this);
		chapterTabButton = (TextView) rootView.findViewById(R.id.panel_chapter_tab_chapter_text);
		chapterTabButton.setOnClickListener(this);
		bookmarkTabButton = (TextView) rootView.findViewById(R.id.panel_chapter_tab_bookmark_text);
		bookmarkTabButton.setOnClickListener(this);
		chapterCountView = (TextView) rootView.findViewById(R.id.panel_chapter_count);
		sortButton = (ImageView) rootView.findViewById(R.id.panel_chapter_order);
		sortButton.setOnClickListener(this);
		
	}
	
	public void applyTheme(ReadTheme theme){
		this.theme = theme;
		nameView.setTextColor(theme.getTextColor());
		authorView.setTextColor(theme.getTextColor());
		chapterTabText.setTextColor(theme.getTextColor());
		bookmarkTabText.setTextColor(theme.getTextColor());
		dividerLeftView.setBackgroundResource(theme.getDividerLineRes());
		dividerRightView.setBackgroundResource(theme.getDividerLineRes());
		// Background type 0 means getBackground is a drawable resource; any other type treats it
		// as a color value wrapped in a drawable.
		if (theme.getBackgroundType() == 0) {
			rootView.setBackgroundResource(theme.getBackground());
		} else {
			rootView.setBackgroundDrawable(UIHelper.createColorDrawable(theme
							.getBackground()));
		}
		listView.setDivider(activity.getResources().getDrawable(theme.getListDividerRes()));
		// The list divider is 1 pixel high.
		listView.setDividerHeight(1);
		adapter.setReadTheme(this.theme);
		adapter.notifyDataSetChanged();
		applyNightMode();
	}
	
	/**
	 * The two branches differ only in the tab bar background and the thumb image; the chapter
	 * count color comes from the theme in both.
	 */
	private void applyNightMode() {
		boolean isNight = EbookApplication.Settings.getReadSettings().isNightMode();
			
		LinearLayout tabContainner = (LinearLayout) rootView.findViewById(R.id.panel_chapter_tab_root);	
		if(isNight){
			tabContainner.setBackgroundResource(R.drawable.menubar_black);
			chapterCountView.setTextColor(theme.getTextColor());
			thumbView.setImageResource(R.drawable.chapter_thumb_night);
		}else{
			tabContainner.setBackgroundResource(R.drawable.menubar_white);
			chapterCountView.setTextColor(theme.getTextColor());
			thumbView.setImageResource(R.drawable.chapter_thumb_day);
		}
		
	}
	
	public void refresh(){
		refreshBookInfo();
		boolean isNight = EbookApplication.Settings.getReadSettings().isNightMode();
		applyNightMode();
		applyTabStyle(isNight);
	}
	
	
	/**
	 * 刷新书籍信息(书名/作者/章节数)
	 */
	public void refreshBookInfo(){
		// Empty names or authors leave the previous text in place.
		if(!Strings.isEmpty(activity.getBook().getBookname()))
			nameView.setText(activity.getBook().getBookname());
		if(!Strings.isEmpty(activity.getBook().getAuthor()))
			authorView.setText(activity.getBook().getAuthor());
		// With no catalogs, the count text, adapter contents and scroll position are left
		// unchanged.
		if(ReadActivity.catalogs.size()>0){
			StringBuffer sb = new StringBuffer();
			sb.append(activity.getString(R.string.chapter_count_prefix));
			sb.append(ReadActivity.catalogs.size()).append(activity.getString(R.string.chapter_count_suffix));
			chapterCountView.setText(sb.toString());
			
			adapter.setCatalogs(ReadActivity.catalogs);			
			scrollToCurrentChapter();

		}
	}

	/**
	 * Jumps the list to the catalog whose id matches the reading record's chapter id and places
	 * the thumb proportionally. For example, a list 1000 px high, a 100 px thumb, index 9 and 100
	 * items give (1000-100)*10/100 = 90.
	 */
	private void scrollToCurrentChapter(){
		for(BookCatalog catalog : ReadActivity.catalogs){
			if(catalog.getId().equals(activity.getChapterReader().getReadRecord().getChapterid())){
				int index = ReadActivity.catalogs.indexOf(catalog);
				listView.setSelection(index);
				float thumbHeight = thumbView.getMeasuredHeight();
				float thumbPos = (listView.getMeasuredHeight()-thumbHeight)*
						(index+1)/adapter.getCount();
				moveThumb(thumbPos);
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		boolean isNight = EbookApplication.Settings.getReadSettings().isNightMode();		
		switch(v.getId()){
		case R.id.category_back:
			activity.toggleSlidingView();
			adapter.notifyDataSetChanged();
			break;
		case R.id.panel_chapter_tab_chapter_text:
			applyTabStyle(isNight);
			adapter.setCatalogs(ReadActivity.catalogs);
			break;
		case R.id.panel_chapter_tab_bookmark_text:
			// 取得与当前书对应的书签
			List<BookMark> bookMarks =null;
			// The sort control is hidden on the bookmark tab; applyTabStyle shows it again.
			sortButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.panel_chapter_order_text).setVisibility(View.GONE);
			if(isNight){
				chapterTabButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				bookmarkTabButton.setBackgroundColor(Color.parseColor("#992A11"));
				bookmarkTabButton.setTextColor(Color.parseColor("#000000"));
				chapterTabButton.setTextColor(Color.parseColor("#992A11"));
			}else{
				chapterTabButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				bookmarkTabButton.setBackgroundColor(Color.parseColor("#E53D17"));
				bookmarkTabButton.setTextColor(Color.parseColor("#ffffff"));
				chapterTabButton.setTextColor(Color.parseColor("#E53D17"));
			}
			// The bookmarks for the current book come from the activity's cache manager and
			// replace the adapter contents.
			bookMarks =	activity.bookCatchManager.getBookMarks(activity.getBook());
			adapter.setBookmarks(bookMarks);
			break;
		case R.id.panel_chapter_order:
			if(reversed){
				reversed = false;
				adapter.setReverseOrder(reversed);
				sortButton.setImageResource(R.drawable.chapter_order_normal);
			}else{
				reversed = true;
				adapter.setReverseOrder(reversed);
				sortButton.setImageResource(R.drawable.chapter_order_reverse);
			}
			// After the order flips, the list returns to the top row so the new order starts from
			// its first item.
			listView.setSelection(0);			
		}				
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change re-enables scroll-driven thumb moves.
		userScrolling = true;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Runs only while not dragging and once the first row is off screen, so at row 0 the thumb
		// stays where it was. With 900 px of travel, row 25 of 100 puts it at 225.
		if (firstVisibleItem > 0 && userScrolling ) {
			userScrolling = true;
			float thumbHeight = thumbView.getMeasuredHeight();
			float thumbPos = (listView.getMeasuredHeight() - thumbHeight) * firstVisibleItem
							/ totalItemCount;
			moveThumb(thumbPos > 0 ? thumbPos : 0);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
		// Returning true here lets the thumb receive the MOVE and UP events that follow.
		case MotionEvent.ACTION_DOWN:
			touchY = e.getRawY();			
			userScrolling = false;
			return true;
		case MotionEvent.ACTION_UP:
			userScrolling = true;
			touchY = e.getRawY();			
			break;
		case MotionEvent.ACTION_MOVE:
			if (!userScrolling ) {
				userScrolling = false;				
				// The thumb follows the finger: moving down 30 px makes distanceY -30 and adds 30
				// to the thumb's y.
				float distanceY = touchY - e.getRawY();
				float targetTop = thumbView.getY() - distanceY;
				int[] listLocation = new int[2];
				thumbContainer.getLocationOnScreen(listLocation);
				float listTop = listLocation[1];
				float realTop = targetTop;				
				int listHeight = listView.getHeight();				
				// The selected row comes from the previous touch's position within the container.
				// A container top of 200, a touch at 700 and a list 1000 px high give 0.5, which
				// selects row 40 of 80.
				float step = (touchY - listTop) / listHeight;
				int targetCategory = (int) (step * listView.getAdapter().getCount());
				listView.setSelection(targetCategory);
				// Clamping keeps the thumb inside the list's height and pins the selection to the
				// first or last row at each end.
				if (realTop < 0) {
					realTop = 0;
					listView.setSelection(0);
				}
				else if (realTop > listView.getHeight() - thumbView.getMeasuredHeight()) {
					realTop = listView.getHeight() - thumbView.getMeasuredHeight();
					listView.setSelection(listView.getAdapter().getCount() - 1);
				}
				moveThumb(realTop);
				touchX = e.getRawX();
				// Storing the latest coordinates makes the next MOVE measure only the new
				// movement.
				touchY = e.getRawY();
			}		
			break;
		}
		return false;
	}	
	
	private void moveThumb(float newPosition){
		// A zero-duration animation sets the thumb's "y" at once, starting from its current
		// position.
		ObjectAnimator animator = ObjectAnimator.ofFloat(thumbView, "y", thumbView.getY(), newPosition);
		AnimatorSet animatorSetY = new AnimatorSet();
		animatorSetY.playTogether(animator);
		animatorSetY.setDuration(0);
		animatorSetY.start();
	}
	
	/**
	 * Styles the chapter tab as selected and shows the sort controls. refresh and the chapter tab
	 * click use it to return to the chapter view.
	 */
	private void applyTabStyle(boolean isNight){		
		sortButton.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.panel_chapter_order_text).setVisibility(View.VISIBLE);
		if(isNight){			
			bookmarkTabButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			chapterTabButton.setBackgroundColor(Color.parseColor("#992A11"));
			bookmarkTabButton.setTextColor(Color.parseColor("#992A11"));
			chapterTabButton.setTextColor(Color.parseColor("#000000"));
			thumbView.setImageResource(R.drawable.chapter_thumb_night);
		}else{
			bookmarkTabButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			chapterTabButton.setBackgroundColor(Color.parseColor("#E53D17"));
			bookmarkTabButton.setTextColor(Color.parseColor("#E53D17"));
			chapterTabButton.setTextColor(Color.parseColor("#ffffff"));
			thumbView.setImageResource(R.drawable.chapter_thumb_day);
		}
	}
	
}
