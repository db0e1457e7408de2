/*
 * Shows a bookshelf as grid cells built from a list of BookDesc records, and draws the last
 * position as an "add books" tile instead of that position's book. Cell width comes from the
 * screen width. Each book cell loads its cover through Picasso at that size and shows a finished
 * or unfinished label. Its status line reads "downloading" or "waiting" from the static chapter
 * download queue, or else the reading percentage from the saved read record in the database.
 * setBookList refreshes the grid, but setEditMode does not, so callers must call
 * notifyDataSetChanged themselves after toggling it.
 */
package com.beldarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.UIHelper;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class BookCaseGridAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<BookDesc> bookList;
	private boolean editMode = false;
	private double itemWidth;
	private double itemHeight;
	/**
	 * The view type values must stay in the range 0 to typeCount-1, because the adapter's view
	 * recycling indexes its scrap lists by them.
	 */
	final int typeCount = 2;
	final int typeLast = 0;
	final int typeNormal = 1;
	private EBookHelper bookHelper;
	public BookCaseGridAdapter(Context context){
		this.context = context;
		bookHelper = new EBookHelper(this.context);
		inflater = LayoutInflater.from(context);
		// Three columns share the screen width minus a 72dp margin total; for example, if the
		// screen is 1080 px and dp2px(72) gives 216, each cell is (1080-216)/3 = 288 px wide and
		// 403.2 px tall.
		itemWidth = (context.getResources().getDisplayMetrics().widthPixels - UIHelper.dp2px(72))/3;
		itemHeight = itemWidth*1.4;
	}
	
	public void setBookList(ArrayList<BookDesc> bookList){
		this.bookList = bookList;
		notifyDataSetChanged();
	}
	
	public void setEditMode(boolean editMode){
		this.editMode = editMode;
	}
	public boolean getEditMode(){
		return editMode;
	}
	@Override
	public int getCount() {
		return bookList == null ?0:bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// With an empty list no position is valid, and with a single entry position 0 becomes the
		// add tile, so that entry's book is never drawn.
		return position == getCount()-1?typeLast:typeNormal;
	}
	
	@Override
	public int getViewTypeCount() {
		return typeCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		ViewHolder1 vh1 = null;
		// Recycled views come back only for the same view type, so the tag cast in the else branch
		// below always matches the holder class created here.
		int type = getItemViewType(position);
		if(null == convertView){
			switch(type){
				case typeNormal:
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.bookcase_grid_item,null);
					vh.coverImage = (ImageView)convertView.findViewById(R.id.bookcase_book_img);
					vh.coverImage.getLayoutParams().width = (int)itemWidth;
					vh.coverImage.getLayoutParams().height = (int)itemHeight;
					vh.recommendIcon = (ImageView)convertView.findViewById(R.id.recommend_icon);
					vh.titleView = (TextView)convertView.findViewById(R.id.bookcase_book_title);
					vh.titleView.getLayoutParams().width = (int)itemWidth;
					vh.deleteIcon = (ImageView)convertView.findViewById(R.id.bookcase_delete);
					vh.deleteIcon.getLayoutParams().width = (int)itemWidth;
					vh.deleteIcon.getLayoutParams().height = (int)itemHeight;
					vh.selectIcon = (ImageView)convertView.findViewById(R.id.bookcase_select);
					vh.fullFlagView = (TextView)convertView.findViewById(R.id.chapter_full_flag);
					vh.progressView =(TextView)convertView.findViewById(R.id.chapter_progress_status);
					vh.bookIdView = (TextView)convertView.findViewById(R.id.book_id);
					vh.container = (RelativeLayout)convertView.findViewById(R.id.bookcase_item_container);
					convertView.setTag(vh);
				break;
				case typeLast:
					vh1 = new ViewHolder1();
					convertView = inflater.inflate(R.layout.bookcase_grid_item,null);
					vh1.coverView = (ImageView)convertView.findViewById(R.id.bookcase_book_img);
					vh1.coverView.getLayoutParams().width = (int)itemWidth;
					vh1.coverView.getLayoutParams().height = (int)itemHeight;
					((TextView)convertView.findViewById(R.id.bookcase_book_title)).setText("添加书籍");
					convertView.findViewById(R.id.bookcase_delete).getLayoutParams().height = (int)itemHeight;
					convertView.setTag(vh1);
				break;
			}
		}else{
			switch(type){
				case typeNormal:vh = (ViewHolder)convertView.getTag();break;
				case typeLast:vh1 = (ViewHolder1)convertView.getTag();break;
			}
		}
		
		switch(type){
			case typeNormal:
				
				BookDesc book = bookList.get(position);
				
				// The background, icons and visibilities are all reset on every bind because a
				// recycled cell still shows the previous book's state.
				setLayoutBackground(vh.container);
				loadCover(book.getCoverpicurl(), vh.coverImage);
				String title = book.getBookname();
				vh.titleView.setText(title);
				
				// The deletion flag and book id are kept as view tags rather than shown, so code
				// that only holds the cell's views can read them.
				vh.selectIcon.setTag(book.getIsdelete());
				String bookId = book.getBookid();
				vh.bookIdView.setTag(bookId);
				String fullFlag = book.getFullflag();
				setFullFlagText(vh.fullFlagView,fullFlag);
				setDownloadStatus(book.getBookid(),vh.progressView);
				//设置推荐icon
				int recommend = book.isRecommend();
				//通过图片标签为空时为空图，这是解标签覆盖问题。
				vh.recommendIcon.setImageResource(0);
				//推荐
				if(recommend == 1)
					vh.recommendIcon.setImageResource(R.drawable.recommend_icon);
				//更新
				int loadCount = Integer.parseInt(book.getChapterCount());
				// The update badge replaces the recommend badge when more chapters exist than at
				// the last read and a last count was recorded. For example, 120 against 118 shows
				// it, while a last count of 0 never does. A non-numeric chapter count makes the
				// parse above throw NumberFormatException.
				int lastReaderCount = book.getLastchaptercount();
				if(loadCount > lastReaderCount && lastReaderCount >0)
					vh.recommendIcon.setImageResource(R.drawable.book_update);
					
				// Both branches are needed because a cell recycled from edit mode would otherwise
				// keep its delete and select icons.
				if(editMode){
					vh.deleteIcon.setVisibility(View.VISIBLE);
					vh.selectIcon.setVisibility(View.VISIBLE);
				}else{
					vh.deleteIcon.setVisibility(View.GONE);
					vh.selectIcon.setVisibility(View.GONE);
				}
			break;
			case typeLast:
				vh1.coverView.setImageResource(R.drawable.book_more);
				break;
			default:break;
		}
		
		return convertView;
	}
	
	private static class  ViewHolder{
		private ImageView recommendIcon;
		private ImageView coverImage;
		private TextView titleView;
		private ImageView deleteIcon;
		private ImageView selectIcon;
		private TextView fullFlagView;
		private TextView progressView;
		private TextView bookIdView;
		private RelativeLayout container;
	}
	
	/**
	 * The add tile only needs its cover view, since its title and delete overlay are fixed when it
	 * is inflated.
	 */
	private static class  ViewHolder1{
		private ImageView coverView;
	}
	
	private void setLayoutBackground(RelativeLayout  layout){
		layout.setBackgroundResource(R.drawable.bookcase_item_normal);
	}
	
	/**
	 * The image is scaled down to fit the cell while keeping its aspect ratio, and the same
	 * default cover is shown while loading and on failure.
	 */
	private void loadCover(String url,ImageView imageView){
		Picasso.with(context)
		.load(url)
		 .placeholder(R.drawable.book2cover)
         .error(R.drawable.book2cover)
         .resize((int)itemWidth,(int)itemHeight)
		.centerInside()
		.into(imageView); 
	}
	
	private void setFullFlagText(TextView fullFlag,String flag){
		String fullTxt  = context.getString(R.string.bookcase_book_full);
		String unfullTxt = context.getString(R.string.bookcase_book_unfull);
		// Only the exact string "0" counts as unfinished; null or any other value shows the
		// finished label.
		fullFlag.setText("0".equals(flag) ? unfullTxt: fullTxt);
	}
	
	/**
	 * The head of the queue is the book being downloaded, and any later match is still waiting.
	 * For example, a book at index 2 shows "waiting". Only a book absent from the queue falls
	 * through to its reading progress.
	 */
	private void setDownloadStatus(String bookId,TextView progressView){
		boolean  hasSetting = false;
		LinkedList<ChapterDownloadQue> ques = DownloadChapterFile.downloadQueue;
		if(ques != null){
			for(int i = 0; i< ques.size();i++){
				if(i > 0 && ques.get(i).getBookId().equals(bookId)){
					progressView.setText(context.getText(R.string.bookcase_book_waiting));
					hasSetting = true;
					break;
				}else if(i == 0 && ques.get(i).getBookId().equals(bookId)){
					progressView.setText(context.getText(R.string.down_downloading));
					hasSetting = true;
					break;
				}
			}
		}
		
		
		if(!hasSetting){
			String progressTxt = getReadProgressText(bookId);
			progressView.setText(progressTxt);
			progressView.setTag(progressTxt);
		}
	}
	
	private String  getReadProgressText(String bookId){
		BookSaveReadRecord record = bookHelper.getBookSaveRecord(bookId);
		String readText= context.getString(R.string.bookcase_book_reading);
		StringBuffer readTxt = new StringBuffer();
		if(record != null){
			// The saved percent is a fraction, so 0.256 is shown as the reading prefix followed by
			// "25.6%".
			float progress = record.getPercent();
			DecimalFormat format = new DecimalFormat("0.0");
			readTxt.append(readText).append(format.format(progress*100)).append("%");
		}else{
			String notReadTxt = context.getString(R.string.bookcase_book_unread);
			readTxt.append(notReadTxt);
		}
		return readTxt.toString();
	}
}
