/*
 * Stores per-book data under a folder in the app's data directory: serialized chapters and
 * download records, and a chapter list as text, plus recursive deletion of that data. Each book
 * has its own subfolder named by its id under the cache folder, so the save, load, has and delete
 * methods agree only because they build the same paths. Save methods create missing folders. Load
 * methods return null when the file is absent and report failures through StatisticUtil instead of
 * throwing.
 */
package com.beldarix.utils;

import android.content.Context;

import com.beldarix.bean.BookChapter;
import com.beldarix.bean.DownloadRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
	
	private static String tag = "FileUtils";

	/**
	 * 获取数据保存目录
	 */
	public static String getDataDir(Context context){
		return buildDataPath(context);
	}

	/**
	 * 构建数据路径
	 */
	private static String buildDataPath(Context context) {
		// The path is the fixed /data/data prefix joined with the package name; nothing is created
		// here.
		return "/data/data/" + context.getPackageName();
	}
	
	/**
	 * 获取App缓存目录,不存在时创建
	 */
	public static String getAppCacheDir(Context context){
		// Creates the cache folder on every call if it is missing, so even the has checks below
		// create it.
		String dataDir = getDataDir(context);
		File cacheFile = new File(dataDir+"/51ebook");
		if(!cacheFile.exists()){
			cacheFile.mkdirs();
		}
		return cacheFile.getAbsolutePath();
	}

	/**
	 * 得到图书书架缓存目录
	 */
	public static File getCacheFolder(Context context){
		// Same path as getAppCacheDir, but the folder is never created.
		String dataDir = getDataDir(context);
		return new File(dataDir+"/51ebook");
	}

    /**
     * 获取小说字体缓存目录
     */
    public static File getFontRecordDir(Context context){
        // Returns null only if building the path throws; a failed mkdirs still returns the File.
        File fontRecordDir = null;
        try {
            String dataPath = getDataDir(context);
            fontRecordDir = new File(dataPath + "/fontRecord" );
            if(!fontRecordDir.exists()){
                fontRecordDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fontRecordDir;
    }
	
	
	/**
	 * 保存书籍的章节
	 * @param id  bookId
	 * @param chapter book chapter
	 */
	public static boolean saveChapter(Context context,String id, String chapterId, BookChapter chapter){
		// The file is <cache>/<book id>/<chapter id>.out and holds the chapter in Java
		// serialization, overwriting any earlier file. Returns true only when the object was
		// written, and false after reporting the error.
		boolean flag = false;
		try {
			String strPath = FileUtils.getAppCacheDir(context);
			File file = new File(strPath + "/" + id);
			if (!file.exists()) {
				file.mkdirs();
			}
			File bookFile = new File(file.getAbsoluteFile() + "/" + chapterId+ ".out");
			if (!bookFile.exists()) {
				bookFile.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(bookFile);
			try {
				// The finally closes the file stream whether or not writeObject succeeds; an
				// exception still skips the true flag.
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(chapter);
			} finally {
				out.close();
			}
			flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "章节缓存创建文件夹和文件失败："+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "章节缓存失败："+e.getMessage());
		}
		return flag;
	}

	/**
	 * 保存下载记录
	 * @param id  bookId
	 * @param record download record
	 */
	public static boolean saveRecord(Context context,String id, String recordId, DownloadRecord record){
		// Works like saveChapter, but the file name is record<record id>.out, which keeps records
		// apart from chapter files in the same folder. Example: id 7 and record 3 give
		// <cache>/7/record3.out.
		boolean flag = false;
		try {
			String strPath = FileUtils.getAppCacheDir(context);
			File file = new File(strPath + "/" + id);
			if (!file.exists()) {
				file.mkdirs();
			}
			File bookFile = new File(file.getAbsoluteFile() + "/record" + recordId+ ".out");
			if (!bookFile.exists()) {
				bookFile.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(bookFile);
			try {
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(record);
			} finally {
				out.close();
			}
			flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "章节缓存创建文件夹和文件失败："+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "章节缓存失败："+e.getMessage());
		}
		return flag;
	}

	/**
	 * 读取下载记录
	 */
	public static DownloadRecord loadRecord(Context context,String id, String recordId) {
		// Returns null both when the file is missing and when reading or the cast fails, so
		// callers cannot tell the two apart; errors go to the log and to StatisticUtil.
		DownloadRecord record = null;
		File bookFile = null;
		try {
			StringBuffer path = new StringBuffer();
			path.append(FileUtils.getAppCacheDir(context)).append("/").append(id)
					.append("/").append("record").append(recordId).append(".out");
			bookFile = new File(path.toString());
			if (!bookFile.exists()) {
				return null;
			} else {
				InputStream in = new FileInputStream(bookFile);
				try {
					ObjectInputStream oin = new ObjectInputStream(in);
					record = (DownloadRecord) oin.readObject();
					oin.close();
				} finally {
					in.close();
				}
				return record;
			}
		} catch (Exception e) {
			LogUtil.logDebug(tag, "读取文件错误："+e.getMessage());
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "读取本地文件：" + e.getMessage());
		}
		return record;
	}

	/**
	 * 判断本地是否有章节
	 */
	public static boolean hasChapter(Context context,String id,String chapterId){
		// Checks only that the chapter file exists, not that it can be read.
		String strPath = FileUtils.getAppCacheDir(context);
		StringBuffer path = new StringBuffer();
		path.append(strPath).append("/").append(id).append("/").append(chapterId).append(".out");
		File file = new File(path.toString());
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断本地目录
	 */
	public static boolean hasBookDir(Context context,String id){
		String strPath = FileUtils.getAppCacheDir(context);
		StringBuffer path = new StringBuffer();
		path.append(strPath).append("/").append(id);
		File file = new File(path.toString());
		if (file.exists()) {
			return true;
		}
		return false;
	}


	/**
	 * Deletion runs on a new thread, so the method returns before the folder is gone, and an
	 * immediate hasBookDir may still find it.
	 */
	public static void deleteBookCache(final Context context, final String bookId) {
		if (hasBookDir(context, bookId)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String dataPath = FileUtils.getDataDir(context);
					File bookDir = new File(dataPath + "/51ebook/" + bookId);
					deleteRecursively(bookDir);
				}
			}).start();
		}
	}

	/**
	 * 删除目录下的所有的图书
	 */
	public static void deleteAllFiles(Context context){
		// Deletes the whole cache folder, including the folder itself, on the calling thread;
		// getAppCacheDir recreates it on its next call.
		String dataPath = FileUtils.getDataDir(context);
		File bookDir = new File(dataPath + "/51ebook");
		if(bookDir.exists()){
			deleteRecursively(bookDir);
		}
	}
	
	/**
	 * 递归删除文件或者文件夹
	 */
	private static void deleteRecursively(File file) {
		// Children are removed depth first, before their folder, since File.delete does not remove
		// a non-empty folder. A path that is neither a file nor a folder is left alone.
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
		    File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
			}else{
			    for (File child : files) {
				    deleteRecursively(child);
			    }
			    file.delete();
		    }
		}
	}
	
	/**
	 * 读取章节
	 */
	public static BookChapter loadChapter(Context context, String id,
			String chapterId) {
		// Mirror of saveChapter: reads <cache>/<id>/<chapter id>.out back with Java serialization,
		// and returns null if the file is missing or unreadable.
		BookChapter content = null;
		File bookFile = null;
		try {
			StringBuffer path = new StringBuffer();
			path.append(FileUtils.getAppCacheDir(context)).append("/").append(id)
					.append("/").append(chapterId).append(".out");
			bookFile = new File(path.toString());
			if (!bookFile.exists()) {
				return null;
			} else {
				InputStream in = new FileInputStream(bookFile);
				try {
					ObjectInputStream oin = new ObjectInputStream(in);
					content = (BookChapter) oin.readObject();
					oin.close();
				} finally {
					in.close();
				}
				return content;
			}
		} catch (Exception e) {
			LogUtil.logDebug(tag, "读取文件错误："+e.getMessage());
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "读取本地文件：" + e.getMessage());
		}
		return content;
	}

	public static boolean hasChapterList(Context context, String bkid) {
		// Only existence is checked; saveChapterList writes this file.
		String path = getAppCacheDir(context) + "/" + bkid + "/chapterList.txt";
		File bookFile = new File(path);
		if (bookFile.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 保存书籍的章节目录信息
	 * @param bkid
	 * @param chlistJsonStr
	 */
	public static void saveChapterList(Context context,String bkid, String chlistJsonStr) {
		// Writes the string as is to chapterList.txt, replacing any earlier list, through an
		// OutputStreamWriter using the platform default charset. Failures are only reported, since
		// nothing is returned.
		try {
			String strPath = FileUtils.getAppCacheDir(context);
			File file = new File(strPath + "/" + bkid);
			if (!file.exists()) {
				file.mkdirs();
			}
			File bookFile = new File(file.getAbsoluteFile() + "/chapterList.txt");
			if(!bookFile.exists()){
				bookFile.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(bookFile);
			try {
				BufferedWriter bufWriter = new BufferedWriter(
						new OutputStreamWriter(out));
				bufWriter.write(chlistJsonStr);
				bufWriter.close();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "创建文件夹和文件：" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "创建文件夹和文件：" + e.getMessage());
		}
	}
	
	/**
	 * 读取章节列表
	 */
	public static String loadChapterList(Context context, String bkid) {
		// Null means there is no file. Otherwise the lines are joined without their line breaks,
		// and a read error returns what was read so far, possibly an empty string.
		String content = "";
		try {
			String path = getAppCacheDir(context) + "/" + bkid + "/chapterList.txt";
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					try {
						InputStreamReader inputreader = new InputStreamReader(
								instream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						String line = "";
						while ((line = buffreader.readLine()) != null) {
							content += line;
						}
					} finally {
						instream.close();
					}
				}
			} catch (FileNotFoundException e) {
				StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "读取本地文件：" + e.getMessage());
			}
		} catch (Exception e) {
			StatisticUtil.onEvent(context, StatisticUtil.catchCrash, "读取本地文件：" + e.getMessage());
		}
		return content;
	}

	public static void deleteBook(Context context, String bkid) {
		// Deletes only the plain files at the top of the book folder. The folder itself is removed
		// only if that leaves it empty, since File.delete fails on a non-empty folder.
		String dataPath = getAppCacheDir(context) + "/" + bkid;
		File data = new File(dataPath);
		if (data != null && data.exists() && data.isDirectory()) {
			File[] files = data.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
			data.delete();
		}
	}
}
