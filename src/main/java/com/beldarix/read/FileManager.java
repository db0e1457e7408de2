/*
 * Wraps FileUtils chapter-cache calls around a held Context. getFilePath builds a path under the
 * app cache directory, but only when FileUtils reports a chapter list for that catalog id.
 * saveFile passes text straight to FileUtils, and the static counter needs no instance.
 */
package com.beldarix.read;

import android.content.Context;

import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.FileUtils;

import java.util.List;

/**
 * 电子书阅读/缓存管理器。提供章节文件查询、文件写入与已缓存章节统计的功能
 */
public class FileManager {
	private Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	/**
	 * 获取章节的文件路径
	 * 
	 * @param catalogId 章节id
	 * @return 文件路径或空值
	 */
	public String getFilePath(String catalogId) {
		if (FileUtils.hasChapterList(context, catalogId)) {
			return FileUtils.getAppCacheDir(context) + "/" + catalogId + "/chapterList.txt";
		} else {
			return null;
		}
	}

	/**
	 * 缓存章节全部内容
	 * 
	 * @param catalogId 章节id
	 * @param text 章节内容
	 */
	public void saveFile(String catalogId, String text) {
		FileUtils.saveChapterList(context, catalogId, text);
	}

	/**
	 * 计算已缓存的章节数量
	 */
	public static int countCachedChapters(Context context, String bookId,
			List<BookCatalog> catalogs) {		
		int result = 0;
		for (BookCatalog catalog : catalogs) {			
			// Each entry is tested on its own, so an empty list gives 0 and a repeated id is
			// counted once per occurrence.
			if (FileUtils.hasChapter(context, bookId, catalog.getId())) {
				result++;
			}
		}
		return result;
	}

}
