/*
 * Shows the user's bookshelf as a grid and lets them refresh it, delete books and open one to
 * read. loadBookCase shows local rows at once, then merges the server's shelf into the local
 * database; refreshBookList rebuilds bookList from the database and adds an empty placeholder tile
 * at the end. Tapping a book runs loadBookInfo, then loadChapters, then prepareRead on a worker
 * thread, which hands off to openReader; the main-looper handler dismisses dialogs and shows
 * errors for that thread. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroyView, drives the network banner, user switches, reloads and per-book download progress.
 */
package com.beldarix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.adapter.BookCaseGridAdapter;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpLogin;
import com.beldarix.http.HttpUpdateApkVersion;
import com.beldarix.read.BookCatchManager;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.read.DownloadManager;
import com.beldarix.receiver.UpdateBookcaseReceiver;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.utils.XmUtils;
import com.beldarix.view.MyGridView;
import com.beldarix.view.UpdateApkDialog;

import java.util.ArrayList;
import java.util.LinkedList;

public class EBookCase extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UpdateBookcaseReceiver.ReceiverListener, UpdateApkDialog.DialogListener{
	public EBookActivity activity;
	private View rootView; 		
	private SwipeRefreshLayout refreshLayout;	
	private MyGridView gridView;
	private ScrollView scrollView;
	private LinearLayout  noNetworkLayout;
	private TextView emptyTipView; 
	private BookCaseGridAdapter gridAdapter; 
	private ImageView editButton,searchButton;
	private ArrayList<BookDesc> bookList;
	private HttpBookCase bookCaseHttp;
	private HttpLogin loginHttp;
	private EBookHelper dbHelper;
	private DownloadManager downloadManager; 
	/**
	 * Id of the last tapped book; loadBookInfo, prepareRead and deleteBook all read it, so it must
	 * be set before they run.
	 */
	private String selectedBookId;
	private LinearLayout loadingLayout;
	private Dialog progressDialog;
	private UpdateBookcaseReceiver updateReceiver; 
	/**
	 * When editMode is true the shelf is in normal browsing; when it is false the delete/select
	 * icons are shown and taps delete books. The adapter's own flag holds the opposite value.
	 * loaded is set once refreshBookList has filled the list.
	 */
	private boolean editMode, loaded; 
	/**
	 * Index into bookList of the book being opened; prepareRead reads its BookDesc from this
	 * position on the worker thread.
	 */
	private int selectedPosition;
	private DownloadChapterFile chapterFileDownloader; 
	private HttpUpdateApkVersion updateApkHttp;
	private UpdateApkDialog updateApkDialog;
	/**
	 * Message codes for handler, so that worker-thread code can dismiss the progress dialog or
	 * show a toast on the UI thread.
	 */
	private final int msgRefresh = 1,msgError = 2,msgDismiss = 3,msgReserved = 4;
	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			// Posted with a 500 ms delay by onRefresh; it reloads the shelf and then stops the
			// swipe spinner.
			case msgRefresh:
				StatisticUtil.onEvent(activity, StatisticUtil.caseUpdate, StatisticUtil.caseUpdate);
				loadBookCase();
				refreshLayout.setRefreshing(false);
				break;
			// Sent from prepareRead's worker thread when the chapters or the download could not be
			// prepared.
			case msgError:
				UIHelper.dismissDialog(progressDialog);
				Toast.makeText(activity, activity.getText(R.string.read_error), Toast.LENGTH_SHORT).show();
				break;
			case msgDismiss:
				UIHelper.dismissDialog(progressDialog);
				break;
			case msgReserved:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		activity = (EBookActivity) getActivity();
		// The views, update check, shelf load, receiver and listeners are set up in this order;
		// initBookCase needs the views from initViews, and setListeners uses the adapter and
		// buttons created before it.
		rootView = inflater.inflate(R.layout.e_bookcase, container, false);
		initViews();
		initUpdate();
		initBookCase();
		registerReceiver(); 
		setListeners();
		return rootView;
	}

	private void initViews() {
		emptyTipView = (TextView) rootView.findViewById(R.id.case_empty_tip);
		noNetworkLayout = (LinearLayout) rootView.findViewById(R.id.ly_tongbu_show);
		gridView = (MyGridView) rootView.findViewById(R.id.my_gridview); 
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.reflayout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		gridView = (MyGridView)  rootView.findViewById(R.id.my_gridview);
		// Moves the refresh spinner's end position 24 dp down, converted to pixels for the device
		// density.
		refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics())); 
		refreshLayout.setOnRefreshListener(this);
		
		editButton = (ImageView) rootView.findViewById(R.id.bookcase_edit);
		searchButton = (ImageView) rootView.findViewById(R.id.bookcase_search);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.ly_loading_show);
		scrollView=(ScrollView) rootView.findViewById(R.id.scrollView);
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}
	
	private void initUpdate() {
		updateApkHttp = new HttpUpdateApkVersion(activity);
		updateApkHttp.checkUpdate(new HttpListener.getUpdateApkListener() {
			
			@Override
			public void onUpdateApkLoaded(UpdateApkInfo updateApkInfo) {
				showUpdateDialog(updateApkInfo);
			}
		});;
	}
	
	/**
	 * The dialog is shown only when the server's version number is greater than the installed
	 * version code; for example server "12" against installed 11 shows it, while "11" does not. A
	 * version string that is not an integer makes parseInt throw NumberFormatException.
	 */
	private void showUpdateDialog(UpdateApkInfo updateApkInfo) {
		if(updateApkInfo != null){
			updateApkDialog = new UpdateApkDialog(activity, updateApkInfo);
			updateApkDialog.setDialogListener(this);
			int currentVersion = UpdateApkUtil.getVersionCode(activity);
			int newVersion = Integer.parseInt(updateApkInfo.getVersion());
			if(newVersion > currentVersion){
				updateApkDialog.show();
			}
		}
	}

	@Override
	public void onConfirm() {
		updateApkDialog.dismiss();
	}

	@Override
	public void onClose() {
		updateApkDialog.dismiss();
	}
	
	private void initBookCase() {
		dbHelper = new EBookHelper(activity);
		bookList = new ArrayList<BookDesc>();
		gridAdapter = new BookCaseGridAdapter(activity);
		gridView.setAdapter(gridAdapter); 
		bookCaseHttp = new HttpBookCase(activity);
		loginHttp = new HttpLogin(activity);
		// The shelf starts in browsing mode (field true, adapter false), and the activity is told
		// it may exit.
		editMode = true;
		activity.readyToExit = true;
		loadBookCase();
	}
	
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ebookcase.action");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		updateReceiver = new UpdateBookcaseReceiver(this);
		activity.registerReceiver(updateReceiver, filter);
	}

	private void setListeners() {

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferencesUtils.setSearch(activity, "ebookcase");
				Intent intent = new Intent(activity, SearchActivity.class); 
				startActivity(intent); 
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// refreshEditMode is called before the field flips, so it sees the old value;
				// entering editing passes true to the adapter and shows the icons. The swipe
				// refresh is disabled while editing.
				if (editMode) {
					editButton.setImageResource(R.drawable.bookcase_complete);
					refreshEditMode();
					refreshLayout.setEnabled(false);
					editMode = false;
				} else {
					refreshLayout.setEnabled(true);
					editButton.setImageResource(R.drawable.bookcase_edit);
					refreshEditMode();
					editMode = true;
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The last position is the placeholder tile, so a long press there does not toggle
				// editing; any other tile toggles it the same way as the edit button.
				if (position < bookList.size() - 1) {
					if (editMode) {
						editButton.setImageResource(R.drawable.bookcase_complete);
						refreshEditMode();
						refreshLayout.setEnabled(false);
						editMode = false;
					} else {
						refreshLayout.setEnabled(true);
						editButton.setImageResource(R.drawable.bookcase_edit);
						refreshEditMode();
						editMode = true;
					}
				}
				return true;
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// Only the placeholder tile has an empty name; tapping it switches the activity to
				// tab 2.
				if (bookList.get(position).getBookname().length() == 0) {
					activity.showTab(2);
					activity.updateTabColors(2);
				} else {
					selectedBookId = bookList.get(position).getBookid();
					if (!editMode) {
						ImageView  selectIcon = (ImageView) view.findViewById(R.id.bookcase_select);
						String flag = null;
						if(selectIcon.getTag() != null){
							flag = selectIcon.getTag().toString();
						}
						// A select icon tagged "0" marks a book that is deleted only locally: it
						// is dropped from the shelf table and flagged as deleted in the recommend
						// list. An icon with no tag goes through the server delete in deleteBook.
						// Any other tag value does nothing.
						if("0".equals(flag)){
							dbHelper.deleteFromBookcase(selectedBookId);
							dbHelper.updateRecommendDeleteFlag("1", selectedBookId);
							removeBookLocally(position, selectedBookId);
							return;
						}
						if(flag == null){
							deleteBook(position);
						}
						
					} else {
						selectedPosition = position;
						loadBookInfo();
					}
				}
			}
		});
	}

	/**
	 * Sets the adapter flag for rows bound later, then changes the icons of the rows already on
	 * screen. With fewer than two children (only the placeholder, or none) the on-screen icons are
	 * left as they are.
	 */
	private void refreshEditMode() {

		gridAdapter.setEditMode(editMode);

		int count = gridView.getChildCount();
		if (count >= 2) { 
			for (int i = 0; i < count; i++) {
				ImageView deleteIcon = (ImageView) gridView.getChildAt(i).findViewById(R.id.bookcase_delete);
				ImageView selectIcon = (ImageView) gridView.getChildAt(i).findViewById(R.id.bookcase_select);
				if (editMode) {
					deleteIcon.setVisibility(View.VISIBLE);
					selectIcon.setVisibility(View.VISIBLE);
				} else {
					deleteIcon.setVisibility(View.GONE);
					selectIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 删除本地书籍
	 * @param position
	 * @param bookId
	 */
	private void removeBookLocally(int position, String bookId) {

		// Downloads are cancelled first so no chapter files are written after the bookmarks and
		// cache are removed.
		if (chapterFileDownloader == null) {
			chapterFileDownloader = new DownloadChapterFile(activity);
		}
		chapterFileDownloader.cancelBook(bookId, true); 
		dbHelper.deleteBookmarks(bookId); 
		bookList.remove(position);
		gridAdapter.notifyDataSetChanged();

		// A size of 1 means only the placeholder remains, so editing is ended: the button icon,
		// adapter flag and field go back to browsing.
		if (bookList.size() == 1) {
			editButton.setImageResource(R.drawable.bookcase_edit);
			gridAdapter.setEditMode(false);
			gridAdapter.notifyDataSetChanged();
			editMode = true;
		}
		FileUtils.deleteBookCache(activity, bookId);
	}

	/**
	 * 获取页数信息
	 */
	public void loadBookInfo() {
	
		// With a cached book directory a plain progress dialog is shown; without one the dialog
		// says that the page count is loading.
		if (FileUtils.hasBookDir(rootView.getContext(), selectedBookId)) { // 如果有缓存
			progressDialog = UIHelper.showProgressDialog(progressDialog,rootView.getContext());

		} else {
			String msg = rootView.getContext().getResources().getString(R.string.book_loading_pagecount);
			progressDialog = UIHelper.showProgressDialogWithMessage(progressDialog,rootView.getContext(), msg);
		}

		// The callback chain goes from the page count to loadChapters, and then to the catalog,
		// which reaches processChaptersAsync.
		BookCatchManager.loadBookInfo(rootView.getContext(), new HttpListener.bookPageCountListener() {

			@Override
			public void onPageCountLoaded(BookDesc desc) {
				loadChapters(desc);
			}  
		}, selectedBookId);
	}

	private void loadChapters(final BookDesc desc) {

		BookCatchManager.loadCatalog(rootView.getContext(),new HttpListener.bookChapterListener() {

			@Override
			public void onChapterListLoaded(ArrayList<BookCatalog> chapters) {
				processChaptersAsync(chapters);
			}
		}, desc, selectedBookId);
	}

	private void processChaptersAsync(final ArrayList<BookCatalog> chapters) {

		// prepareRead runs database queries and starts downloads, so it runs on a new thread; any
		// UI feedback goes back through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				prepareRead(chapters);
			}
		}).start();
	}

	private void prepareRead(ArrayList<BookCatalog> chapters) {

		// With a saved reading record the reader resumes at that chapter and position; without
		// one, readChapter stays null and downloading starts from the book's first chapter.
		BookSaveReadRecord record = dbHelper.getBookSaveRecord(selectedBookId);
		BookCatalog readChapter = null;
		BookDesc desc = bookList.get(selectedPosition);
		if (record != null) {
			readChapter = new BookCatalog();
			readChapter.setId(record.getChapterid());
			readChapter.setTitle(record.getChaptername());
			desc.setPosition(record.getPosition());
		}
		String chapterId = record == null ? desc.getFirstchapterid() : record.getChapterid();
		if (chapters != null) {
			// Reading opens only when downloadNearby returns true; a null catalog or a false
			// result both send msgError, which closes the dialog and shows a toast.
			if(startDownload(chapters, selectedBookId, chapterId)){
				handler.sendEmptyMessage(msgDismiss);
				openReader(chapters, desc, readChapter);
			}else{
				showReadError();
			}
		} else {
			showReadError();
		}
	}

	private boolean startDownload(ArrayList<BookCatalog> chapters, String bookId,
			String chapterId) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(rootView.getContext());
		}
		return downloadManager.downloadNearby(chapters, bookId, chapterId, 3);  		
	}
	
	private void showReadError() {
		Message msg = new Message();
		msg.what = msgError;
		handler.sendMessage(msg);
		return ;
	}

	private void openReader(ArrayList<BookCatalog> chapters, BookDesc desc, BookCatalog readChapter) {
		ReadActivity.start(activity, desc, readChapter, chapters); 
		StatisticUtil.onEvent(activity, StatisticUtil.caseRead, StatisticUtil.caseRead);
		updateReadRecord(desc);
		// One second after the reader starts, the shelf is rebuilt from the database so the read
		// time saved by updateReadRecord changes the order.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { 
			@Override
			public void run() {
				refreshBookList(null);
			}
		}, 1000);
		
	}

	private void updateReadRecord(BookDesc desc) {
		if (desc != null) {
			// A missing chapter count is stored as "0". The unread count is reset to 0, because
			// the user is now reading the book.
			String chapterCount = desc.getChapterCount() == null ? "0" : desc.getChapterCount();
			desc.setReadtime(System.currentTimeMillis());
			desc.setChapterCount(chapterCount);
			desc.setLastchaptercount(0); 
			dbHelper.saveBookcaseReadRecord(desc); 
		}
	}

	
	/****
	 * 删除书架中的书籍
	 * **/
	private void deleteBook(final int position) {
		// The id is copied into a final local variable so that a later tap, which changes
		// selectedBookId, cannot change which book this callback removes.
		final String bookId = selectedBookId;
		String token = SharedPreferencesUtils.getToken(activity);
		bookCaseHttp.deleteBook(new HttpListener.delBookListener() {
			
			@Override
			public void onDelBookResult(boolean success) {
				if (success) {
					StatisticUtil.onEvent(activity, StatisticUtil.caseDelete,StatisticUtil.caseDelete);
					dbHelper.deleteFromBookcase(bookId);
					// On success the book is looked up by id instead of by the tapped position,
					// because the list may have been rebuilt while the request was in flight.
					for (int i = 0; i < bookList.size(); i++) {
						if (bookId.equals(bookList.get(i).getBookid())) {
							removeBookLocally(i, bookId);
							break;
						}
					}
				} else {
					String msg = activity.getString(R.string.bookcase_ds_delete_fail);
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
				
			}
			
			@Override
			public void onDelBookMessage(String message) {
				
			}
		}, bookId, token);
	}
	
	/**
	 * 加载书架列表
	 */
	private void loadBookCase() { 

		// Local data is shown at once, before the network answer arrives.
		refreshBookList(null);  
		String token = SharedPreferencesUtils.getToken(activity);
		bookCaseHttp.loadBookCase(new HttpListener.bookCaseListener() {
			@Override
			public void onBookCaseLoaded(String ds_youke, ArrayList<BookDesc> bookList) {
				boolean isLogin = SharedPreferencesUtils.isLogin(activity);
				boolean isYouke = SharedPreferencesUtils.isYouke(activity);
				// When the server answers "1" in ds_youke and the user is logged in or a guest,
				// the stored credentials are used to log in again. On success loadBookCase runs
				// again with the new token; otherwise the server's book list is merged.
				if (ds_youke != null && ds_youke.equals("1") && (isLogin || isYouke)) {
					String clientId = SharedPreferencesUtils.getClientId(activity);
					loginHttp.login(new HttpListener.loginListener() {

						@Override
						public void onLoginMessage(String message) {
							loadBookCase();
						}

						@Override
						public void onLoginError(String message) {
							Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
						}
									
					}, SharedPreferencesUtils.getName(activity), SharedPreferencesUtils.getPass(activity), clientId);

				} else {
					refreshBookList(bookList); 
				}
			}
		}, token);

	}

	private void refreshBookList(ArrayList<BookDesc> cloudBooks) {
		if (cloudBooks != null) {
			cloudBooks.size();
		}
		// The list order is: merged shelf books from the database, then recommended books, then
		// one placeholder with id "000" and an empty name. Click handlers rely on this entry being
		// last.
		dbHelper.getBookcaseList();
		bookList.clear();
		ArrayList<BookDesc> regularBooks = mergeBooks(cloudBooks);
		bookList.addAll(regularBooks); 
		ArrayList<BookDesc> recos = dbHelper.getRecommendList();
		bookList.addAll(recos);
		BookDesc emptyBook = new BookDesc();
		emptyBook.setBookid("000");
		emptyBook.setBookname(""); 
		bookList.add(emptyBook);

		// While the adapter is in editing mode it keeps its old list, so tiles do not move under
		// the user's finger; onHiddenChanged pushes the list later.
		if (!gridAdapter.getEditMode()) {
			gridAdapter.setBookList(bookList);
		}
		loaded = true;
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Each server book is normalised and saved; the returned list is read back from the database,
	 * so local-only books are kept too. With null input nothing is saved and only the stored shelf
	 * is returned.
	 */
	private ArrayList<BookDesc> mergeBooks(ArrayList<BookDesc> cloudBooks) {
		int count = cloudBooks != null ? cloudBooks.size() : 0;
		for (int i = 0; i < count; i++) {
			BookDesc bookDesc = cloudBooks.get(i);
			bookDesc.setToptime(bookDesc.getToptime() == null ? 0:bookDesc.getToptime());
			bookDesc.setReadtime(System.currentTimeMillis());
			String chapterCount = bookDesc.getChapterCount();
			// Non-numeric counts become "0", so parseInt below cannot fail on them: "12" gives a
			// count of 12, while null or "abc" gives 0.
			bookDesc.setChapterCount(chapterCount != null && chapterCount.matches("\\d+") ? chapterCount : "0");
			bookDesc.setLastchaptercount(Integer.parseInt(bookDesc.getChapterCount()));
			dbHelper.saveBookcase(bookDesc); 
		}
		return dbHelper.getBookcaseList();
	}

	/**
	 * Called for every broadcast from the filter in registerReceiver. The network banner is
	 * updated first; after that a user switch takes precedence over a shelf update, which takes
	 * precedence over a download progress report.
	 */
	@Override
	public void onChanged(Context context, Intent intent) {
		boolean isNetworkConnected = XmUtils.isNetworkConnected(context);
		if (!isNetworkConnected) {
			refreshLayout.setEnabled(false);
			noNetworkLayout.setVisibility(View.VISIBLE);
			emptyTipView.setVisibility(View.VISIBLE);
		}else{ 	
			noNetworkLayout.setVisibility(View.GONE);
			refreshLayout.setEnabled(true);
			emptyTipView.setVisibility(View.GONE);
		}
		boolean isUpdateBookCase = intent.getBooleanExtra("isUpdateBookcase", false);
		boolean isSwitch = intent.getBooleanExtra("isSwitchUser", false);
		boolean downloadNorWait = intent.getBooleanExtra("downloadNorWait",	false);
		if (isSwitch) {
			removeMissingBooks();
		} else if (isUpdateBookCase) {
			reloadIfNeeded(isUpdateBookCase);
		} else if (downloadNorWait) {
			handleDownloadProgress(intent);
		}
	}
	
	private void handleDownloadProgress(Intent intent) {

		String  bookId = intent.getStringExtra("bookId");	
		String percent = intent.getStringExtra("percent");
		boolean isCancle = intent.getBooleanExtra("iscancle", false);
		boolean isWait = intent.getBooleanExtra("iswait", false);
		// Only the rows on screen are scanned, and the last child is left out. A row matches
		// through the tag on its book_id view.
		for (int i = 0; i < gridView.getChildCount() - 1; i++) {
			TextView idView = (TextView) gridView.getChildAt(i).findViewById(R.id.book_id);
			String bookIdTag = idView.getTag().toString();
			TextView statusView = (TextView) gridView.getChildAt(i).findViewById(R.id.chapter_progress_status);
			String id = bookId == null ? "" : bookId; 
			if (id.equals(bookIdTag)) {
				// On cancel the status text goes back to the value kept in its tag; otherwise it
				// shows the update label plus the percent, for example percent "45" ends the text
				// with "45%".
				if (isCancle) {
					String str = statusView.getTag().toString();
					statusView.setText(str);
					break;
				} else {
					statusView.setText(new StringBuffer().append(activity.getString(R.string.bookcase_ds_update)).append(percent).append("%").toString());	
				}
			}
               LinkedList<ChapterDownloadQue> waitQue = DownloadChapterFile.downloadQueue;
                
				if (waitQue != null) {
					// Queue entries after the head (j > 0) that match this row's book are shown as
					// waiting.
					for (int j = 0; j < waitQue.size(); j++) {
						if (j > 0) {
							if (waitQue.get(j).getBookId().equals(bookIdTag)) {
								statusView.setText(activity.getText(R.string.wait_update));
							}
						}
					}
				}
			
		}
	}
	
	/**
	 * Shelf records are deleted for each book whose directory no longer exists; the list is then
	 * rebuilt from the database.
	 */
	private void removeMissingBooks() {

		for (int i = 0; i < bookList.size(); i++) {
			String bookId = bookList.get(i).getBookid();
			if (!FileUtils.hasBookDir(activity, bookId)) { // 如果不存在，删除该书籍
				removeBookRecord(bookId, i);
			}
		}
		refreshBookList(null);
	}

	private void removeBookRecord(String bookId, int position) {
		dbHelper.deleteFromBookcase(bookId);
	}

	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {
		super.onHiddenChanged(isVisibleToUser);
		if (!isVisibleToUser) {
			gridAdapter.setBookList(bookList);
		}
	}

	/**
	 * Reloading is skipped while the adapter is in editing mode, so open delete icons do not lose
	 * their rows.
	 */
	private void reloadIfNeeded(boolean isUpdateBookCase) {

		if (isUpdateBookCase && !gridAdapter.getEditMode()) {
			loadBookCase();
		}
	}

	@Override
	public void onRefresh() {
		handler.sendEmptyMessageDelayed(msgRefresh, 500);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.unregisterReceiver(updateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
