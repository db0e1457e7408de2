/*
 * Abstract chapter-loading listener whose callbacks default to empty, so subclasses override only
 * the events they need.
 */
package com.beldarix.read;

import com.beldarix.bean.BookChapter;

public abstract class ChapterListenerAdapter {
	
	public void onChapterLoaded(BookChapter bookChapter){};
	
	public void onLoadFailed(String errType){};
	
	public void onLastChapter(){};
	
	public void onFirstChapter(){};
}
