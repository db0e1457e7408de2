/*
 * An Android screen that shows one book for reading, started through start() with the book and
 * chapter as intent extras and the chapter list stored in a static field. onResume rebuilds the
 * layout, gesture state and content, reopens the book and restores the reading position; onPause
 * saves progress and onSaveInstanceState keeps the book and chapter for recreation. The layout is
 * a sliding view twice the screen width: the chapter list sits at x=0 and the reading area at
 * x=screenWidth. The inner gesture listener turns one-finger scrolls into page drags, two-finger
 * swipes into theme changes or pane slides, and taps into page flips or the menu; volume and back
 * keys are also remapped.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.application.BookActivityManager;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.read.AddBookCase;
import com.beldarix.read.BookPreread;
import com.beldarix.read.MultiTouchPointCollector;
import com.beldarix.read.ReadChapter;
import com.beldarix.read.ReadMenu;
import com.beldarix.read.ReadPanle;
import com.beldarix.read.ReadSlidingView;
import com.beldarix.read.ReadingBoard;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;

import java.util.ArrayList;

public class ReadActivity extends ReadBaseActivity {
	
	public ReadActivity activity;
	/**
	 * Shared by every instance through setCatalogs(), which clears the list it already holds
	 * before storing the new one.
	 */
	public static ArrayList<BookCatalog> catalogs;
	public String chapterId;
	public String bookId;
	public String readFlag = "1";
	private TextView chapterTab,readTab;
	private LinearLayout tabBar;
	
	
	/**
	 * A list passed in while it is already stored is cleared first and then stored again empty.
	 */
	static public void setCatalogs(ArrayList<BookCatalog> mCatalogs){
		if(catalogs!=null){
			catalogs.clear();
			catalogs = null;
		}
		catalogs = mCatalogs;
	}

	public static void start(Activity context, BookDesc book,
							 BookCatalog catalog,ArrayList<BookCatalog> mCatalogs) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BOOK_DESC, book);
		intent.putExtra(EXTRA_CATALOG, catalog);
		intent.setClass(context, ReadActivity.class);
		BookActivityManager.getInstance().startActivityWithTransition(context,
				intent);
		setCatalogs(mCatalogs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// The intent is read before the content view is set, so bookDesc, catalog and the ids are
		// ready before onResume builds the layout.
		readIntent();
		setContentView(R.layout.readactivity_layout);
		chapterTab = (TextView)findViewById(R.id.chapter_tab);
		readTab = (TextView)findViewById(R.id.read_tab);
		tabBar = (LinearLayout)findViewById(R.id.tab_menubar);
	}

	private void readIntent() {
		if (getIntent().hasExtra(EXTRA_BOOK_DESC)) {
			bookDesc = (BookDesc) getIntent().getSerializableExtra(
					EXTRA_BOOK_DESC);
		}
		if (getIntent().hasExtra(EXTRA_CATALOG)) {
			catalog = (BookCatalog) getIntent().getSerializableExtra(
					EXTRA_CATALOG);
		}
		// Marks the next setupLayout() call as a first layout, which jumps to the reading pane
		// instead of keeping the current one.
		initialLayout = true;
		if(catalog!=null){
			chapterId = catalog.getId();
		}
		if(bookDesc!=null){
			bookId = bookDesc.getBookid();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (getIntent().hasExtra(EXTRA_BOOK_DESC)) {
			bookDesc = (BookDesc) getIntent().getSerializableExtra(
					EXTRA_BOOK_DESC);
		}
		if (getIntent().hasExtra(EXTRA_CATALOG)) {
			catalog = (BookCatalog) getIntent().getSerializableExtra(
					EXTRA_CATALOG);
		}
		// After a new intent only the book and catalog are replaced; chapterId and bookId keep the
		// values from the first intent.
		initialLayout = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (bookDesc != null) {
			// Writes the reader's current position into bookDesc before it is stored, so a
			// recreated activity reopens at the same place.
			bookDesc.setPosition(reader.getReadPosition());
			outState.putSerializable(EXTRA_BOOK_DESC, bookDesc);
		}
		if (catalog == null) {
			// A blank catalog is created when none was given, so the current chapter id always has
			// somewhere to go and the bundle always holds a catalog.
			catalog = new BookCatalog();
		}
		if(reader.getCurrentChapter() != null) {
			catalog.setId(reader.getCurrentChapter().getChapterid());
		}
		outState.putSerializable(EXTRA_CATALOG, catalog);
	}

	/**
	 * Does the same position and chapter capture as onSaveInstanceState, but persists it through
	 * readMenu instead of a bundle.
	 */
	private void saveReadProgress() {
		if (bookDesc != null) {
			bookDesc.setPosition(reader.getReadPosition());
			readMenu.saveReadRecord();
		}
		if (catalog == null) {
			catalog = new BookCatalog();
		}
		if(reader.getCurrentChapter() != null) {
			catalog.setId(reader.getCurrentChapter().getChapterid());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(EXTRA_BOOK_DESC)) {
			bookDesc = (BookDesc) savedInstanceState
					.getSerializable(EXTRA_BOOK_DESC);
		}
		if (savedInstanceState.containsKey(EXTRA_CATALOG)) {
			catalog = (BookCatalog) savedInstanceState
					.getSerializable(EXTRA_CATALOG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveReadProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// With no book the reader is closed instead of building a layout it cannot fill.
		if (bookDesc == null) {
			closeReader();
		} else {
			setFullscreen(EbookApplication.Settings.getUserSettings().isReadScreenFull());
			setupLayout();
			initGestures();
			refreshContent();
			restorePosition();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bookPreread != null)
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookPreread.receiver);
		if (bookPreread != null && bookPreread.networkReceiver != null)
			unregisterReceiver(bookPreread.networkReceiver);
		if (readMenu != null)
			readMenu.cancelNightCheck();
	}

	@Override
	protected void setupLayout() {
		setShowTitle(false);
		readingBoard = (ReadingBoard) findViewById(R.id.readArea);
		headerView = new ReadPanle(this);
		slidingContent = findViewById(R.id.sliding_content);
		slidingView = (ReadSlidingView) findViewById(R.id.sliding_layout);
		chapterView = new ReadChapter(this,
				findViewById(R.id.sliding_main_chapter));
		// The old menu's night check is cancelled before a new ReadMenu replaces it on each
		// resume.
		if (readMenu != null)
			readMenu.cancelNightCheck();
		readMenu = new ReadMenu(this);
		LinearLayout.LayoutParams slidingContentParams = (LinearLayout.LayoutParams) slidingContent
				.getLayoutParams();
		RelativeLayout.LayoutParams slidingLayoutParams = (RelativeLayout.LayoutParams) slidingView
				.getLayoutParams();
		// the sliding view holds the chapter list and the reading area side by side
		slidingLayoutParams.width = screenWidth * 2;
		slidingContentParams.width = screenWidth;
		slidingView.requestLayout();
		slidingContent.requestLayout();
		// First layout opens on the reading pane; later layouts keep whichever pane was targeted,
		// refreshing the chapter list when that is shown.
		if (initialLayout) {
			slidingView.jumpTo(screenWidth, 0);
		} else {
			if (isChapterShown()) {
				slidingView.jumpTo(0,
						0);
				chapterView.refresh();
			} else {
				slidingView.jumpTo(screenWidth,
						0);
			}
		}
		readingBoard.invalidate();
		initialLayout = false;
	}

	@Override
	protected void refreshContent() {
		if (bookDesc != null) {
			readMenu.showBookName();
			readingBoard.openBook(bookDesc, catalog);
		}
	}
	/**
	 * Slides the chapter pane closed when isopen is set, then opens the chapter 500 ms later
	 * through a Handler created on the calling thread.
	 */
	public void goToChapter(BookCatalog mcat,boolean isopen) {
		if(isopen){
			toggleSlidingView();
		}
		final BookCatalog cat = mcat;
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				reader.openChapter(cat);
			}
		}.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Same as goToChapter, but opens the chapter at a given position.
	 */
	public void goToChapterAt(BookCatalog catalog, int position ,boolean isOpen) {
		if(isOpen){
			toggleSlidingView();
		}
		final BookCatalog cat = catalog;
		final int pos = position;
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				reader.openChapterAt(cat,pos);
			}
		}.sendEmptyMessageDelayed(0, 500);
	}

	private void initGestures() {
		// The paging touch slop is the threshold used by updateSlidingMode to decide when a scroll
		// counts as movement.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration
				.get(this));
		gestureListener = new ReadingGestureListener();
		gestureDetector = new GestureDetector(gestureListener);
		pointCollector = new MultiTouchPointCollector();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With the volume-key setting on, both down and up events of the volume keys are consumed,
		// so the system volume does not change; the page flips only on release.
		if (EbookApplication.Settings.getUserSettings().isReadVoice()) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					readingBoard.flipToPrevPage();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					readingBoard.flipToNextPage();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		
		// Menu is consumed with no action.
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the chapter list; only from the reading pane does it go on to
			// toggleBookCase().
			if (isChapterShown()) {
				toggleSlidingView();
			} else {
				toggleBookCase();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// The detector sees every event first; the switch below only settles what the gestures
		// started once the finger lifts or the gesture is cancelled.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			slidingMode = SlidingMode.SLIDING_RESET;
			if (readingBoard.isDragging()) {
				// A page drag that is still in progress ends with zero velocity.
				readingBoard.endDrag(0.0f);
			} else {
				
				// A pane drag snaps to the chapter pane at 0 or the reading pane at screenWidth
				// and the drag mode is reset.
				if(dragMode==DragMode.DRAG_TO_CHAPTER){
					slidingView.slideTo(0
							,
							0);
					dragMode =  DragMode.DRAG_REST;
				}else if(dragMode==DragMode.DRAG_TO_READ){
					slidingView.slideTo(screenWidth,
							0);
					dragMode =  DragMode.DRAG_REST;
				}
			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
	


	
	private boolean isChapterShown() {
		// Compares the slide target, not the current position, so this is true as soon as a slide
		// toward the chapter list starts.
		return slidingView.getXFinal() == 0;
	}

	public void toggleSlidingView() {
		if (isChapterShown()) {
			
			slidingView.slideTo(screenWidth,0);
		} else {

			
			slidingView.slideTo(0,0);
		}
		updateThemeColors();
	}
	public void toggleBookCase(){
		if(bookDesc!=null){
			String bookId = bookDesc.getBookid();
			// A book already held by bookCatchManager closes the reader directly; otherwise the
			// add-to-bookcase prompt is shown with the stored token.
			if(activity.bookCatchManager.hasBook(bookId)){
				activity.closeReader();
			}else{
				String token = SharedPreferencesUtils.getToken(activity);
				AddBookCase.getInstance()
						.show(activity,bookId,token);
			}
		}else{
			// Without a book there is nothing to return to, so the whole app is ended.
			BookActivityManager.getInstance().killApp(activity);
		}
	}
	public void updateThemeColors(){
		// Night and day modes use different red and text shades; in both the chapter tab gets the
		// filled background and the read tab stays transparent.
		if(EbookApplication.Settings.getReadSettings().isNightMode()){
			readTab.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			chapterTab.setBackgroundColor(Color.parseColor("#992A11"));
			readTab.setTextColor(Color.parseColor("#992A11"));
			chapterTab.setTextColor(Color.parseColor("#000000"));
			tabBar.setBackgroundResource(R.drawable.menubar_black);
		}else{
			readTab.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			chapterTab.setBackgroundColor(Color.parseColor("#E53D17"));
			readTab.setTextColor(Color.parseColor("#E53D17"));
			chapterTab.setTextColor(Color.parseColor("#ffffff"));
			tabBar.setBackgroundResource(R.drawable.menubar_white);
		}
	}

	/**
	 * Holds per-gesture state: distance totals, the starting spread of two fingers, and whether a
	 * two-finger theme swipe may still fire.
	 */
	class ReadingGestureListener extends GestureDetector.SimpleOnGestureListener {
		private float totalDx;
		private float totalDy;
		private float[] pointerCoords = new float[4];
		private float startX;
		private float startY;
		private boolean tracking;

		@Override
		public boolean onDown(MotionEvent e) {
			// Each new touch clears the totals and the starting spread, and re-arms tracking for
			// one action.
			totalDx = 0.0f;
			totalDy = 0.0f;
			startX = 0.0f;
			startY = 0.0f;
			tracking = true;
			return true;
		}

		private void updateSlidingMode(float dx, float dy) {
			boolean traceX = dx > 2*touchSlop;
			boolean traceY = dy > touchSlop;
			// Whichever threshold is crossed first wins; once the mode leaves SLIDING_RESET it
			// stays until the finger lifts.
			if (traceX && slidingMode == SlidingMode.SLIDING_RESET) {
				slidingMode = SlidingMode.SLIDING_X;
				
			}

			if (traceY && slidingMode == SlidingMode.SLIDING_RESET) {
				slidingMode = SlidingMode.SLIDING_Y;
				
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Any scroll closes an open menu.
			if (readMenu.isMenuShowing()) {
				readMenu.toggleMenu();
			}

			totalDx += Math.abs(distanceX);
			totalDy += Math.abs(distanceY);
			// Movement under 5 px on both axes is ignored as jitter.
			if (totalDx < 5 && totalDy < 5) {
				return true;
			}

			float fingerRadiusX = 0.0f;
			float fingerRadiusY = 0.0f;
			if (pointCollector != null
					&& pointCollector.collectPoints(e2, pointerCoords) >= 2) {

				// The first two-finger event records the starting spread; later ones record the
				// current spread for comparison. With fewer than two points both spreads stay 0.
				if (startX == 0.0f) {
					startX = Math.abs(pointerCoords[0] - pointerCoords[2]);
					startY = Math.abs(pointerCoords[1] - pointerCoords[3]);
				} else {
					fingerRadiusX = Math.abs(pointerCoords[0] - pointerCoords[2]);
					fingerRadiusY = Math.abs(pointerCoords[1] - pointerCoords[3]);
				}
			}

			// a two-finger gesture was started
			if (startX > 0.0f || startY > 0.0f) {
				handleDrag(distanceX, distanceY, fingerRadiusX, fingerRadiusY);
			} else {
				if (!isChapterShown()) {
					// The totals are passed in swapped order, so horizontal movement is compared
					// against touchSlop and vertical against 2*touchSlop; SLIDING_Y is the mode
					// under which horizontal movement drags pages.
					updateSlidingMode(totalDy , totalDx);
					if (slidingMode == SlidingMode.SLIDING_Y) {


						if (readingBoard.isDragging()) {
							// A positive distanceX means the finger moved left, which selects the
							// next-page direction.
							readingBoard.setFlipDirection(distanceX > 0 ? 1 : 0);
							readingBoard.dragBy(distanceX);
						} else {
							// A drag only starts when nextPage() or prevPage() reports a page to
							// move to.
							if (distanceX > 0) {
								if (readingBoard.nextPage()) {
									readingBoard.startDrag();
								}
							} else {
								if (readingBoard.prevPage()) {
									readingBoard.startDrag();
								}
							}			
						}
					}
				}
			}
			return true;
		}
		
		private void  handleDrag(float distanceX, float distanceY,
				float fingerRadiusX, float fingerRadiusY){
			// After one theme switch, the rest of the gesture is ignored.
			if(tracking==false){
				return;
			}
			if(totalDy>=totalDx){
				// A mostly vertical swipe must cover a twelfth of the screen height while the
				// finger spread changes less than screenWidth/24; for 1920 px height and 1080 px
				// width that is 160 px with a 45 px tolerance.
				if(totalDy >= UIHelper.getScreenHeight(ReadActivity.this)/12
						&&Math.abs(fingerRadiusY-startY)<screenWidth/24){
					// A negative distanceY means the fingers moved down; either way tracking stops
					// once the threshold is met.
					if(distanceY<0){
						readMenu.switchNextTheme();
					}
					tracking = false;
				}
			}else{
				if(totalDx >= screenWidth/12
						&&Math.abs(fingerRadiusX-startX)<screenWidth/24){
					 if( !readingBoard.isDragging()
							&&dragMode==DragMode.DRAG_REST
							&&bookDesc !=null){
						// Fingers moving right from the reading pane start a drag toward the
						// chapter list, which is refreshed first; moving left from the list starts
						// a drag back.
						if(distanceX<0&&!isChapterShown()){
							dragMode=DragMode.DRAG_TO_CHAPTER;
							chapterView.refresh();
						}
						if(distanceX>0&&isChapterShown()){
							dragMode=DragMode.DRAG_TO_READ;
						}
					}
					if(dragMode==DragMode.DRAG_TO_CHAPTER||dragMode==DragMode.DRAG_TO_READ){
						// The pane only follows the fingers while its position is between 0 and
						// screenWidth.
						if(slidingView.getXposition()>=0&&slidingView.getXposition()<=screenWidth){
							slidingView.slideBy((int) distanceX,0);
						}
					}
				}
			}
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (readMenu.isMenuShowing()) {
				readMenu.toggleMenu();
			} else if (!isChapterShown() && readingBoard.isDragging()) {
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			if (readMenu.isMenuShowing()) {
				readMenu.toggleMenu();
			} else if (!isChapterShown()) {
				// Left or top quarter flips back, right or bottom quarter flips forward, and the
				// centre toggles the menu; the back test runs first, so a top-right tap flips
				// back.
				if (x < screenWidth / 4 || y < screenHeight / 4) {
					readingBoard.flipToPrevPage();
				} else if (x > screenWidth / 4 * 3
						|| y > screenHeight / 4 * 3) {
					readingBoard.flipToNextPage();
				} else {
					readMenu.toggleMenu();
				}
			}
			return true;
		}
	}
}
