/*
 * Feeds the reading screen's side list from one list that holds either chapter catalogs or
 * bookmarks, depending on which setter ran last. Each setter replaces the whole content and
 * ignores null. Catalog rows can be shown in reverse order, are marked when the chapter file is
 * cached, and highlight the chapter in the activity's current read record; tapping one opens that
 * chapter. Bookmark rows show name, excerpt and relative time, open at the saved position when
 * tapped, and can be deleted through the activity's cache manager. The adapter relies on
 * ReadActivity fields and methods such as bookId, chapterId, bookCatchManager and
 * getChapterReader.
 */
package com.beldarix.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookMark;
import com.beldarix.read.ReadTheme;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.Strings;
import com.beldarix.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页左面目录适配器
 * 既可以显示书签也可以显示目录
 */
public class BookChapterListAdapter extends BaseAdapter {
	private List<Object> items = new ArrayList<Object>();
	/**
	 * Only catalog rows are reordered; bookmark rows always use the list order.
	 */
	private boolean reverseOrder;
	private ReadActivity activity;
	private ReadTheme readTheme;

	public BookChapterListAdapter(ReadActivity activity) {
		this.activity = activity;
	}

	/**
	 * 是否逆排前往目录，默认正排
	 */
	public void setReverseOrder(boolean reverse){
		this.reverseOrder = reverse;
		notifyDataSetChanged();
	}
	
