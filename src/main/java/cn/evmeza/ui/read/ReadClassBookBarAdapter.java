/*
 * Builds the grid cells for the book bar, each showing a book's cover, name and borrow count, read
 * as BookInfo from the list the activity passes in. The constructor computes the cover size once
 * from the screen width, sized for three covers per row after 60 dp of spacing.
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
 * 班级书吧Grid Adapter
 *
 */
public class ReadClassBookBarAdapter extends BaseAdapter {
	private WaitingView waitingView;
	private List<BaseModel> bookList;
	private Context context;
	private int imageWidth;// 图片宽度
	private int imageHeight;// 图片高度

	public ReadClassBookBarAdapter(List<BaseModel> groups, Context context) {
		super();
		// The list is kept by reference, so changes the activity makes show up after
		// notifyDataSetChanged.
		this.bookList = groups;
		this.context = context;
		// 根据屏幕宽度计算出图片的正确比例
		imageWidth = (App.screenWidth - DensityUtil.dip2px(context, 60.0F)) / 3;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new cell and sets the cover to the precomputed size.
		View view = View.inflate(context, R.layout.read_bookbar_list_item, null);
		
		ImageView imageViewBookCover = (ImageView)view.findViewById(R.id.imageViewBookCover);
		imageViewBookCover.setLayoutParams(new LinearLayout.LayoutParams(imageWidth , imageHeight));
		TextView textViewBookCountName = (TextView) view.findViewById(R.id.textViewBookCountName);
		TextView textViewBookBorrowCount = (TextView) view.findViewById(R.id.textViewBookBorrowCount);

		ViewGroup.LayoutParams para = imageViewBookCover.getLayoutParams();
		para.height = imageHeight;
		para.width = imageWidth;
		imageViewBookCover.setLayoutParams(para);

		BookInfo bookInfo = (BookInfo) bookList.get(position);

		// Uses the default cover when the cover string is null, blank, the text "null" or "[]", or
		// when there is no cover object. Otherwise it loads the middle-size thumbnail URL.
		if(bookInfo.getCover() == null || bookInfo.getCover().trim().length() <= 0 || bookInfo.getCover().trim().equals("null") || bookInfo.getCover().trim().equals("") || bookInfo.getCover().trim().equals("[]") || bookInfo.getBookCover() == null){
			imageViewBookCover.setBackgroundResource(R.drawable.default_book_cover);
		}else{
			ImageHolder.setThumbImage(imageViewBookCover, bookInfo.getBookCover().getThumbMiddleUrl());
		}

		textViewBookCountName.setText(bookInfo.getBookname());
		// Shows the borrow count in parentheses, followed by 人次.
		textViewBookBorrowCount.setText("( "+bookInfo.getBorrow_count()+"人次 )");

		return view;
	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

}
