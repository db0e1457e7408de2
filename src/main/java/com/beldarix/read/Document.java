/*
 * Loads a book's chapters through the activity's bookCatchManager, lays each chapter out as lines
 * and pages, and hands the current page to the drawing view one line at a time. paginate splits
 * the text into paragraphs at '\n', breaks each paragraph into lines of character ranges with
 * flags, then groups lines into pages by height. Loads are asynchronous: open, turnChapter,
 * nextPage and prevPage set position and loading, then the shared listener's onChapterLoaded calls
 * setChapter, which lays out the chapter, picks the page from position and asks the view to
 * redraw. Paging past either end of a chapter first tries the local chapter cache. Drawing a page
 * means calling beginPage and then nextLine until it returns 0.
 */
package com.beldarix.read;

import android.graphics.Paint;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.UIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读文档：加载章节，把章节内容排成行和页，供 ReadingBoard 逐行绘制
 */
public class Document {

    /** 章节来源网址的回调 */
    public interface GetOtherSourceSiteListener {
        /**
         * Gets the loaded chapter's source from the catalog, or an empty string when the catalog
         * has none.
         */
        void onOtherSourceSite(String url);
    }

    /** nextLine 的返回标记：普通行、两端对齐行、段落末行；PARAGRAPH_START 只在内部使用 */
    private static final int LINE = 1, JUSTIFIED = 2, PARAGRAPH_END = 4, PARAGRAPH_START = 8;
    /**
     * Two ideographic spaces put before the first line of each paragraph; paginate narrows that
     * line by their measured width.
     */
    private static final String INDENT = "\u3000\u3000";

    private ReadActivity activity;
    /**
     * Same units as the paint's measurements; lineSpacing follows ordinary lines and
     * paragraphSpacing follows a paragraph's last line.
     */
    private int lineSpacing, paragraphSpacing, textWidth, readerHeight;
    private Paint paint;
    private BookDesc book;
    private BookChapter chapter;
    private String chapterId;
    /** 每行：起始位置、结束位置、标记 */
    private List<int[]> lines = new ArrayList<int[]>();
    /** 每页第一行的行号 */
    private List<Integer> pages = new ArrayList<Integer>();
    private int currentPage;
    /**
     * Index into lines of the next line nextLine will return, set by beginPage.
     */
    private int lineCursor;
    /** 章节加载后要跳到的字符位置，-1 表示最后一页 */
    private int position;
    /**
     * Blocks a second chapter request until a callback clears it.
     */
    private boolean loading;
    private GetOtherSourceSiteListener otherSourceSiteListener;

    /**
     * A single listener shared by every load request; each callback clears loading.
     */
    private ChapterListenerAdapter listener = new ChapterListenerAdapter() {
        @Override
        public void onChapterLoaded(BookChapter bookChapter) {
            loading = false;
            // setChapter reads the position set before the request: 0 for the first page, -1 for
            // the last page, or a character offset.
            setChapter(bookChapter);
            activity.dismissLoading();
            activity.getReadView().updatePage(false);
        }

        @Override
        public void onLoadFailed(String errType) {
            stopLoading(errType);
        }

        @Override
        public void onLastChapter() {
            stopLoading("已经是最后一章了");
        }

        @Override
        public void onFirstChapter() {
            stopLoading("已经是第一章了");
        }
    };

    public Document(ReadActivity activity, int lineSpacing, int paragraphSpacing, int textWidth, int readerHeight, Paint paint) {
        this.activity = activity;
        this.lineSpacing = lineSpacing;
        this.paragraphSpacing = paragraphSpacing;
        this.textWidth = textWidth;
        this.readerHeight = readerHeight;
        this.paint = paint;
    }

    /** 排好章节，停在 position 所在的页 */
    private void setChapter(BookChapter bookChapter) {
        chapter = bookChapter;
        chapterId = bookChapter.getChapterid();
        paginate();
        // With position -1 (from prevPage) this is the last page; with 350 it is the page whose
        // first line starts at or before offset 350.
        currentPage = position < 0 ? pages.size() - 1 : pageOf(position);
        // Cleared so a later load that does not set position opens at the start.
        position = 0;
        if (otherSourceSiteListener != null) {
            otherSourceSiteListener.onOtherSourceSite(findSource(chapterId));
        }
    }

    /** 相邻章节已在本地缓存时马上翻过去，和章节内翻页一样返回 true */
    private boolean openCached(String id, int position) {
        BookChapter cached = FileUtils.hasChapter(activity, book.getBookid(), id) ? FileUtils.loadChapter(activity, book.getBookid(), id) : null;
        if (cached == null) {
            return false;
        }
        // Must be set before setChapter, which reads it.
        this.position = position;
        setChapter(cached);
        return true;
    }