	/**
	 * A null list leaves the current rows untouched, while an empty list clears them.
	 */
	public void setBookmarks(List<BookMark> bookmarkList) {
		if (bookmarkList != null) {
			items.clear();
			for (BookMark bookmark : bookmarkList) {
				items.add(bookmark);
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * The theme does not refresh the list by itself. Bookmark rows read it without a null check,
	 * so it must be set before bookmarks are shown, while catalog rows skip theming when it is
	 * null.
	 */
	public void setReadTheme(ReadTheme readTheme){
		this.readTheme = readTheme;
	}
	public void setCatalogs(List<BookCatalog> catalogList) {
		if (catalogList != null) {
			items.clear();
			for (BookCatalog catalog : catalogList) {
				items.add(catalog);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The type is taken from the unreversed position, which matches the reversed element
		// because the setters never mix catalogs and bookmarks.
		Object obj = items.get(position);
		return obj instanceof BookCatalog ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHoldrChapter holderChapter;
		ViewHoldrMark holderMark = null;

		if (convertView == null) {
			if (getItemViewType(position) == 0) {
				holderChapter = new ViewHoldrChapter();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.chapter_book_item, null);
				holderChapter.backgroundView = (ImageView) convertView
						.findViewById(R.id.read_chapter_bg);
				holderChapter.titleView = (TextView) convertView
						.findViewById(R.id.chapter_item_title);
				holderChapter.indexView = (TextView) convertView
						.findViewById(R.id.chapter_item_idnex);
				holderChapter.statusView = (TextView) convertView
						.findViewById(R.id.book_chapter_status);

				convertView.setTag(holderChapter);
			} else {
				holderMark = new ViewHoldrMark();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.mark_item, null);
				holderMark.nameView = (TextView) convertView
						.findViewById(R.id.chapter_name);
				holderMark.timeView = (TextView) convertView
						.findViewById(R.id.chapter_time);
				holderMark.contentView = (TextView) convertView
						.findViewById(R.id.chapter_intro);
				holderMark.deleteButton = (ImageView) convertView
						.findViewById(R.id.mark_delete);

				convertView.setTag(holderMark);
				// Assigning null here lets the final holder be definitely assigned on both
				// branches.
				holderChapter = null;
			}

			
		} else {
			if (getItemViewType(position) == 0) {
				holderChapter = (ViewHoldrChapter) convertView.getTag();
			} else {
				holderMark = (ViewHoldrMark) convertView.getTag();
				holderChapter = null;
			}
		}

		if (getItemViewType(position) == 0) {
			
			//处理逆序
			int  textIndex = position;
			if(reverseOrder){
				// With 50 chapters, position 0 maps to index 49 and is labelled "50.", and
				// position 49 maps to index 0 and is labelled "1.".
				textIndex = getCount() - position - 1;
			}
				
			holderChapter.indexView.setText((textIndex + 1) + ".");
			final BookCatalog catalog = (BookCatalog) items.get(textIndex);
			holderChapter.titleView.setText(catalog.getTitle());
			if (isChapterCached(catalog.getId())) {
				String prefix = activity.getString(R.string.chapter_read_dwoned);
				holderChapter.statusView.setText(prefix);
			} else {
				holderChapter.statusView.setText("");
			}
			
			// Without a theme, text colors stay as a recycled row left them, including an earlier
			// highlight.
			if(readTheme != null){
				holderChapter.backgroundView.setBackgroundResource(readTheme.getChapterItemBackground());
				holderChapter.titleView.setTextColor(readTheme.getTextColor());
				holderChapter.indexView.setTextColor(readTheme.getTextColor());
				holderChapter.statusView.setTextColor(readTheme.getTextColor());
			}
			
			// 设置当前读的章节颜色
			boolean nightTheme = EbookApplication.Settings.getReadSettings().isNightMode();// 夜间模式
			String readChapterId = activity.getChapterReader().getReadRecord().getChapterid();
			// When the record has no chapter yet, the first chapter in list order is highlighted.
			// This color is set after the theme colors so it wins over them.
			if (catalog.getId().equals(readChapterId)
					|| (Strings.isEmpty(readChapterId) && textIndex == 0)) {
				if (nightTheme)
					holderChapter.titleView.setTextColor(Color
							.parseColor("#992A11"));
				else
					holderChapter.titleView.setTextColor(Color
							.parseColor("#E53D17"));
			}

			// 点击章节打开页面
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.goToChapter(catalog, true);
					activity.chapterId = catalog.getId();
				}
			});
		} else {
			// Bookmarks are indexed by the raw position, so the reverse setting has no effect
			// here.
			final BookMark bookMark = (BookMark) items.get(position);
			holderMark.nameView.setTextColor(readTheme.getTextColor());
			holderMark.timeView.setTextColor(readTheme.getTextColor());
			holderMark.contentView.setTextColor(readTheme.getTextColor());
			
			holderMark.nameView.setText(bookMark.getChaptername());
			holderMark.contentView.setText(bookMark.getChaptercontent());
			holderMark.timeView.setText(TimeUtil.formatRelativeTime(Long
					.valueOf(bookMark.getTime())));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A catalog holding only the bookmark's title and chapter id is enough to
					// reuse goToChapterAt with the saved position.
					BookCatalog bookCatalog = new BookCatalog();
					bookCatalog.setTitle(bookMark.getChaptername());
					bookCatalog.setId(bookMark.getChapterid());
					activity.goToChapterAt(bookCatalog,
							(int) bookMark.getPosition(), true);
				}
			});

			holderMark.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bookmark is removed from storage first, then its first equal entry is
					// removed from the rows before the list is redrawn.
					activity.bookCatchManager.deleteBookMark(bookMark);
					items.remove(bookMark);
					notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

	/**
	 * 判断当前章节是否缓存
	 */
	private boolean isChapterCached(String chapterId) {
		// The cache check uses the book id held by the activity, so it reflects whichever book the
		// reader currently has open.
		String bookId = activity.bookId;
		return FileUtils.hasChapter(activity, bookId, chapterId);
	}

	private static class ViewHoldrChapter {
		TextView titleView;
		TextView indexView;
		TextView statusView;
		ImageView backgroundView;
	}

	private static class ViewHoldrMark {
		TextView nameView;
		TextView timeView;
		TextView contentView;
		ImageView deleteButton;
	}

}
