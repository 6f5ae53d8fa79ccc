/*
 * List adapter that shows one row per book, with a cover sized to one third of the screen width
 * minus a margin, the book name and a borrow count. Each row is inflated fresh from the layout and
 * filled from a BookInfo; a cover thumbnail is loaded only when the cover data looks real, and
 * otherwise a default image is shown.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.model.BookInfo;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

/**
 * 阅读-个人
 * 
 */
public class ReadPersonalAdapter extends BaseAdapter {
	/**
	 * Held by reference; every item must be a BookInfo, because getView casts to it.
	 */
	private List<BaseModel> bookList;
	private Context context;
	private int imageWidth;
	private int imageHeight;
	private WaitingView waitingView;

	public ReadPersonalAdapter(List<BaseModel> groups, Context context) {
		bookList = groups;
		this.context = context;
		// Example: a 1080 px screen with 60 dip at density 3 (180 px) gives (1080 - 180) / 3 = 300
		// px wide and 300 + 36 = 336 px high.
		imageWidth = (App.screenWidth - DensityUtil.dip2px(context, 60)) / 3;
		imageHeight = imageWidth + (int) (imageWidth * 0.12);
	}

	@Override
	public int getCount() {
		return bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.read_personal_list_item, null);
		ImageView imageViewBookCover = (ImageView) view.findViewById(R.id.imageViewBookCover);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		imageViewBookCover.setLayoutParams(para);
		
		TextView textViewBookCountName = (TextView) view.findViewById(R.id.textViewBookCountName);
		TextView textViewBookBorrowCount = (TextView) view.findViewById(R.id.textViewBookBorrowCount);

		ViewGroup.LayoutParams params = imageViewBookCover.getLayoutParams();
		params.height = imageHeight;
		params.width = imageWidth;
		imageViewBookCover.setLayoutParams(params);

		BookInfo bookInfo = (BookInfo) bookList.get(position);
		
		// A cover string that is blank, "null" or "[]", or a missing BookCover object, gets the
		// default cover.
		if (bookInfo.getCover() != null && bookInfo.getCover().trim().length() > 0 && 
			!bookInfo.getCover().trim().equals("null") && !bookInfo.getCover().trim().equals("") && 
			!bookInfo.getCover().trim().equals("[]") && bookInfo.getBookCover() != null) {
			ImageHolder.setThumbImage(imageViewBookCover, bookInfo.getBookCover().getThumbMiddleUrl());
		} else {
			imageViewBookCover.setBackgroundResource(R.drawable.default_book_cover);
		}
		textViewBookCountName.setText(bookInfo.getBookname());
		// The count shows in parentheses followed by the unit for times borrowed.
		textViewBookBorrowCount.setText("( " + bookInfo.getBorrow_count() + "人次 )");

		return view;
	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}
}
