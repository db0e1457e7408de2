/*
 * Keeps an e-book reader's local data in one SQLite database with four tables: recommended books,
 * the user's bookcase, bookmarks, and a saved reading position per book. The constructor opens a
 * writable connection once, and every query and update method below goes through that shared
 * handle until close releases it. Most insert methods first query the same table by bookid or
 * bookmark key, so adding a known entry skips the insert and either does nothing, refreshes some
 * columns, or returns false. Readers walk a cursor row by row into BookDesc, BookMark or
 * BookSaveReadRecord objects, log any exception and return what was gathered.
 */
package com.beldarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookMark;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class EBookHelper extends SQLiteOpenHelper{
	

	/**
	 * Shared by all query and update methods; opened in the constructor and released by close.
	 */
	private SQLiteDatabase database;
	private Context context;
	
	private static String logTag = EBookHelper.class.getSimpleName();
	public EBookHelper(Context context) {
		// Database file ebook.db at schema version 2; raising this number makes SQLiteOpenHelper
		// call onUpgrade on databases created with a lower version.
		super(context, "ebook.db",null,2);
		this.context = context;
		// Opening the writable handle here runs onCreate or onUpgrade right away, so the tables
		// exist before any other method is called.
		this.database = getWritableDatabase();
	}
	
	private static boolean tempDirSet = false;
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase result;

		// On first use, point SQLite's temp store at the app's database directory
		if(!tempDirSet) {
			
			String temp_Dir = "/data/data/" + context.getPackageName()
					+ "/databases/main";

			File tmpDir = new File(temp_Dir);
			tmpDir.mkdir();

			result = super.getReadableDatabase();
			result.execSQL("PRAGMA temp_store_directory ='" + temp_Dir + "'");

			tempDirSet = true;

			result = super.getReadableDatabase();

		} else {
			result = super.getReadableDatabase();
		}

		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// recommend and bookcase share the book columns; bookcase adds readtime, chaptercount and
		// lastchaptercount for reading progress.
		db.execSQL("create table if not exists recommend (_id integer primary key autoincrement , bookid text,bookname text,coverpicurl text,author text ,introduction text,firstchapterid,text,firstchaptername text,toptime long,isdelete text,fullflag text)");
		db.execSQL("create table if not exists bookcase (_id integer primary key autoincrement , bookid text,bookname text,coverpicurl text,author text ,introduction text,firstchapterid,text,firstchaptername text,toptime long,isdelete text,fullflag text,readtime long,chaptercount integer,lastchaptercount integer)");
		// No table has a unique constraint on bookid, so duplicates are kept out only by the
		// existence checks in the insert methods.
		db.execSQL("create table if not exists bookmark (_id integer primary key autoincrement ,bookid text,time text, chapterid text,chaptername text ,chaptercontent text, percent int,position long)");
		db.execSQL("create table if not exists booksave (_id integer primary key autoincrement ,bookid text, chapterid text,chaptername text ,chaptercontent text, percent float,position long)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every statement in onCreate uses create table if not exists, so an upgrade only adds
		// tables that are missing; existing tables keep their old columns and rows.
		if(newVersion > oldVersion) {
			onCreate(db);
		}
	}
	
	public void clearRecommend() {
		database.execSQL("delete from recommend");
	}
	
	public void addRecommend(BookDesc bookInfoModel) {
		// A bookid that is already present is skipped, and the stored row is not refreshed with
		// the new data.
		if(!isRecommendExists(bookInfoModel.getBookid())){
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("bookid",bookInfoModel.getBookid());
			values.put("bookname",bookInfoModel.getBookname());
			values.put("coverpicurl",bookInfoModel.getCoverpicurl());
			values.put("author",bookInfoModel.getAuthor());
			values.put("introduction",bookInfoModel.getIntroduction());
			values.put("firstchapterid",bookInfoModel.getFirstchapterid());
			values.put("firstchaptername",bookInfoModel.getFirstchaptername());
			values.put("toptime",bookInfoModel.getToptime());
			values.put("isdelete",bookInfoModel.getIsdelete());
			values.put("fullflag",bookInfoModel.getFullflag());
			database.insert("recommend",null,values);
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}
	
	public void saveBookcase(BookDesc bookInfoModel) {
		// If the book is already in the bookcase, only its chaptercount is updated; the other
		// fields, including readtime, keep their stored values.
		if(!isInBookcase(bookInfoModel.getBookid())){
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("bookid",bookInfoModel.getBookid());
			values.put("bookname",bookInfoModel.getBookname());
			values.put("coverpicurl",bookInfoModel.getCoverpicurl());
			values.put("author",bookInfoModel.getAuthor());
			values.put("introduction",bookInfoModel.getIntroduction());
			values.put("firstchapterid",bookInfoModel.getFirstchapterid());
			values.put("firstchaptername",bookInfoModel.getFirstchaptername());
			values.put("toptime",bookInfoModel.getToptime());
			values.put("isdelete",bookInfoModel.getIsdelete());
			values.put("fullflag",bookInfoModel.getFullflag());
			values.put("readtime",bookInfoModel.getReadtime());
			values.put("chaptercount",bookInfoModel.getChapterCount());
            values.put("lastchaptercount", bookInfoModel.getLastchaptercount());
			database.insert("bookcase",null,values);
			database.setTransactionSuccessful();
			database.endTransaction();
		}else{
			database.execSQL("update bookcase set chaptercount=? where bookid=?", new Object[]{bookInfoModel.getChapterCount(),bookInfoModel.getBookid()});
		}
	}
	
	
	
	/**
	 * Same insert as saveBookcase; it differs only for a book already in the bookcase, where it
	 * records reading progress instead of the chapter count.
	 */
	public void saveBookcaseReadRecord(BookDesc bookInfoModel) {
		if(!isInBookcase(bookInfoModel.getBookid())) {
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("bookid",bookInfoModel.getBookid());
			values.put("bookname",bookInfoModel.getBookname());
			values.put("coverpicurl",bookInfoModel.getCoverpicurl());
			values.put("author",bookInfoModel.getAuthor());
			values.put("introduction",bookInfoModel.getIntroduction());
			values.put("firstchapterid",bookInfoModel.getFirstchapterid());
			values.put("firstchaptername",bookInfoModel.getFirstchaptername());
			values.put("toptime",bookInfoModel.getToptime());
			values.put("isdelete",bookInfoModel.getIsdelete());
			values.put("fullflag",bookInfoModel.getFullflag());
			values.put("readtime",bookInfoModel.getReadtime());
			values.put("chaptercount",bookInfoModel.getChapterCount());
			values.put("lastchaptercount", bookInfoModel.getLastchaptercount());
			database.insert("bookcase",null,values);
			database.setTransactionSuccessful();
			database.endTransaction();
		}else{
			// The bean's chapter count is passed in as lastchaptercount, so a book with
			// chaptercount 120 stores lastchaptercount 120 along with the new readtime.
			updateBookcaseReadInfo(bookInfoModel.getReadtime(),bookInfoModel.getChapterCount(),bookInfoModel.getBookid());
		}
	}

	public void updateBookcaseReadInfo(long readtime,String chaptercount,String bookid) {
		// chaptercount arrives as a String; the integer affinity of the lastchaptercount column
		// stores numeric text such as "120" as the number 120.
		database.execSQL("update bookcase set readtime=?,lastchaptercount=? where bookid=?", new Object[]{readtime,chaptercount,bookid});
	}
	
	public boolean addBookmark(String bookId ,String time, String chapterid,String chaptername ,String chaptercontent,int percent,long position) {
		
		// A bookmark counts as a duplicate when bookid, chapterid, chaptername and percent all
		// match; time and position are ignored, so two marks at the same percent of a chapter
		// collapse into one. Returns true only when a row was inserted.
		if(!isBookmarkExists(bookId, chapterid, chaptername, percent)) {
			database.execSQL("insert into bookmark (bookid ,time ,chapterid ,chaptername ,chaptercontent ,percent,position) values(?,?,?,?,?,?,?)",
					new Object[]{bookId,time,chapterid,chaptername,chaptercontent,percent,position});
			return true;
		} else {
			return false;
		}
		
	}
	
	
	public void addBookSave(String bookId ,String chapterid,String chaptername ,String chaptercontent,float percent,long position) {
		
			// Inserts with no existence check; getBookSaveRecord reads only the first row it finds
			// for a bookid, so isBookSaveExists followed by updateBookSave is the path that keeps
			// a single record per book.
			database.execSQL("insert into booksave (bookid ,chapterid ,chaptername ,chaptercontent ,percent,position) values(?,?,?,?,?,?)",
					new Object[]{bookId, chapterid,chaptername,chaptercontent,percent,position});
	}
	
	public boolean isRecommendExists(String bookId) {
		Cursor cur= null ;
		try {
			cur = database.rawQuery("select * from recommend where bookid=?",new String[]{bookId});
			// Any matching row means the book is already recommended.
			if(cur.moveToNext()){
				return true;
			}else{
				return false;
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		} finally{
			cur.close();
		}
		return false;
	}
	
	public boolean isInBookcase(String bookId) {
		Cursor cur = null ;
		try {
			cur = database.rawQuery("select * from bookcase where bookid=?",new String[]{bookId});
			// moveToFirst is true when the query returned at least one row for this bookid.
			if(cur.moveToFirst()){
				return true;
			}else{
				cur.close();
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		} finally{
			cur.close();
		}
		return false;
	}
	
	public boolean isBookmarkExists(String bookId ,String chapterId, String chapterName,int percent) {
		Cursor cur = null ;
		try {
			cur = database.rawQuery("select * from bookmark where bookid = ? and chapterid = ? and chaptername = ?  and percent = ?" ,
					 new String[]{bookId ,chapterId, chapterName,percent+""});
			if(cur.moveToNext()){
				return true;
			}else{
				cur.close();
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		} finally{
			cur.close();		
		}
		return false;
	}
	
	public boolean isBookSaveExists(String bookId) {
		Cursor cur = null ;
		try {
			cur = database.rawQuery("select * from booksave where bookid = ? " ,
					 new String[]{bookId});
			if(cur.moveToNext()){
				return true;
			}else{
				cur.close();
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		} finally{
			cur.close();		
		}
		return false;
	}
	
	public ArrayList<BookDesc> getBookcaseList() {
		Cursor cur = null;
		ArrayList<BookDesc> result = new ArrayList<BookDesc>();
		try {
			// Sorted by readtime descending, so the most recently read book comes first.
			cur = database.rawQuery("select * from bookcase order by readtime desc",null);
			while (cur.moveToNext()){
				String bookId = cur.getString(cur.getColumnIndex("bookid"));
				String bookName = cur.getString(cur.getColumnIndex("bookname"));
				String coverpicurl = cur.getString(cur.getColumnIndex("coverpicurl"));
				String author = cur.getString(cur.getColumnIndex("author"));
				String instroduction = cur.getString(cur.getColumnIndex("introduction"));
				String firstchapterid = cur.getString(cur.getColumnIndex("firstchapterid"));
				String firstchaptername = cur.getString(cur.getColumnIndex("firstchaptername"));
				Long toptime = cur.getLong(cur.getColumnIndex("toptime"));
				String isdelete = cur.getString(cur.getColumnIndex("isdelete"));
				String fullflag = cur.getString(cur.getColumnIndex("fullflag"));
				long readtime = cur.getLong(cur.getColumnIndex("readtime"));
				int chaptercount = cur.getInt(cur.getColumnIndex("chaptercount"));
                int lastreadchaptercount = cur.getInt(cur.getColumnIndex("lastchaptercount"));
				// chaptercount is read as an int and turned back into a String because the
				// BookDesc constructor takes it in that form.
				BookDesc desc = new BookDesc(bookId, bookName, coverpicurl, author, instroduction, firstchapterid, firstchaptername, toptime, isdelete, fullflag, readtime,String.valueOf(chaptercount),0,lastreadchaptercount);
				result.add(desc);
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		}finally{
			cur.close();
		}
		return result;
	}
	
	public ArrayList<BookDesc> getRecommendList() {
		Cursor cur = null;
		ArrayList<BookDesc> result = new ArrayList<BookDesc>();
		try {
			// isdelete is a text column, so the literal 0 is compared as the text "0"; rows whose
			// flag was set to any other value are hidden. Sorted by toptime, newest first.
			cur = database.rawQuery("select * from recommend where isdelete=0 order by toptime DESC",null);
			while (cur.moveToNext()){
				String bookId = cur.getString(cur.getColumnIndex("bookid"));
				String bookName = cur.getString(cur.getColumnIndex("bookname"));
				String coverpicurl = cur.getString(cur.getColumnIndex("coverpicurl"));
				String author = cur.getString(cur.getColumnIndex("author"));
				String instroduction = cur.getString(cur.getColumnIndex("introduction"));
				String firstchapterid = cur.getString(cur.getColumnIndex("firstchapterid"));
				String firstchaptername = cur.getString(cur.getColumnIndex("firstchaptername"));
				Long toptime = cur.getLong(cur.getColumnIndex("toptime"));
				String isdelete = cur.getString(cur.getColumnIndex("isdelete"));
				String fullflag = cur.getString(cur.getColumnIndex("fullflag"));

				// Only recommendations that are not already in the bookcase
				if(!isInBookcase(bookId)){
					// Read time, chapter count and last chapter count are filled with zeros, since
					// these rows carry no reading progress.
					BookDesc desc = new BookDesc(bookId, bookName, coverpicurl, author, instroduction, firstchapterid, firstchaptername, toptime, isdelete, fullflag, 0L,"0",1,0);
					result.add(desc);
				}
				
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		} finally{
			cur.close();
		}
		return result;
	}
	
	public ArrayList<BookMark> getBookmarks(String bookId) {
		Cursor cur = null;
		ArrayList<BookMark> result = new ArrayList<BookMark>();
		try {
			// chapterid is a text column and sorts as text, so "10" comes before "9"; within one
			// chapter the marks run in position order.
			cur = database.rawQuery("select * from bookmark where bookid=? order by chapterid ASC ,position ASC",new String[]{bookId});
			while (cur.moveToNext()){
				BookMark m =new BookMark();
				m.setBookId(cur.getString(cur.getColumnIndex("bookid")));
				m.setTime(cur.getString(cur.getColumnIndex("time")));
				m.setChapterid(cur.getString(cur.getColumnIndex("chapterid")));
				m.setChaptername(cur.getString(cur.getColumnIndex("chaptername")));
				m.setChaptercontent(cur.getString(cur.getColumnIndex("chaptercontent")));
				m.setPercent(cur.getInt(cur.getColumnIndex("percent")));
				m.setPosition(cur.getLong(cur.getColumnIndex("position")));
				result.add(m);
			}
		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		}finally{
			cur.close();
			// Returning from finally hands back the list even after an exception, holding whatever
			// rows were read before the failure.
			return result;
		}
	}


	
	public void deleteBookmarks(String bookId) {
		// Removes every bookmark of the book in one statement.
		database.execSQL("delete from bookmark where bookid = ?",new String[]{bookId});
	}
	
	public void deleteBookmark(String bookId,String chapterid,String chaptername,int percent) {
		// Uses the same four-column key as isBookmarkExists, so it removes exactly the mark that
		// check would find.
		database.execSQL("delete from bookmark where bookid = ? and chapterid = ? and chaptername = ? and percent = ?", new String[]{bookId,chapterid,chaptername,percent+""});
	}
	
	
	public void updateRecommendDeleteFlag(String isdelete,String bookId) {
		// A soft delete: the row stays in recommend, and getRecommendList shows it again only once
		// the flag is set back to "0".
		database.execSQL("update recommend set isdelete = ?  where bookid = ?", new String[]{isdelete,bookId});
	}

	
	public void deleteFromBookcase(String bookId) {
		// Only the bookcase row is removed; a recommend row for the same book is left alone and
		// shows up in getRecommendList again while its isdelete is "0".
		database.execSQL("delete from bookcase where bookid = ?",new String[]{bookId});
	}
	
	public void updateBookSave(String bookId,String chapterid,String chaptername,String chaptercontent,float percent,long position) {
		// Updates every booksave row with this bookid and silently does nothing if there is none,
		// so the record must first be created with addBookSave.
		database.execSQL("update booksave set chapterid = ? ,chaptername=? , chaptercontent=? ,percent=?,position=? where bookid = ?", new Object[]{chapterid,chaptername,chaptercontent,percent,position,bookId});
	}
	
	public BookSaveReadRecord getBookSaveRecord(String bookId) {
		Cursor cur = null;
		BookSaveReadRecord bsr = null;
		try {
			cur = database.rawQuery("select * from booksave where bookid=?", new String[]{bookId});
			// Only the first matching row is read, even if several saves exist for the book.
			if(cur.moveToFirst()) {
				bsr = new BookSaveReadRecord();
				bsr.setChapterid(cur.getString(cur.getColumnIndex("chapterid")));
				bsr.setChaptername(cur.getString(cur.getColumnIndex("chaptername")));
				bsr.setChaptercontent(cur.getString(cur.getColumnIndex("chaptercontent")));
				bsr.setPercent(cur.getFloat(cur.getColumnIndex("percent")));
				bsr.setPosition(cur.getLong(cur.getColumnIndex("position")));
				return  bsr;
			} 

		} catch(Exception e) {
			LogUtil.logError(logTag, e.getMessage());
		}finally{
			cur.close();
			// Returns null when the book has no saved record or when the query failed.
			return bsr;
		}
	}

	@Override
	public void close() {
		// Closes the handle opened in the constructor; the other methods use that handle, so they
		// cannot run after this call.
		if(database != null) {
			database.close();
		}
	}

}