    public void setOtherSourceSiteListener(GetOtherSourceSiteListener listener) {
        otherSourceSiteListener = listener;
    }

    /**
     * Keeps book and chapterId, so reloadChapter still knows its target; nextPage and prevPage
     * return false until a chapter loads again.
     */
    public void reset() {
        chapter = null;
        lines.clear();
        pages.clear();
        currentPage = 0;
        position = 0;
        loading = false;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** 打开书籍的章节(catalog 为空时打开第一章) */
    public void open(BookDesc book, BookCatalog catalog) {
        this.book = book;
        // Set before loading, so reloadChapter and getReadRecord see the target chapter even if
        // the load fails.
        chapterId = catalog == null ? book.getFirstchapterid() : catalog.getId();
        startLoading();
        // position is not reset here; openChapterAt sets it, and a direct call keeps whatever
        // value was set last.
        activity.bookCatchManager.loadChapter(book, catalog, listener);
    }

    public void openChapter(BookCatalog catalog) {
        openChapterAt(catalog, 0);
    }

    public void openChapterAt(BookCatalog catalog, int position) {
        this.position = position;
        // Reuses the current book, so open must already have been called with one.
        open(book, catalog);
    }

    /** 上一章(-1)或下一章(1) */
    public void turnChapter(int direction) {
        // Ignored while nothing is loaded or a load is still running.
        if (chapter == null || loading) {
            return;
        }
        position = 0;
        startLoading();
        if (direction > 0) {
            activity.bookCatchManager.loadNextChapter(book, chapter, listener);
        } else {
            activity.bookCatchManager.loadPreviousChapter(book, chapter, listener);
        }
    }

    /** 丢掉本章缓存，从服务器重新加载本章 */
    public void reloadChapter() {
        if (book == null || chapterId == null) {
            return;
        }
        // Deletes the cached file bookid/chapterId.out under the app cache directory so that the
        // load below cannot read it back.
        new File(FileUtils.getAppCacheDir(activity) + "/" + book.getBookid() + "/" + chapterId + ".out").delete();
        BookCatalog catalog = new BookCatalog();
        catalog.setId(chapterId);
        // getPageOffset still reads the old layout, so the reloaded chapter opens at the same
        // character.
        openChapterAt(catalog, getPageOffset());
    }

    private void startLoading() {
        loading = true;
        // The activity's current dialog is passed in and the returned one is stored back.
        activity.loadingDialog = UIHelper.showProgressDialog(activity.loadingDialog, activity);
    }

    private void stopLoading(String message) {
        loading = false;
        activity.dismissLoading();
        activity.showToast(message);
    }

    /**
     * Returns true only when the page changed right away; false means no chapter is loaded or a
     * load was started or is still running, and onChapterLoaded will redraw.
     */
    public boolean nextPage() {
        if (chapter == null) {
            return false;
        }
        if (currentPage < pages.size() - 1) {
            currentPage++;
            return true;
        }
        // A cached next chapter opens at offset 0, its first page.
        if (!loading && openCached(chapter.getNextid(), 0)) {
            return true;
        }
        if (!loading) {
            position = 0;
            startLoading();
            activity.bookCatchManager.loadNextChapter(book, chapter, listener);
        }
        return false;
    }

    public boolean prevPage() {
        if (chapter == null) {
            return false;
        }
        if (currentPage > 0) {
            currentPage--;
            return true;
        }
        // -1 makes a cached previous chapter open on its last page.
        if (!loading && openCached(chapter.getPreid(), -1)) {
            return true;
        }
        if (!loading) {
            // The previous chapter, once loaded, also lands on its last page.
            position = -1;
            startLoading();
            activity.bookCatchManager.loadPreviousChapter(book, chapter, listener);
        }
        return false;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        relayout();
    }

    /** 重新排版，停在包含当前页首字的那一页 */
    public void relayout() {
        if (chapter == null) {
            return;
        }
        // Read before paginate, because getPageOffset depends on the old lines and pages.
        int offset = getPageOffset();
        paginate();
        currentPage = pageOf(offset);
    }

    private void paginate() {
        lines.clear();
        pages.clear();
        // Null text is laid out as empty, which gives one page with no lines.
        String text = chapter.getChaptercontent() == null ? "" : chapter.getChaptercontent();
        StringBuilder sb = new StringBuilder(text);
        // The typeface is set before measuring so that widths match the font used to draw.
        paint.setTypeface(ReadFontUtils.getInstance().loadTypeface(activity));
        float indentWidth = paint.measureText(INDENT);
        int start = 0;
        while (start < sb.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = sb.length();
            }
            int pos = start;
            // Leading and trailing blanks are trimmed; a blank paragraph yields no lines, so empty
            // lines between paragraphs disappear.
            while (pos < end && isBlank(sb.charAt(pos))) {
                pos++;
            }
            int limit = end;
            while (limit > pos && isBlank(sb.charAt(limit - 1))) {
                limit--;
            }
            int flags = PARAGRAPH_START;
            while (pos < limit) {
                // The first line loses the indent width; for example, textWidth 1000 and an indent
                // of 64 give 936.
                int width = (int) ((flags & PARAGRAPH_START) > 0 ? textWidth - indentWidth : textWidth);
                // Clamped to at least 1 so the loop always advances, even when a glyph is wider
                // than the line, and to at most the remaining characters and 2000.
                int count = Math.min(Math.max(LayoutUtil.breakLine(sb, pos, limit, width, paint), 1), Math.min(limit - pos, 2000));
                // Only the paragraph's last line is marked PARAGRAPH_END|LINE; all other lines are
                // JUSTIFIED, and flags is cleared after the first line.
                flags |= pos + count >= limit ? PARAGRAPH_END | LINE : JUSTIFIED;
                lines.add(new int[]{pos, pos + count, flags});
                pos += count;
                flags = 0;
            }
            start = end + 1;
        }
        float lineHeight = getLineHeight();
        float y = 0;
        pages.add(0);
        for (int i = 0; i < lines.size(); i++) {
            // The second test keeps at least one line per page. With lineHeight 40, lineSpacing 10
            // and readerHeight 200, y reaches 200 after four lines and the fifth line starts a new
            // page.
            if (y + lineHeight > readerHeight && pages.get(pages.size() - 1) != i) {
                pages.add(i);
                y = 0;
            }
            y += lineHeight + ((lines.get(i)[2] & PARAGRAPH_END) > 0 ? paragraphSpacing : lineSpacing);
        }
    }

