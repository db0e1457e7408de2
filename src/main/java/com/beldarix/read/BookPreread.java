/*
 * Runs the reader's chapter pre-download panel. After network and duplicate checks, the main
 * button builds a ChapterDownloadQue holding a catalog slice and enqueues it in
 * DownloadChapterFile. The slice starts at the current chapter, or at the first one for the
 * whole-book choice. Local broadcasts filtered by book id drive the progress bar and reset the
 * panel when a task is cancelled or all chapters already exist. init must run first: it binds the
 * views, copies the catalog, registers the receiver and restores the panel for a queued task. A
 * connectivity receiver, registered on the first start, handles switches to mobile data.
 */
package com.beldarix.read;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.DownloadRecord;
import com.beldarix.receiver.NetworkConnectChangedReceiver;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.IntenetUtil;
import com.beldarix.utils.XmUtils;
import com.beldarix.view.DownLoadBookDialog;
import com.beldarix.view.JudgeNetDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookPreread implements View.OnClickListener, NetworkConnectChangedReceiver.ReceiverListener,
        DownLoadBookDialog.DialogListener, JudgeNetDialog.DialogListener {

    /**
     * Ignores broadcasts for other books; a missing bookid extra becomes an empty string so equals
     * never sees null.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {
        
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookIdStr = intent.getStringExtra("bookid") == null ? "" : intent.getStringExtra("bookid");
            
            if (bookIdStr.equals(bookId)) {
                
                // The percent extra is scaled by 100 and truncated, so 0.456 becomes 45.
                int progress = (int)(intent.getFloatExtra("percent", 0) * 100);
                
                boolean isCancel = intent.getBooleanExtra("iscancel", false);
                boolean allExist = intent.getBooleanExtra("allexist", false);
                
                updateProgress(progress, isCancel, allExist);
                
            }
            
            
        }
    }
    
    
    
    private ReadActivity activity;
    private LinearLayout rootLayout;
    
    private LinearLayout tabTen;
    private LinearLayout tabHundred;
    private LinearLayout tabFiveHundred;
    private LinearLayout tabThousand;
    private LinearLayout tabRemaining;
    private LinearLayout tabWhole;
    
    private ImageView icon10;
    private ImageView icon100;
    private ImageView icon500;
    private ImageView icon1000;
    private ImageView iconRemaining;
    private ImageView iconWhole;
    
    private TextView downloadButton;
    private ProgressBar progressBar;
    private TextView cancelButton;
    
    
    private LinearLayout progressLayout;
    
    private TextView statusText;
    
    private String bookId;
    
    
	private DownloadChapterFile chapterFile;

    private List<BookCatalog> catalogs;
    
    
    /**
     * Number of chapters to fetch for the selected tab; 10 matches the first tab, and initViews
     * resets it to that.
     */
    private int downloadCount = 10;
    
    public LocalBroadcastReceiver receiver;
    
    public NetworkConnectChangedReceiver networkReceiver;
    
    private String downloadAction = "com.chapter.download";
    
    private DownLoadBookDialog downloadDialog = null;
    
    private JudgeNetDialog netDialog = null;
    
    /**
     * True only for the R.id.remaining_chapters choice, which makes the slice start at the first
     * catalog entry instead of the current chapter.
     */
    private boolean isEntireBook = false;
    
    
    
    
    
    /**
     * layout must contain all six tabs, their icons, the main button, the status text, and the
     * progress layout with its bar and cancel button. A missing id leaves a null field that throws
     * NullPointerException when used.
     */
    public void init(ReadActivity activity, LinearLayout layout, String bookId){
        
        this.activity = activity;
        
        this.rootLayout = layout;
        
        this.bookId = bookId;
        
        tabTen = (LinearLayout) rootLayout.findViewById(R.id.ten_chapters);
        tabTen.setOnClickListener(this);
        
        tabHundred = (LinearLayout) rootLayout.findViewById(R.id.hundred_chapters);
        tabHundred.setOnClickListener(this);
        
        tabFiveHundred = (LinearLayout) rootLayout.findViewById(R.id.fivehundred_chapters);
        tabFiveHundred.setOnClickListener(this);
        
        tabThousand = (LinearLayout) rootLayout.findViewById(R.id.thousand_chapters);
        tabThousand.setOnClickListener(this);
        
        // tabRemaining is bound to R.id.whole_chapters and tabWhole to R.id.remaining_chapters.
        // The selectTab numbers follow the ids: 5 for whole_chapters and 6 for remaining_chapters.
        tabRemaining = (LinearLayout) rootLayout.findViewById(R.id.whole_chapters);
        tabRemaining.setOnClickListener(this);
        
        tabWhole = (LinearLayout) rootLayout.findViewById(R.id.remaining_chapters);
        tabWhole.setOnClickListener(this);
        
        icon10 = (ImageView) rootLayout.findViewById(R.id.big_circle1);
        
        icon100 = (ImageView) rootLayout.findViewById(R.id.big_circle2);
        icon500 = (ImageView) rootLayout.findViewById(R.id.big_circle3);
        icon1000 = (ImageView) rootLayout.findViewById(R.id.big_circle4);
        iconRemaining = (ImageView) rootLayout.findViewById(R.id.big_circle5);
        iconWhole = (ImageView) rootLayout.findViewById(R.id.big_circle6);
        
        
        
        
        downloadButton = (TextView) rootLayout.findViewById(R.id.main_button);
        
        progressLayout = (LinearLayout) rootLayout.findViewById(R.id.progress_layout);
        
        statusText = (TextView) rootLayout.findViewById(R.id.status_text);
        
        progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
        
        cancelButton = (TextView) progressLayout.findViewById(R.id.cancel_button);
        
        
        initViews();
        

        
    }
    
    
    private void initViews() {
        
        
        // 初始化集合
        catalogs = new ArrayList<BookCatalog>();
        // A copy taken at init, so later changes to ReadActivity.catalogs are not seen here,
        // although the last two tabs read that list's size directly.
        catalogs.addAll(ReadActivity.catalogs);
                            
                            
        downloadCount = 10;
        chapterFile = new DownloadChapterFile(activity);
        
        
        
        progressBar.setMax(100);
        
        
        downloadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        registerReceiver();
        
        
        restoreDownloadState();
        
        
    }


    
    /**
     * Uses the head of the queue to tell whether this book is downloading now. If another book is
     * at the head, a queued task for this book shows the panel with the status text visible and no
     * progress set; with no such task, the panel stays as initialized. If this book is at the
     * head, the bar shows chapterFile's current percent and the status text is hidden. In both of
     * those cases the saved tab is reselected and the tabs are locked.
     */
    private void restoreDownloadState() {
        
        ChapterDownloadQue downloadQue = chapterFile.peekHead();
        
        if (downloadQue != null) {
            
            if (!this.bookId.equals(downloadQue.getBookId())) {
            	for (ChapterDownloadQue cdq : DownloadChapterFile.downloadQueue) {
            		if (this.bookId.equals(cdq.getBookId())) {
            			progressLayout.setVisibility(View.VISIBLE);
                        downloadButton.setVisibility(View.GONE);
                        
                        statusText.setVisibility(View.VISIBLE);
                        int pageCount = cdq.getPageNum();
            			
            			selectPageCount(pageCount, cdq.getIsDownloadWhole());
            			disableTabs();
            			
                        
            			return;
            		}
            	}
            	return;
            }
            
            progressLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            
            statusText.setVisibility(View.GONE);
            
            
            progressBar.setProgress(chapterFile.getPercent());
            
            int pageCount = downloadQue.getPageNum();
            
            
            
            selectPageCount(pageCount, downloadQue.getIsDownloadWhole());
            
            
            disableTabs();
            
            
        }
        
    }
    
    
    private void registerReceiver() {
    	this.receiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(downloadAction);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, intentFilter);
	}


	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.main_button:
            
            // Ignores a click that DoubleClick judges to be a repeat.
            if (DoubleClick.isDoubleClick()) {
				return;
			}
            
            // checkNetwork runs first and short-circuits. Without a connection only the dialog
            // appears, and the duplicate check, with its clamping of downloadCount, is skipped.
            if (checkNetwork() && !checkDuplicateDownload()) {
				startDownload();
			}
            
            break;
        case R.id.cancel_button:
            cancelDownload();
            
            break;
            
        case R.id.ten_chapters:
            
            downloadCount = 10;
            isEntireBook = false;
            selectTab(1);
            break;
        case R.id.hundred_chapters:
            
            downloadCount = 100;
            isEntireBook = false;
            selectTab(2);
            break;
        case R.id.fivehundred_chapters:
            
            
            downloadCount = 500;
            isEntireBook = false;
            selectTab(3);
            break;
        case R.id.thousand_chapters:
            
            downloadCount = 1000;
            isEntireBook = false;
            selectTab(4);
            
            break;
        case R.id.whole_chapters:
            
            isEntireBook = false;
            selectTab(5);
            
            // The last two tabs take the full size of ReadActivity.catalogs; only
            // remaining_chapters also sets isEntireBook.
            downloadCount = ReadActivity.catalogs.size();
            
            break;
        case R.id.remaining_chapters:
            
            isEntireBook = true;
            selectTab(6);
            downloadCount = ReadActivity.catalogs.size();
            break;

        default:
            break;
        }
    }
    
    
    
    
    /**
     * Reselects the tab for a count saved in a queued task. A count equal to the catalog size wins
     * over the fixed tabs: with 100 chapters, a saved 100 calls selectTab(2) and then
     * selectTab(5), leaving tab 5 marked. A count that matches nothing leaves the icons as they
     * were.
     */
    private void selectPageCount(int pageCount, boolean isEntireBook) {
        
        downloadCount = pageCount;
        
        if (isEntireBook) {
            selectTab(6);
        } else {
            switch (pageCount) {
            case 10:
                selectTab(1);
                break;
            case 100:
                selectTab(2);
                break;
            case 500:
                selectTab(3);
                break;
            case 1000:
                selectTab(4);
                break;
            
            }
            
            if (pageCount == catalogs.size()) {
                selectTab(5);
            } 

        }
        
        
    }
    
    
    
    



    /**
     * buildDownloadQue is called twice: first only to check that the reader has a book, then to
     * build the task that is actually enqueued.
     */
    private void startDownload() {  
        if  (buildDownloadQue() != null) {
        	// A new receiver is created on each start, but only the first one is registered and
        	// kept in networkReceiver for this instance.
        	NetworkConnectChangedReceiver receiver = new NetworkConnectChangedReceiver();
        	receiver.setListener(BookPreread.this);
        	if (networkReceiver == null) {
        		networkReceiver = receiver;
        		activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        	}
            
            disableTabs();
            // The boolean from enqueue picks which panel state setDownloadingState shows.
            boolean isDownloading = chapterFile.enqueue(buildDownloadQue());
            
            setDownloadingState(isDownloading);
        }
        
        
    }
    
    
    
    /**
     * Clamps downloadCount to the catalog size when it is larger, so 100 chosen with 40 chapters
     * becomes 40, and this change carries into buildDownloadQue. It then looks for a saved
     * DownloadRecord that starts at the same chapter.
     */
    private boolean checkDuplicateDownload() {
    	int catalogCount = catalogs.size();
    	if (catalogCount > 0 && catalogCount < downloadCount) {
			downloadCount = catalogCount;
		}
    	
    	int currentChapterIndex = 0;
    	
    	// getCurrentChapter must not be null here; for the whole-book choice the start is replaced
    	// by the first catalog id.
    	String chapterId = activity.getChapterReader().getCurrentChapter().getChapterid();
    	String firstChapterId = "";
    	
    	if (isEntireBook) {
			firstChapterId = catalogs.get(0).getId();
			chapterId = firstChapterId;
		} else {
			firstChapterId = chapterId;
		}
    	
    	for (Iterator<BookCatalog> iterator = catalogs.iterator(); iterator.hasNext();) {
			BookCatalog bookCatalog = iterator.next();
			
			// If the chapter is not in the catalog, the index stays 0.
			if (chapterId.equals(bookCatalog.getId())) {
				currentChapterIndex = catalogs.indexOf(bookCatalog);
				break;
			}
		}
    	
    	
    	boolean isDuplicate = false;
    	
    	DownloadRecord iRecord = FileUtils.loadRecord(activity, bookId, chapterId);
    	// firstChapterId and chapterId end up equal on both paths, so either condition needs a
    	// record starting at this chapter. It counts as a duplicate when the record covers at
    	// least downloadCount chapters, or all chapters left from the current one. With 300
    	// chapters, index 250 and a record of 100, the 50 remaining chapters are covered, so even
    	// the 1000 tab is refused.
    	if (iRecord != null
				&& ((downloadCount <= iRecord.getDownloadChapterCount() && iRecord.getStartChapterId().equals(firstChapterId)) 
						|| ((catalogCount - currentChapterIndex) <= iRecord.getDownloadChapterCount() && iRecord.getStartChapterId().equals(chapterId)))) {
			Toast.makeText(activity, activity.getText(R.string.cache_toast_dulplicate_cache), Toast.LENGTH_SHORT).show();
			
			isDuplicate = true;
		}
    	
    	return isDuplicate;
    	
    }
    
    
    
    
    
    
    /**
     * Returns null when the reader has no book loaded. Otherwise the slice runs from the current
     * chapter, or from the first for the whole-book choice, for the adjusted count, capped at the
     * catalog end.
     */
    private ChapterDownloadQue buildDownloadQue() {
    	
		 if (activity.getChapterReader().getBook() == null) {
			 return null;
		 }
        
		 int currentChapterIndex = 0;
	        
		 String chapterId = "";
	    	
        for (Iterator<BookCatalog> iterator = catalogs.iterator(); iterator.hasNext();) {
        	BookCatalog bookCatalog = iterator.next();
        	chapterId = activity.getChapterReader().getCurrentChapter().getChapterid();
        	
        	if (isEntireBook) {
        		chapterId = catalogs.get(0).getId();
    		}
        	
        	if (chapterId.equals(bookCatalog.getId())) {
        		currentChapterIndex = catalogs.indexOf(bookCatalog);
        		break;
        	}
		}
        
        int chapterCount = catalogs.size();
        int downloadCount = this.downloadCount;
        
		
		// A count above the catalog size is cut to it, a smaller count gets two extra chapters,
		// and an equal one is kept. With 300 chapters and the 100 tab, 102 chapters are taken;
		// starting at index 250, the end is capped at 300, giving 50. With an empty catalog the
		// count stays as chosen and the slice is subList(0, 0), which is empty.
		if (chapterCount > 0 && chapterCount < this.downloadCount) {
			downloadCount = chapterCount;
		} else if (this.downloadCount < chapterCount) {
			downloadCount = this.downloadCount + 2;
		}
		
		
        
        
        ChapterDownloadQue downloadQue = new ChapterDownloadQue();
        

        
		
		int toIndex = currentChapterIndex + downloadCount > chapterCount ? chapterCount : currentChapterIndex + downloadCount;
		downloadQue.setBookCatalogs(catalogs.subList(currentChapterIndex, toIndex));
		
		downloadQue.setBookId(bookId);
		
		downloadQue.setPageCount(chapterCount);
		// Stores the unadjusted tab count, which restoreDownloadState feeds back to
		// selectPageCount; setPageCount gets the total chapter count.
		downloadQue.setPageNum(this.downloadCount);
		downloadQue.setIsDownloadWhole(isEntireBook);
		
        
        return downloadQue;
    }
    
    
    
    
    /**
     * Locks the choice once a task for this book is restored or started; enableTabs undoes it on
     * cancel or when a broadcast resets the panel.
     */
    private void disableTabs() {
        
        tabTen.setEnabled(false);
        tabHundred.setEnabled(false);
        tabFiveHundred.setEnabled(false);
        tabThousand.setEnabled(false);
        tabRemaining.setEnabled(false);
        tabWhole.setEnabled(false);
    }
    
    
    private void enableTabs() {
        tabTen.setEnabled(true);
        tabHundred.setEnabled(true);
        tabFiveHundred.setEnabled(true);
        tabThousand.setEnabled(true);
        tabRemaining.setEnabled(true);
        tabWhole.setEnabled(true);
    }
    
    
    
    

    
    private void cancelDownload() {
    	progressLayout.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        
        
        
    	chapterFile.cancelBook(bookId, true);
    	
        enableTabs();
    }



    private boolean checkNetwork() {
        
        boolean isAvailable = true;
        
        // When no connection is reported, shows JudgeNetDialog and returns false, which stops the
        // download click; onDismissed closes the dialog.
        if (!XmUtils.isNetworkConnected(activity)) {
            
            
            netDialog = new JudgeNetDialog(activity);
            netDialog.setDialogListener(this);
            netDialog.show();
            
            isAvailable = false;
            
        }
        
        return isAvailable;
    }
    
    





	@Override
    public void onDismissed() {
        
        netDialog.dismiss();
        
    }

    
    private void updateProgress(int progress, boolean isCancel, boolean allExist) {
        
        // When all chapters already exist, the bar is left unchanged. A cancel or all-exist
        // broadcast then resets the panel to idle, zeroes the bar and unlocks the tabs.
        if (!allExist) {
            progressBar.setProgress(progress);
        }
        
        
        if (isCancel || allExist) {
            
        	
        	
            statusText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            
            
            enableTabs();
        }
    }
    
    




	/**
	 * Both states show the progress layout and hide the main button; only the status text differs,
	 * and it is shown when enqueue returned false.
	 */
	public void setDownloadingState(boolean isDownloading) {
        if (isDownloading) {
            progressLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            
            statusText.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            
            statusText.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onChanged(Context context, Intent intent) {
		handleNetworkChange(context);
	}
	
	
	
	/**
	 * Set when the mobile-data prompt is shown and cleared on Wi-Fi, so the prompt appears once
	 * per switch to mobile data.
	 */
	private boolean dialogShown = false;


	private void handleNetworkChange(Context context) {
		switch (IntenetUtil.getNetworkState(context)) {
		// The 2G, 3G, 4G and generic mobile states fall through to one branch. The prompt opens
		// only when it has not been shown yet, the activity is not finishing and the static
		// download queue holds a task; setCancelled(true) is called before it opens.
		case IntenetUtil.NETWORN_2G:
			
		case IntenetUtil.NETWORN_3G:
			
		case IntenetUtil.NETWORN_4G:
			
		case IntenetUtil.NETWORN_MOBILE:
			
			if (!dialogShown && !activity.isFinishing()) {
				if (DownloadChapterFile.downloadQueue.size() > 0) {	//已有下载任务，等待下载

					dialogShown = true;
					chapterFile.setCancelled(true);

					downloadDialog = new DownLoadBookDialog(activity);
					downloadDialog.setDialogListener(this);
					downloadDialog.show();
				}
			}
			
			break;

		case IntenetUtil.NETWORN_NONE:
			
			// Losing the connection sets the static stopped flag; no dialog is shown.
			DownloadChapterFile.setStopped(true);
			break;

		case IntenetUtil.NETWORN_WIFI:
			
			dialogShown = false;
			break;

		default:
			break;
		}
	}


	@Override
	public void onConfirmDownload() {
		
		// Confirming calls startFirstTask and then closes the dialog; the cancelled flag set when
		// the prompt opened is not cleared here.
		chapterFile.startFirstTask();
		
		downloadDialog.dismiss();
	}


	@Override
	public void onDownloadDismissed() {
		
		// Declining clears the cancelled flag, then cancels this book's download through
		// cancelDownload, which also resets the panel.
		chapterFile.setCancelled(false);
		cancelDownload();
		downloadDialog.dismiss();
	}
	
	
	
	
	 /**
	  * Marks the chosen icon with btn2 and every other icon with btn1; numbers outside 1 to 6
	  * change nothing.
	  */
	 private void selectTab(int tabNum) {
	        
	        switch (tabNum) {
	            case 1:
	                icon10.setImageResource(R.drawable.btn2);
	                
	                icon100.setImageResource(R.drawable.btn1);
	                icon500.setImageResource(R.drawable.btn1);
	                
	                icon1000.setImageResource(R.drawable.btn1);
	                iconRemaining.setImageResource(R.drawable.btn1);
	                iconWhole.setImageResource(R.drawable.btn1);
	                break;
	            case 2:
	                icon10.setImageResource(R.drawable.btn1);
	                
	                icon100.setImageResource(R.drawable.btn2);
	                icon500.setImageResource(R.drawable.btn1);
	                
	                icon1000.setImageResource(R.drawable.btn1);
	                iconRemaining.setImageResource(R.drawable.btn1);
	                iconWhole.setImageResource(R.drawable.btn1);
	                break;
	            case 3:
	                icon10.setImageResource(R.drawable.btn1);
	                
	                icon100.setImageResource(R.drawable.btn1);
	                icon500.setImageResource(R.drawable.btn2);
	                
	                icon1000.setImageResource(R.drawable.btn1);
	                iconRemaining.setImageResource(R.drawable.btn1);
	                iconWhole.setImageResource(R.drawable.btn1);
	                break;
	            case 4:
	                icon10.setImageResource(R.drawable.btn1);
	                
	                icon100.setImageResource(R.drawable.btn1);
	                icon500.setImageResource(R.drawable.btn1);
	                
	                icon1000.setImageResource(R.drawable.btn2);
	                iconRemaining.setImageResource(R.drawable.btn1);
	                iconWhole.setImageResource(R.drawable.btn1);
	                break;
	            case 5:
	                icon10.setImageResource(R.drawable.btn1);
	                
	                icon100.setImageResource(R.drawable.btn1);
	                icon500.setImageResource(R.drawable.btn1);
	                
	                icon1000.setImageResource(R.drawable.btn1);
	                iconRemaining.setImageResource(R.drawable.btn2);
	                iconWhole.setImageResource(R.drawable.btn1);
	                break;
	            case 6:
	                icon10.setImageResource(R.drawable.btn1);
	                
	                icon100.setImageResource(R.drawable.btn1);
	                icon500.setImageResource(R.drawable.btn1);
	                
	                icon1000.setImageResource(R.drawable.btn1);
	                iconRemaining.setImageResource(R.drawable.btn1);
	                iconWhole.setImageResource(R.drawable.btn2);
	                break;

	            }
	        
	        
	        
	    }
	
	
}
