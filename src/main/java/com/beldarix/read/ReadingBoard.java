/*
 * Renders one page of book text at a time into off-screen bitmaps and draws page turns over them,
 * either at once or as a sliding page with a shadow. The Document built in the constructor
 * supplies the lines and handles paging. Before drawing the new page into currentPageBitmap,
 * renderPage copies the page on screen into nextPageBitmap, so the page being left stays available
 * to the flip code. Page moves set flipDirection, which resetOffset, dragBy, endDrag and the frame
 * drawing methods read together with flipOffset. The bitmaps are created on the first onDraw, and
 * any render before then is skipped.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.BitmapUtil;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.XmUtils;

public class ReadingBoard extends View {

    /**
     * The same instance is handed to the Document, which is why setTextSize calls relayout after
     * changing its size.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds x,y pairs filled by LayoutUtil.layoutJustified for drawPosText, so 4096 floats cover
     * at most 2048 characters of one line.
     */
    private float[] textPositions = new float[4096];

    /**
     * Reused off-screen canvas that renderPage switches between the two page bitmaps; its width is
     * the page width used by all the offset math.
     */
    private Canvas pageCanvas;

    private int readerHeight;

    private ReadActivity activity;

    private int headerHeight;

    /**
     * 左右边界
     */
    private int horizontalPadding;

    /**
     * 上边界
     */
    private int topPadding;

    /**
     * 下边界
     */
    private int bottomPadding;

    private int shadowWidth;

    private NinePatchDrawable shadowDrawable;

    private Typeface typeface;

    private ReadTheme theme;

    private Drawable themeBackground;

    /**
     * The x at which the moving page bitmap is drawn, kept between -width and 0. Forward turns
     * move it from 0 down to -width, and backward turns move it from -width up to 0.
     */
    private float flipOffset;

    private int textWidth;

    private boolean animating;

    private boolean dragging;

    /**
     * 1 means a forward (next page) turn and 0 a backward one; page moves and endDrag set it.
     */
    private int flipDirection;

    /**
     * The flipDirection captured when a drag begins. endDrag uses it to tell whether the gesture
     * reversed the turn, and drawIdle uses it to choose the layering.
     */
    private int startDirection;

    /**
     * Divisor for each animation step: every frame moves the page by the remaining distance
     * divided by 2, until less than 2 pixels remain.
     */
    private static float flipSpeedLimit = 2;

    private Document document;

    /**
     * After each renderPage this holds the page shown before that render. It is the sliding layer
     * in a forward turn and the fixed layer in a backward turn.
     */
    private Bitmap nextPageBitmap;

    /**
     * Holds the freshly rendered page, which is all a non-animated draw shows.
     */
    private Bitmap currentPageBitmap;

    /**
     * Casts the context to ReadActivity, so the view works only inside that activity. Margins come
     * from resources and text settings from the read settings. The Document is built from the text
     * width and reader height computed here and is then registered with the activity.
     */
    public ReadingBoard(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        activity = (ReadActivity) context;

        Resources resources = getResources();
        headerHeight = resources.getDimensionPixelSize(R.dimen.page_banner_height);
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.margin_left);
        topPadding = resources.getDimensionPixelSize(R.dimen.margin_top);
        bottomPadding = resources.getDimensionPixelSize(R.dimen.margin_bottom);
        paint.setTextSize(EbookApplication.Settings.getReadSettings().getTextSize());
        shadowWidth = (int) resources.getDimension(R.dimen.page_curl_shadow);
        shadowDrawable = ((NinePatchDrawable) resources.getDrawable(R.drawable.page_curl_right_to_left_overlay));
        /** 除去水平间距后的文本宽度*/
        textWidth = UIHelper.getScreenWidth(context) - horizontalPadding * 2;

        computeReaderHeight();

        theme = activity.getThemes().get(EbookApplication.Settings.getReadSettings().getThemeIndex());

        document = new Document(activity, EbookApplication.Settings.getReadSettings().getLineSpacing(), EbookApplication.Settings.getReadSettings().getParagraphSpacing(), textWidth, readerHeight, paint);
        activity.setDocument(document);
    }

    /**
     * Resets the document first, then sets the saved position from the descriptor (narrowed to
     * int) so that it is in place when open is called.
     */
    public void openBook(BookDesc desc, BookCatalog catalog) {
        document.reset();
        int pageIndex = (int) desc.getPosition();
        document.setPosition(pageIndex);
        document.open(desc, catalog);
    }

    /**
     * Only line spacing is pushed to the document here, and renderPage does nothing until the
     * bitmaps exist.
     */
    public void reflow() {
        document.setLineSpacing(EbookApplication.Settings.getReadSettings().getLineSpacing());
        renderPage();
        invalidate();
    }

    /**
     * 计算阅读区域高度
     */
    private void computeReaderHeight() {
        // The text area is the screen height minus the top and bottom margins and the header; when
        // full screen is off, the status bar is subtracted too. Example: a 1920 screen with 40
        // top, 40 bottom and a 60 header gives 1780 in full screen.
        if (EbookApplication.Settings.getUserSettings().isReadScreenFull()) {
            readerHeight = UIHelper.getScreenHeight(activity) - topPadding - bottomPadding - headerHeight;
        } else {
            readerHeight = UIHelper.getScreenHeight(activity) - UIHelper.getStatusBarHeight(activity) - topPadding - bottomPadding - headerHeight;
        }
    }

    public boolean adjustTextSize(int delta) {
        boolean result = false;
        // A decrease is allowed only while the current size is above 16, and an increase only
        // while it is below 65; the new size itself is not checked. Example: at 16 a delta of -2
        // is refused, while at 64 a delta of +2 gives 66.
        if ((EbookApplication.Settings.getReadSettings().getTextSize() > 16 || delta >= 0)
                && (EbookApplication.Settings.getReadSettings().getTextSize() < 65 || delta <= 0)) {
            setTextSize(EbookApplication.Settings.getReadSettings().getTextSize() + delta);
            StatisticUtil.onEvent(activity, StatisticUtil.setFontSize, "" + EbookApplication.Settings.getReadSettings().getTextSize());
            updatePage(false);
            result = true;
        }
        return result;
    }

    /**
     * Applies the size from XmUtils.getScaledDimension, re-renders without animation and always
     * returns true.
     */
    public boolean resetTextSize() {
        int size = XmUtils.getScaledDimension(activity);
        setTextSize(size);
        updatePage(false);
        StatisticUtil.onEvent(activity, StatisticUtil.setFontSize, ReadSettings.defaultTextSize + "");
        return true;
    }

    /**
     * The setting is stored on every call. The paint is changed and the document relaid out only
     * when the size differs from the paint's current size, so setting the same size again costs
     * nothing.
     */
    public void setTextSize(int size) {
        EbookApplication.Settings.getReadSettings().setTextSize(size);
        if (paint.getTextSize() != size) {
            paint.setTextSize(size);
            document.relayout();
        }
    }

    /**
     * Both bitmaps match the canvas size and use RGB_565, which has no alpha channel. The first
     * page is rendered as soon as they exist.
     */
    private void createBitmaps(int width, int height) {
        nextPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        currentPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        pageCanvas = new Canvas();
        renderPage();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap size is known only here, from the canvas of the first draw.
        if (nextPageBitmap == null) {
            createBitmaps(canvas.getWidth(), canvas.getHeight());
        }

        // With animation off, only the current page is shown and the offset is ignored.
        if (EbookApplication.Settings.getUserSettings().isReadAnim()) {
            drawFlip(canvas);
        } else {
            canvas.drawBitmap(currentPageBitmap, 0, 0, null);
        }
    }

    /**
     * Reused on every render so no font metrics object is allocated per page.
     */
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    private void renderPage() {
        // Skipped while the bitmaps are not yet created or the activity is finishing.
        if (activity.isFinishing() || nextPageBitmap == null || currentPageBitmap == null) {
            return;
        }

        paint.getFontMetrics(fontMetrics);

        // Copies the page on screen into nextPageBitmap before currentPageBitmap is overwritten,
        // so the flip code has both the old and the new page.
        pageCanvas.setBitmap(nextPageBitmap);
        pageCanvas.drawBitmap(currentPageBitmap, 0, 0, null);
        pageCanvas.setBitmap(currentPageBitmap);

        // The background fills the view's drawing rect, using a Rect borrowed from the pool and
        // returned right after.
        Rect pageRect = RectObjectPool.obtain();
        getDrawingRect(pageRect);
        themeBackground = theme.getBackground(activity);
        themeBackground.setBounds(pageRect);
        themeBackground.draw(pageCanvas);
        RectObjectPool.recycle(pageRect);
        paint.setColor(theme.getTextColor());
        typeface = ReadFontUtils.getInstance().loadTypeface(activity);
        paint.setTypeface(typeface);

        pageCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        // ascent is negative, so this puts the first baseline below the top margin by the font's
        // ascent height, inside the left margin. ypos then counts from that baseline.
        pageCanvas.translate(horizontalPadding, topPadding - fontMetrics.ascent);
        byte line;
        document.beginPage();
        float lineHeight = document.getLineHeight();
        float ypos = 0;
        StringBuilder linebuffer = MiscUtils.getThreadBuilder();
        // nextLine returns a flag byte that is 0 once the page has no more lines; a tab is put in
        // the buffer before each call.
        while (true) {
            linebuffer.append("\t");
            line = document.nextLine(linebuffer);
            if(line == 0){
                break;
            }
            // 0x2: justified line, 0x4: paragraph end
            if ((line & 2) > 0){
                // Justified lines get per-character positions spread across textWidth at this
                // ypos. Other lines are drawn left-aligned from x 0.
                LayoutUtil.layoutJustified(linebuffer, textWidth, paint, 0, ypos,
                        textPositions);
                pageCanvas.drawPosText(linebuffer.toString(), this.textPositions, paint);
            } else {
                pageCanvas.drawText(linebuffer, 0, linebuffer.length(), 0, ypos, paint);
            }
            // The same builder serves every line, so it is emptied before the next call.
            linebuffer.delete(0, linebuffer.length());

            // Each line advances by lineHeight plus paragraph spacing after a paragraph end, or
            // plus line spacing otherwise. Example: with lineHeight 40, line spacing 10 and
            // paragraph spacing 30, the lines sit at 0 and 50; if the second line ends a
            // paragraph, the next sits at 120.
            ypos += lineHeight;

           if ((line & 4) > 0){
                ypos += EbookApplication.Settings.getReadSettings().getParagraphSpacing();
            } else {
                ypos += EbookApplication.Settings.getReadSettings().getLineSpacing();
            }
        }
        pageCanvas.restore();
        // After each render, the header is refreshed with the new page's title, progress and
        // typeface.
        activity.getStatusBar().showHeader(document.getPageTitle(), document.getPageProgress(), typeface);
        activity.readMenu.showBookName();
    }

    /**
     * Returns true only when the theme changed and refresh asked for a re-render. With refresh
     * false, the new theme shows at the next render.
     */
    public boolean setTheme(ReadTheme value, boolean refresh) {
        boolean result = false;
        if (theme != value) {
            theme = value;
            paint.setColor(theme.getTextColor());

            if (refresh) {
                updatePage(false);
                result = true;
            }
        }
        return result;
    }

    /**
     * The direction is recorded even when document.prevPage returns false.
     */
    public boolean prevPage() {
        flipDirection = 0;
        return document.prevPage();
    }

    public boolean nextPage() {
        flipDirection = 1;
        return document.nextPage();
    }

    /**
     * Repeats the move in the current flipDirection. endDrag calls it after reversing the
     * direction, which moves the document back the other way.
     */
    public boolean advancePage(){
        if (flipDirection == 0)
            return prevPage();
        else
            return nextPage();
    }

    /**
     * Re-renders with a flip only when the document could move; otherwise it returns false without
     * touching the view.
     */
    public boolean flipToPrevPage(){
        boolean result = true;
        if(prevPage()){
            updatePage(true);
        } else {
            result = false;
        }
        return result;
    }

    public boolean flipToNextPage(){
        boolean result = true;
        if(nextPage()){
            updatePage(true);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * When a flip runs with animation on, the offset is put at that direction's start before
     * rendering, so the first frame shows the old page fully in place.
     */
    public void updatePage(boolean flip) {
        if (flip && EbookApplication.Settings.getUserSettings().isReadAnim()) {
            animating = true;
            resetOffset();
        }
        renderPage();
        invalidate();
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setFlipDirection(int direction) {
        this.flipDirection = direction;
    }

    /**
     * Renders, places the offset at the start for the current direction, and keeps that direction
     * as startDirection for endDrag and drawIdle.
     */
    public void startDrag() {
        this.dragging = true;
        renderPage();
        resetOffset();
        startDirection = flipDirection;
    }

    private void resetOffset() {
        // Forward turns start with the old page at x 0; backward turns start with the new page
        // fully off screen at -width.
        flipOffset = flipDirection == 1 ? 0 : -pageCanvas.getWidth();
    }

    public void dragBy(float value) {
        // Only the size of the movement counts; its sign is ignored and flipDirection decides the
        // way. The offset is clamped to the range -width to 0.
        value = Math.abs(value);

        if (flipDirection == 1) {
            flipOffset -= value;
            if (flipOffset < -pageCanvas.getWidth()) {
                flipOffset = -pageCanvas.getWidth();
            }
        } else {
            flipOffset += value;
            if (flipOffset > 0) {
                flipOffset = 0;
            }
        }
        invalidate();
    }

    public void endDrag(float velocity) {
        dragging = false;
        animating = true;

        // A nonzero fling velocity decides by its sign: positive goes back, negative goes forward.
        if (velocity > 0)
            flipDirection = 0;
        else if (velocity < 0)
            flipDirection = 1;
        else
        if (startDirection == 1) {
            // Without velocity, the turn goes on once the page has moved more than 2% of the width
            // from its start. Example: a width of 1080 gives a 21.6 threshold, so a forward drag
            // to -30 completes and one to -10 falls back. A backward drag at -1050 has moved 30
            // and completes.
            flipDirection = Math.abs(flipOffset) > pageCanvas.getWidth() * 0.02 ? 1
                    : 0;
        } else {
            flipDirection = (pageCanvas.getWidth() - Math.abs(flipOffset)) > pageCanvas
                    .getWidth()
                    * 0.02 ? 0
                    : 1;

        }

        // If the gesture ended opposite to where it started, the document is moved in the new
        // direction and re-rendered, so the animation that follows lands on the matching page.
        if (startDirection != flipDirection) {
            advancePage();
            renderPage();
        }

        invalidate();
    }

    private void drawFlip(Canvas canvas) {
        // After the last animation frame the offset returns to 0, which drawIdle treats as a page
        // at rest.
        if (animating) {
            animating = drawAnimFrame(canvas);
            if (!animating) {
                flipOffset = 0;
            }
        } else {
            drawIdle(canvas);
        }
    }

    private boolean drawAnimFrame(Canvas canvas) {
        boolean animating = true;

        // Each frame moves the page by half the remaining distance, then by a fixed 2 once less
        // than 2 is left. Example: with a width of 1080 and offset 0, the offset goes to -540,
        // then -810, then -945.
        if (flipDirection == 1) {
            float distanceRemaining = canvas.getWidth() + flipOffset;
            float offsetIncrementer = distanceRemaining
                    / (distanceRemaining < flipSpeedLimit ? distanceRemaining / 2
                    : flipSpeedLimit);
            flipOffset -= offsetIncrementer;

            // The new page stays fixed underneath while the old page slides left over it;
            // invalidate requests the next frame.
            canvas.drawBitmap(currentPageBitmap, 0, 0, null);

            if (flipOffset > -canvas.getWidth()) {
                canvas.drawBitmap(nextPageBitmap, flipOffset, 0, null);
                drawShadow(canvas);
                invalidate();
            } else {
                animating = false;
            }
        } else {
            // Backward turn: the new page slides in from the left over the old one, with the same
            // halving step on the distance left to 0.
            float offsetIncrementer = Math.abs(flipOffset)
                    / (Math.abs(flipOffset) < flipSpeedLimit ? Math.abs(flipOffset) / 2
                    : flipSpeedLimit);
            flipOffset += offsetIncrementer;
            if (flipOffset < 0) {
                canvas.drawBitmap(nextPageBitmap, 0, 0, null);
                canvas.drawBitmap(currentPageBitmap, flipOffset, 0, null);
                drawShadow(canvas);
                invalidate();
            } else {
                canvas.drawBitmap(currentPageBitmap, 0, 0, null);
                animating = false;
            }
        }

        return animating;
    }

    /**
     * Draws a drag in progress or a page at rest; at offset 0 during a drag, the old page is
     * shown. While the offset is nonzero it keeps invalidating, so drag updates are redrawn.
     */
    private void drawIdle(Canvas canvas) {
        if (flipOffset == 0) {
            canvas.drawBitmap(dragging ? nextPageBitmap : currentPageBitmap, 0, 0, null);
        }
        else
        if (startDirection == 1) {
            if (flipOffset < 0) {
                canvas.drawBitmap(currentPageBitmap, 0, 0, null);
                drawShadow(canvas);
            }
            canvas.drawBitmap(nextPageBitmap, flipOffset, 0, null);
            invalidate();
        } else {
            canvas.drawBitmap(nextPageBitmap, 0, 0, null);
            if (flipOffset > -canvas.getWidth()) {
                canvas.drawBitmap(currentPageBitmap, flipOffset, 0, null);
                drawShadow(canvas);
            }
            invalidate();
        }
    }

    /**
     * The shadow's left edge follows the right edge of the moving page, at the width minus the
     * distance moved. Example: a width of 1080 and an offset of -300 give a shadow from 780 to 780
     * plus shadowWidth.
     */
    private void drawShadow(Canvas canvas) {
        int offset = (int) (canvas.getWidth() - Math.abs(flipOffset));
        shadowDrawable.setBounds(offset, 0, shadowWidth
                + offset, canvas.getHeight());
        shadowDrawable.draw(canvas);
    }

    /**
     * Releases both page bitmaps through BitmapUtil; the fields keep their references.
     */
    public void recycle(){
        BitmapUtil.recycle(nextPageBitmap);
        BitmapUtil.recycle(currentPageBitmap);
    }
}
