/*
 * Renders each bookshelf entry as a list row and turns taps on a row into actions on that book.
 * getView binds a BookInfo to a newly inflated row and stores the book as the row's tag, which the
 * click and long-click listeners read back. A tap opens the review screen, and a long press opens
 * an edit/delete menu. Delete runs a background task that removes the book from baseModelList and
 * reports its gold count through the abstract onUpdateUI, so the hosting screen can adjust its
 * totals. setWaitingView must be called before any delete, because the task shows and hides that
 * view.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.BookInfo;
import cn.evmeza.ui.fragment.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class ReadPersonalAdapter_150416 extends ZYAdapter {

	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	public ReadPersonalAdapter_150416(List<BaseModel> baseModels,
			Context context) {
		super(baseModels, context);
	}
	public ReadPersonalAdapter_150416(List<BaseModel> baseModels,
 			BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	/**
	 * Holds only the most recently started delete task; each delete replaces it.
	 */
	private BizDataAsyncTask<Void> deleteBookInfoTask;

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.read_personal_list_item_150416,
				null);
		TextView textViewBookName = (TextView) view.findViewById(R.id.textViewBookName);
		TextView textViewBookText = (TextView) view.findViewById(R.id.textViewBookText);
		TextView textViewBookTime = (TextView) view.findViewById(R.id.textViewBookTime);
		ImageView imageViewBookNote = (ImageView)view.findViewById(R.id.textViewBookNote);
		
		BookInfo bookInfo = (BookInfo) baseModelList.get(position);
 		textViewBookName.setText("《"+bookInfo.getBookname()+"》");
 		textViewBookText.setText(bookInfo.getShowWordCount());
		DateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
 		// create_time is scaled by 1000 into milliseconds for the formatter. The cast to long
 		// comes before the multiply, so a value like 1,500,000,000 does not overflow int
 		// arithmetic.
 		long time = ((long)bookInfo.getCreate_time()*1000);
 		textViewBookTime.setText(sdf.format(time));
 		// A read_finish of 1 shows the read drawable; any other value, including 0, shows the
 		// unread one.
 		if(bookInfo.getRead_finish()==1){
 			imageViewBookNote.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.read));
 		}else{
 			imageViewBookNote.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.read_no));
 		}
		// Both listeners rely on this tag to know which book was touched.
		view.setTag(bookInfo);
		view.setOnClickListener(addBookReview);
		view.setOnLongClickListener(showOpration);
		return view;
	}

	private View.OnClickListener addBookReview = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			BookInfo tempBI = (BookInfo) v.getTag();
			// A book with read_finish of 1 only gets a toast. Any other value opens the review
			// screen with the book's id and name as extras.
			if(tempBI.getRead_finish()!=1){
				
				Intent gotoBookReview = new Intent(context,ReadBookReviewAct.class);
				gotoBookReview.putExtra("book_id", tempBI.getId());
				gotoBookReview.putExtra("book_name", tempBI.getBookname());
				ActivityUtil.startActivity(context, gotoBookReview);
			}else{
				Toast.makeText(context, "这本书已经添加过书评了", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnLongClickListener showOpration = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			BookInfo tempBI = (BookInfo) v.getTag();
			showBookOperationDialog(tempBI);
			// Returning true consumes the long press, so the click listener does not also fire for
			// it.
			return true;
		}
 	};
 	
 	public abstract void onUpdateUI(int gold_count);
	
	private void showBookOperationDialog(final BookInfo bookInfo) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setItems(R.array.readpersonal_operation,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index follows the order of the readpersonal_operation array: 0
						// edits, 1 deletes, and anything else is ignored.
						switch (which) {
						case 0:// 编辑
							updateBookInfo(bookInfo);
							break;
						case 1:// 删除
							deleteBookInfo(bookInfo);
							break;
						
						default:
							break;
						}

					}
				});
		b.setCancelable(true);
		b.create().show();

	}
	
	private void deleteBookInfo(final BookInfo bookInfo) {
		deleteBookInfoTask = new BizDataAsyncTask<Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// waitingView must already be set through setWaitingView; it stays visible until
				// onPostExecute hides it.
				waitingView.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if(bookInfo!=null){
					ReadBiz.DeleteBookShelf(bookInfo.getId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The list changes only after the server call succeeds. The removed book's gold
				// count is passed up before the list is redrawn.
				if(bookInfo!=null){
					baseModelList.remove(bookInfo);
					onUpdateUI(bookInfo.getGold_count());
					ReadPersonalAdapter_150416.this.notifyDataSetChanged();
				}
			}

		};

		deleteBookInfoTask.execute();
	}

	private void updateBookInfo(final BookInfo bookInfo) {
		if(bookInfo!= null){
			Intent gotoAddBook = new Intent(context,ReadAddBookAct.class);
			// Unlike the create button in ReadPersonalTab, this passes the whole BookInfo as the
			// "bookInfo" extra to the same add-book screen.
			gotoAddBook.putExtra("bookInfo", bookInfo);
			ActivityUtil.startActivity(context, gotoAddBook);
		}
	}
	 

	protected String genSecondLineTextViewContent(BookInfo bookInfo) {
		return DatetimeUtil.convertDateTime(bookInfo.getCreate_time());
	}
	

	private WaitingView waitingView;

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

 
}
