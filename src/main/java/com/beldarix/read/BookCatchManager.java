/*
 * Loads chapters, catalogs and book info from the server, and reads and writes bookmarks and
 * reading progress through EBookHelper. Chapter callbacks wrap each result in a Message and post
 * it to a Handler. The Handler then calls the current ChapterListenerAdapter on the looper of the
 * thread that created this object. Moving forward also starts a background preload of nearby
 * chapters. Catalog and book-info loading are static and pass the HTTP result straight to the
 * caller's listener.
 */
package com.beldarix.read;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beldarix.R;
import com.beldarix.activity.BaseActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookMark;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpBookCatalog;
import com.beldarix.http.HttpBookInfo;
import com.beldarix.http.HttpChapter;
import com.beldarix.http.HttpListener;

import java.util.ArrayList;
import java.util.List;

public class BookCatchManager {

    
    /**
     * Only the listener from the most recent load call is kept, so a reply to an earlier request
     * that arrives later goes to this newer listener.
     */
    private ChapterListenerAdapter chapterListener;
    
    private HttpChapter chapterHttp;
    
    
    private Context context;
    private BaseActivity activity;
    private DefaultInterface defaultListener;
    private CatalogListInterface catalogListListener;
    private EBookHelper dbHelper;
    private DownloadManager downloadManager;
    private ReadActivity readActivity;
    
    
    
    
    