    private static boolean isBlank(char ch) {
        // '\n' is not listed because it is the paragraph separator.
        return ch == ' ' || ch == '\u3000' || ch == '\r' || ch == '\t';
    }

    /** 包含字符位置 offset 的页 */
    private int pageOf(int offset) {
        int page = 0;
        for (int i = 1; i < pages.size(); i++) {
            // Page starts increase, so the last page starting at or before offset holds it; a
            // smaller offset gives 0 and a larger one gives the last page.
            if (lines.get(pages.get(i))[0] <= offset) {
                page = i;
            }
        }
        return page;
    }

    public void beginPage() {
        // Must be called before each page's nextLine calls.
        lineCursor = pages.isEmpty() ? 0 : pages.get(currentPage);
    }

    public float getLineHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    /**
     * 把当前页的下一行放进 out
     *
     * @return 0 本页已无内容；否则为行标记(2 两端对齐, 4 段落末行)
     */
    public byte nextLine(StringBuilder out) {
        // A page ends where the next one starts, and the last page ends at the last line.
        int pageEnd = currentPage + 1 < pages.size() ? pages.get(currentPage + 1) : lines.size();
        if (chapter == null || lineCursor >= pageEnd) {
            return 0;
        }
        int[] line = lines.get(lineCursor++);
        out.setLength(0);
        if ((line[2] & PARAGRAPH_START) > 0) {
            out.append(INDENT);
        }
        // Reads the chapter text directly, so that text must not change after paginate.
        out.append(chapter.getChaptercontent(), line[0], line[1]);
        // Strips PARAGRAPH_START, so a paragraph's last line returns 5 (PARAGRAPH_END|LINE) and
        // other lines return 2.
        return (byte) (line[2] & (LINE | JUSTIFIED | PARAGRAPH_END));
    }

    public String getPageTitle() {
        return chapter == null ? null : chapter.getChaptername();
    }

    public String getPageProgress() {
        // One-based, for example "3/12".
        return chapter == null ? null : (currentPage + 1) + "/" + pages.size();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** 当前页首字在章节内容中的位置 */
    public int getPageOffset() {
        return lines.isEmpty() ? 0 : lines.get(pages.get(currentPage))[0];
    }

    public long getReadPosition() {
        return getPageOffset();
    }

    public BookChapter getCurrentChapter() {
        return chapter;
    }

    public BookDesc getBook() {
        return book;
    }

    /** 当前阅读记录(章节) */
    public BookSaveReadRecord getReadRecord() {
        BookSaveReadRecord record = new BookSaveReadRecord();
        // A record is still built when no book is open, with a null book id.
        record.setBookid(book == null ? null : book.getBookid());
        record.setChapterid(chapterId);
        record.setPosition(getPageOffset());
        return record;
    }

    private String findSource(String id) {
        if (ReadActivity.catalogs != null) {
            for (BookCatalog catalog : ReadActivity.catalogs) {
                if (catalog.getId().equals(id)) {
                    // A catalog entry without a source gives an empty string.
                    return catalog.getSource() == null ? "" : catalog.getSource();
                }
            }
        }
        return "";
    }
}