    public BookCatchManager(Context context) {
        this.context = context;
        // The context must be a BaseActivity or this cast throws ClassCastException; the activity
        // is used for toasts and to dismiss the loading indicator.
        activity = (BaseActivity)context;
        dbHelper = new EBookHelper(context);
        
        
        
        chapterHttp = new HttpChapter(context);
    }
    
    
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread running the
     * constructor and handles messages there. The chapter loaders send codes 4 to 7: 4 loaded, 5
     * failed, 6 no next chapter, 7 no previous chapter. A code whose listener is null does
     * nothing.
     */
    private Handler handler = new Handler() {        
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
            case 1:
                if (activity != null) {
                	activity.showToast(activity.getResources().getString(R.string.common_net_failed_text));
                }
                
                break;

            case 2:
                if (defaultListener != null) {
                	defaultListener.onResult((Boolean)msg.obj);
                }
                
                break;
            case 3:
                if (catalogListListener != null) {
                    catalogListListener.onCatalogs((List<BookCatalog>)msg.obj);
                }
                break;
            case 4:
                if (chapterListener != null) {
                	chapterListener.onChapterLoaded((BookChapter)msg.obj);
                }
            	break;
            case 5:
            	if (chapterListener != null) {
            		chapterListener.onLoadFailed((String)msg.obj);
            	}
            	break;
            case 6:
            	if (chapterListener != null) {
            		chapterListener.onLastChapter();
            	}
            	break;
            case 7:
            	if (chapterListener != null) {
            		chapterListener.onFirstChapter();
            	}
            	break;

            default:
                break;
            }
    	}
    }; 
    
    
    
    

    public void loadChapter(BookDesc bookPage, BookCatalog bookCatalog, final ChapterListenerAdapter listener) {
    	String bookId = bookPage.getBookid();
    	// With no catalog entry, the book's first chapter id is requested, so a null bookCatalog
    	// opens the book at its start.
    	String chapterId = bookCatalog == null ? bookPage.getFirstchapterid() : bookCatalog.getId();
    	
    	chapterListener = listener;
    	
    	chapterHttp.loadChapter(new HttpListener.chapterListener() {
			
			@Override
			public void onChapterLoaded(BookChapter obj) {
				// A null chapter sends no message, so the listener hears neither success nor
				// failure for that request.
				if (obj != null) {
					
                    Message msg = Message.obtain();
                    msg.what = 4;
                    msg.obj = obj;
                    handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onChapterError(String errType) {
				// Runs on the HTTP callback's thread, before the failure is posted to the handler.
				activity.dismissLoading();
				
				Message msg = Message.obtain();
				msg.what = 5;
				msg.obj = errType;
				handler.sendMessage(msg);
			}
		}, bookId, chapterId);
    	
    }
    
    /**
     * nextId must be a numeric string. The value -1 marks the last chapter and posts code 6
     * without any request; for example, "42" preloads nearby chapters and then loads chapter 42.
     */
    public void loadNextChapter(BookDesc bookpage, BookChapter bookChapter, final ChapterListenerAdapter listener) {
    	String bookId = bookpage.getBookid();
    	String nextId = bookChapter.getNextid();
    	
    	chapterListener = listener;
    	
    	if (Integer.parseInt(nextId) == -1) {
    		Message msg = Message.obtain();
    		msg.what = 6;
    		msg.obj = null;
    		handler.sendMessage(msg);
    	} else {
    		// The preload runs on its own thread and starts before the chapter request, whatever
    		// that request's outcome.
    		downloadChapters(bookId, nextId);
    		 
         	chapterHttp.loadChapter(new HttpListener.chapterListener() {
     			
     			@Override
     			public void onChapterLoaded(BookChapter obj) {
     				if (obj != null) {
     					
                         Message msg = Message.obtain();
                         msg.what = 4;
                         msg.obj = obj;
                         handler.sendMessage(msg);
     				}
     			}
     			
     			@Override
     			public void onChapterError(String errType) {
     				activity.dismissLoading();
     				activity.dismissLoading();
     				
     				Message msg = Message.obtain();
     				msg.what = 5;
     				msg.obj = errType;
     				handler.sendMessage(msg);
     			}
     		}, bookId, nextId);
    	}
    	
    }
    
	/**
	 * Each call starts a new thread. The DownloadManager is created lazily inside that thread from
	 * the shared field and is given ReadActivity.catalogs, the chapter id and a count argument of
	 * 5.
	 */
	private void downloadChapters(final String bookId, final String chapterId) {
		
		if (readActivity == null) {
			readActivity = new ReadActivity();
		}
		
		new Thread(new Runnable() {
			public void run() {
				
				if (downloadManager == null) {
					downloadManager = new DownloadManager(context);
				}
				
				downloadManager.downloadNearby(ReadActivity.catalogs, bookId, chapterId, 5);
			}
		}).start();
	}
    
    /**
     * A null preId sends nothing, so the listener is never called. The value -1 posts code 7 for
     * onFirstChapter, and any other numeric id is fetched.
     */
    public void loadPreviousChapter(BookDesc bookpage, BookChapter bookChapter, final ChapterListenerAdapter listener) {
    	
    	String bookId = bookpage.getBookid();
        String preId = bookChapter.getPreid();
        
        chapterListener = listener;
        
        if (preId != null) {
        	if (Integer.parseInt(preId) == -1) {
        		Message msg = Message.obtain();
        		msg.what = 7;
        		msg.obj = null;
        		handler.sendMessage(msg);
        	} else {
        		
        		chapterHttp.loadChapter(new HttpListener.chapterListener() {
         			
         			@Override
         			public void onChapterLoaded(BookChapter obj) {
         				if (obj != null) {
         					
                             Message msg = Message.obtain();
                             msg.what = 4;
                             msg.obj = obj;
                             handler.sendMessage(msg);
         				}
         			}
         			
         			@Override
         			public void onChapterError(String errType) {
         				activity.dismissLoading();
         				activity.dismissLoading();
         				
         				Message msg = Message.obtain();
         				msg.what = 5;
         				msg.obj = errType;
         				handler.sendMessage(msg);
         			}
         		}, bookId, preId);
        	}
        	
        }
        
    }

    
    
    
    
    
    
    
    

    /**
     * 加载目录
     * 
     * @param context
     * @param listener
     * @param bookPage
     * @param bookId
     */
    public static void loadCatalog(final Context context, final HttpListener.bookChapterListener listener, BookDesc bookPage, String bookId ) {
    	

        // getChapterCount must hold an integer string. Pagination is requested only when the total
        // exceeds the last-chapter count and that count is positive: 1200 and 200 give true, while
        // 1200 and 0, or 200 and 200, give false.
        int pageCount = Integer.parseInt(bookPage.getChapterCount());
        int listPageCount = bookPage.getLastchaptercount();
        boolean isPagination = pageCount > listPageCount && listPageCount > 0 ? true : false;
        
        // The static field is replaced on every call, so it refers only to the latest catalog
        // client.
        bookCatalogHttp = new HttpBookCatalog(context);
        bookCatalogHttp.loadCatalog(new HttpListener.bookcatalogListener() {

			@Override
			public void onCatalogLoaded(ArrayList<BookCatalog> obj) {
				listener.onChapterListLoaded(obj);
			}
		}, bookId, isPagination);
    }
    
    private static HttpBookCatalog bookCatalogHttp;
    
    
    /**
     * 从服务端加载书籍信息
     * @param listener
     * @param bookId
     */
    public static void loadBookInfo(final Context context, final HttpListener.bookPageCountListener listener, String bookId) {
    	
    	// Same pattern as loadCatalog: a fresh client goes into a static field, and the loaded
    	// BookDesc is passed unchanged to onPageCountLoaded.
    	bookInfoHttp = new HttpBookInfo(context);
    	bookInfoHttp.loadBookInfo(new HttpListener.bookInfoListener() {
			
			@Override
			public void onBookInfoLoaded(BookDesc desc) {
				listener.onPageCountLoaded(desc);
				
			}
		}, bookId);
    }
    
    private static HttpBookInfo bookInfoHttp;
    
    /**
     * 添加书签
     */
    public boolean addBookmark(BookDesc bookPage, BookChapter bookChapter, String chapterContent,
            int percent, long showTime) {
        String bookId = bookPage.getBookid();
        // The bookmark id is the current time in milliseconds as a decimal string, so two
        // bookmarks added in the same millisecond share an id.
        String bookMarkId = System.currentTimeMillis() + "";
        
        String chapterId = bookChapter.getChapterid();
        String chapterName = bookChapter.getChaptername();
        return dbHelper.addBookmark(bookId, bookMarkId, chapterId, chapterName, chapterContent,
                percent, showTime);
    }

    /**
     * 获取书籍所有书签
     * 
     * @return
     */
    public List<BookMark> getBookMarks(BookDesc bookPage) {
        String bookId = bookPage.getBookid();
        return dbHelper.getBookmarks(bookId);
    }

    /**
     * 保存阅读位置
     */
    public void deleteBookmark(BookDesc bookPage, BookChapter bookChapter,
            int percent) {
        String bookId = bookPage.getBookid();
        
        String chapterId = bookChapter.getChapterid();
        String chapterName = bookChapter.getChaptername();
        // Matches by book id, chapter id, chapter name and percent, the same key hasBookmark
        // checks, so passing the percent a bookmark was saved with removes it.
        dbHelper.deleteBookmark(bookId, chapterId, chapterName, percent);

    }

    /**
     * 保存阅读 书签
     */
    public void deleteBookMark(BookMark bookmark) {

        String bookId = bookmark.getBookId();
        String chapterId = bookmark.getChapterid();
        String chapterName = bookmark.getChaptername();
        
        // Rebuilds the same four-part key from a stored bookmark instead of from the current
        // reading state.
        dbHelper.deleteBookmark(bookId, chapterId, chapterName, bookmark.getPercent());

    }

    public boolean hasBookmark(BookDesc bookPage, BookChapter bookChapter, int percent) {

        String bookId = bookPage.getBookid();
        String chapterId = bookChapter.getChapterid();
        String chapterName = bookChapter.getChaptername();
        return dbHelper.isBookmarkExists(bookId, chapterId, chapterName, percent);
    }

    /**
     * 书籍是否被缓存
     * 
     * @param bookPage
     * @return
     */
    public boolean hasReadRecord(BookDesc bookPage) {
        String bookId = bookPage.getBookid();
        // True when the helper finds a saved reading record for this book id.
        return dbHelper.isBookSaveExists(bookId);
    }

    /**
     * 保存阅读进度
     */
    public void updateReadRecord(BookDesc bookPage, BookChapter bookChapter, String chapterContent, float progress,
            long showTime) {
        String bookId = bookPage.getBookid();
        
        String chapterId = bookChapter.getChapterid();
        String chapterName = bookChapter.getChaptername();
        
        
        // Takes the same arguments as insertReadRecord but writes through updateBookSave instead
        // of addBookSave; progress is passed through as given.
        dbHelper.updateBookSave(bookId, chapterId, chapterName, chapterContent, progress, showTime);
    }

    /**
     * 更新阅读进度
     */
    public void insertReadRecord(BookDesc bookPage, BookChapter bookChapter, String chapterContent, float progress,
            long showTime) {
        String bookId = bookPage.getBookid();
        
        String chapterId = bookChapter.getChapterid();
        String chapterName = bookChapter.getChaptername();
        dbHelper.addBookSave(bookId, chapterId, chapterName, chapterContent, progress, showTime);
    }
    
    public boolean hasBook(String bookId) {
    	// Asks the local database, not the server, whether the book is in the bookcase.
    	return dbHelper.isInBookcase(bookId);

    }
    
    /**
     * Receives a catalog list through handler code 3.
     */
    public interface CatalogListInterface {
        public void onCatalogs(List<BookCatalog> list);
    }

    /**
     * Receives a boolean result through handler code 2.
     */
    public interface DefaultInterface {
        public void onResult(boolean isSuccessful);
    }
    
    

}
