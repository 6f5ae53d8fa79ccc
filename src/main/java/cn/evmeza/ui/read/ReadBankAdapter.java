/*
 * Binds reading-record rows for a list: each row shows a book name, review text, time, gold and
 * word counts, a delete button and a strip of attached pictures. getView accepts either a saved
 * ReadInfo or a ReadDynamic still being sent, and turns the latter into a temporary ReadInfo so
 * the rest of the binding handles one shape. Values that click handlers need travel as view tags:
 * the row's ReadInfo on the content and delete views, and the picture index and list on each
 * thumbnail. Deleting goes through a dialog and then deleteReadInfo, which needs setWaitingView to
 * have been called first because its task shows and hides that view.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.Compress;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.ReadInfo;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.find.ActivityDetailAct;
import cn.evmeza.ui.find.PolicyDetailAct;
import cn.evmeza.ui.find.RecruitmentDetailAct;
import cn.evmeza.ui.find.SupplyDemandDetailAct;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class ReadBankAdapter extends ZYAdapter {
	/**
	 * Progress view shown while a delete runs; nothing in this class creates it, so it comes only
	 * from setWaitingView.
	 */
	private WaitingView waitingView;
	private BizDataAsyncTask<Void> deleteReadInfoTask;
	/**
	 * Tag keys reuse string resource ids as unique keys. The holder key equals the picture index
	 * key, and the listener key equals the picture list key. These pairs do not clash because
	 * holder tags go on row views and picture tags go on the thumbnail ImageViews.
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public ReadBankAdapter(List<BaseModel> list, Context context) {
		super(list, context);
	}

	public ReadBankAdapter(List<BaseModel> list, BaseFragment fragment) {
		super(list, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row keeps its ViewHolder under CONVERT_VIEW_HOLDER_TAG, so the findViewById
		// lookups run only when a row is first inflated.
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.read_bank_list_item,
					null);
			vh = new ViewHolder();
			vh.textViewTime = (TextView) convertView
					.findViewById(R.id.textViewTime);
			vh.textViewBookContent = (TextView) convertView
					.findViewById(R.id.textViewBookContent);
			vh.textViewBookName = (TextView) convertView
					.findViewById(R.id.textViewBookName);
			vh.hsAttachPicModule = (HorizontalScrollView) convertView
					.findViewById(R.id.hs_attach_pic_module);
			vh.textViewBookGoldCount = (TextView) convertView
					.findViewById(R.id.textViewBookGoldCount);
			vh.textViewBookTextCount = (TextView) convertView
					.findViewById(R.id.textViewBookTextCount);
			vh.iv_delete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}
		ReadInfo readInfo = null;
		 if (baseModelList.get(position) instanceof ReadInfo) {
			readInfo = (ReadInfo) baseModelList.get(position);
		 } else if (baseModelList.get(position) instanceof ReadDynamic) {
			 // A dynamic still being sent is shown as a placeholder ReadInfo with a negative id
			 ReadDynamic readDynamic = (ReadDynamic) baseModelList.get(position);
			 readInfo=new ReadInfo();
			 readInfo.setId(-1);
			 // The placeholder shows -1 gold and an empty word count, because a pending dynamic
			 // has neither value yet.
			 readInfo.setGoldCount(-1);
			 readInfo.setShowWordCount("");
			 readInfo.setBookId(readDynamic.getBookid());
			 readInfo.setBookname(readDynamic.getBookName());
			 readInfo.setReviews(readDynamic.getReviews());
			 readInfo.setSendingFlag(readDynamic.getSendingFlag());
			 if(readDynamic.getMindFile()!=null){
				 readInfo.setMindFile(readDynamic.getMindFile());
			 }
			 if(readDynamic.getPhoneFile()!=null){
				 readInfo.setPhoneFile(readDynamic.getPhoneFile());
			 }
	     }
		// A negative id marks a placeholder, so the row shows the sending text instead of a
		// formatted finish time.
		if(readInfo.getId()<0){
			vh.textViewTime.setText(R.string.sending_weibo);
		}else{
			vh.textViewTime.setText(DatetimeUtil.convertDateTime(readInfo.getFinished_time()));
		}
		vh.textViewBookGoldCount.setText(String.valueOf(readInfo.getGoldCount()));
		vh.textViewBookTextCount.setText(readInfo.getShowWordCount());
		vh.textViewBookName.setText("《"+readInfo.getBookname()+"》");
		// The long-click listener reads the ReadInfo back from this tag instead of capturing it,
		// so a recycled view always copies the review of the row it currently shows.
		vh.textViewBookContent.setTag(R.string.sending_weibo, readInfo);
		vh.textViewBookContent.setText(readInfo.getReviews());
		vh.textViewBookContent
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ReadInfo readInfo = (ReadInfo) v
								.getTag(R.string.sending_weibo);
						WeiboMoreOperationUtil.copyDialog(context,
								readInfo.getReviews());
						return true;
					}
				});
		// Rows still sending hide the delete button. INVISIBLE rather than GONE keeps the button's
		// space, so the row layout does not shift.
		if(readInfo.getSendingFlag()!=null&&readInfo.getSendingFlag()){
			 vh.iv_delete.setVisibility(View.INVISIBLE);
		 }else{
			 vh.iv_delete.setVisibility(View.VISIBLE);
			 // The dialog's click handler reads the ReadInfo from this tag, so the delete targets
			 // whatever row the button currently belongs to.
			 vh.iv_delete.setTag(R.string.sending_weibo, readInfo);
			vh.iv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final  View v) {
					 AlertDialog.Builder b = new AlertDialog.Builder(context);
						
					    b.setItems(R.array.reading_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Position 1 of the reading_delete item array starts the delete;
								// position 0 only lets the dialog close.
								switch(which) { 
								case 1: 
									ReadInfo readInfo = (ReadInfo) v
											.getTag(R.string.sending_weibo);
									deleteReadInfo(readInfo);
									break; 
								case 0: 
									break; 
								} 
							}
						});
					    b.setCancelable(true);
					    AlertDialog dialog = b.create();
					    dialog.show();
					
				}
			});
		 }
		// The picture strip appears when there are uploaded pictures, or when the row is still
		// sending; in the sending case the local files are shown instead.
		ArrayList<AttachPic> pics = readInfo.getAttachPics();
		if (pics.size() > 0
				|| (readInfo.getSendingFlag() != null && readInfo
						.getSendingFlag())) {
			vh.hsAttachPicModule.setVisibility(View.VISIBLE);
			// setAttachPicView reads the ReadInfo from this tag, so the tag must be set before
			// that call.
			vh.hsAttachPicModule.setTag(readInfo);
			setAttachPicView(vh.hsAttachPicModule, pics);
		} else {
			vh.hsAttachPicModule.setVisibility(View.GONE);
		}
		return convertView;

	}
	/**
	 * Runs the server delete for the record's id in a BizDataAsyncTask and shows waitingView for
	 * the whole run. Only in onExecuteSucceeded is a broadcast sent with the ReadInfo under the
	 * refresh action. That same object is then removed from baseModelList and the list redrawn, so
	 * a failed delete leaves the row in place.
	 */
	private void deleteReadInfo(final  ReadInfo readInfo) {
		deleteReadInfoTask = new BizDataAsyncTask<Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if(readInfo!=null){
					ReadBiz.DeleteReadDynamic(readInfo.getId());
				}
				return null;
			}
			@Override
			protected void onExecuteSucceeded(Void result) {
				if (readInfo != null) {
					Intent readDynamicSending = new Intent();
					readDynamicSending.putExtra("readInfo", readInfo);
					readDynamicSending
							.setAction("evmeza.action.refresh.personal");
					context.sendBroadcast(readDynamicSending);
					baseModelList.remove(readInfo);
					notifyDataSetChanged();
				}
			}
		};
		deleteReadInfoTask.execute();
	}

	@SuppressLint("NewApi")
	private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics) {
		ReadInfo readInfo = (ReadInfo) attachPicModule.getTag();
		int bookId=readInfo.getBookId();
		LinearLayout llImageContainer = (LinearLayout) attachPicModule
				.findViewById(R.id.ll_attach_pic_cotainer);
		// The container belongs to a recycled row, so it is cleared first; without this,
		// thumbnails from earlier binds would pile up.
		llImageContainer.removeAllViews();

		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		imageLp.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstImageLp.setMargins(0, 0, 0, 0);
		if (readInfo.getSendingFlag() != null && readInfo.getSendingFlag()) {
			Bitmap bitmap;
			if (readInfo.getPhoneFile() != null) {
				ImageView imageViewPhone = new ImageView(context);
				imageViewPhone.setScaleType(ImageView.ScaleType.FIT_XY);
				imageViewPhone.setFocusable(false);
				// Both local images in the sending case get index 0 and no click listener, so
				// tapping them opens nothing.
				imageViewPhone.setTag(ATTACH_PIC_INDEX_TAG, 0);

				bitmap = Compress.compressPicToRotatedBitmap(readInfo
						.getPhoneFile());
				imageViewPhone.setImageBitmap(bitmap);
				llImageContainer.addView(imageViewPhone, firstImageLp);
			}
			if (readInfo.getMindFile() != null) {
				ImageView imageViewMind = new ImageView(context);
				imageViewMind.setScaleType(ImageView.ScaleType.FIT_XY);
				imageViewMind.setFocusable(false);
				imageViewMind.setTag(ATTACH_PIC_INDEX_TAG, 0);
				Bitmap bitmapMind = Compress.compressPicToRotatedBitmap(readInfo
						.getMindFile());
				imageViewMind.setImageBitmap(bitmapMind);
				llImageContainer.addView(imageViewMind, imageLp);
			}
		} else if (pics.size() > 0) {
			for (int i = 0; i < pics.size(); i++) {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setFocusable(false);

				imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
				imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
				// Thumbnails open the image viewer only when the book id is positive; otherwise
				// the listener is explicitly null.
				if(bookId>0){
					imageView.setOnClickListener(attachPicListener);
				}else{
					imageView.setOnClickListener(null);
				}
				// The default image stays until ImageHolder loads the thumbnail from
				// getThumbMiddleUrl.
				imageView.setImageResource(R.drawable.default_attach_image);
				if (i == 0) {
					llImageContainer.addView(imageView, firstImageLp);
				} else {
					llImageContainer.addView(imageView, imageLp);
				}
				ImageHolder.setThumbImage(imageView, pics.get(i)
						.getThumbMiddleUrl());
			}
		} else {
			// This branch puts the mind file before the phone file, the reverse of the order in
			// the sending branch.
			if (readInfo.getMindFile() != null) {
				ImageView imageViewMind = new ImageView(context);
				imageViewMind.setScaleType(ImageView.ScaleType.FIT_XY);
				imageViewMind.setFocusable(false);
				llImageContainer.addView(imageViewMind, firstImageLp);
				ImageHolder.setThumbImage(imageViewMind, "file://"+
						readInfo.getMindFile().getAbsolutePath());
			}
			if (readInfo.getPhoneFile() != null) {
				ImageView imageViewPhone = new ImageView(context);
				imageViewPhone.setScaleType(ImageView.ScaleType.FIT_XY);
				imageViewPhone.setFocusable(false);
				llImageContainer.addView(imageViewPhone, imageLp);
				ImageHolder.setThumbImage(imageViewPhone, "file://"+
						readInfo.getPhoneFile().getAbsolutePath());
			}
		}
	}

	/**
	 * Builds "time  source" text for a Weibo: the formatted timestamp, two spaces, then
	 * getFromString.
	 */
	protected String genSecondLineTextViewContent(Weibo weibo) {
		StringBuilder sb = new StringBuilder();
		sb.append(DatetimeUtil.convertDateTime(weibo.getTimestamp())).append(
				"  ");
		sb.append(weibo.getFromString());
		return sb.toString();
	}
	/**
	 * Opens WeiboDetailAct with the Weibo stored under CONVERT_VIEW_LISTENER_TAG, using request
	 * code 30. A click already taken by a clickable word span is ignored through
	 * MyClickableSpan.isWordClicked. The context is cast to Activity, so this listener works only
	 * when the adapter was built with an Activity.
	 */
	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
				Weibo weibo = (Weibo) v.getTag(CONVERT_VIEW_LISTENER_TAG);
				Intent i = new Intent(context, WeiboDetailAct.class);
				i.putExtra("weibo", weibo);
				ActivityUtil.startActivityForResult((Activity) context, i,
						30);
			}
		}
	};
	/**
	 * Opens ImageAct at the tapped picture. Both the index and the whole picture list come from
	 * the tags set in setAttachPicView, and the list is passed as a Parcelable list extra.
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics",
					(ArrayList<? extends Parcelable>) v
							.getTag(ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity(context, i);
		}
	};

	/**
	 * Maps a related-item type to its detail screen and passes relevancy as "id". Types 10 and 11
	 * both open SupplyDemandDetailAct and differ only in "from". For example, showDetail(42, 11)
	 * starts it with id 42 and from set to DEMAND's value. Any type outside 9 to 13 starts
	 * nothing.
	 */
	protected void showDetail(int relevancy, int relType) {

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("id", relevancy);
		switch (relType) {
		case 9:
			intent.setClass(context, RecruitmentDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(context, intent);
			break;
		case 10:
			intent.setClass(context, SupplyDemandDetailAct.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(b);
			ActivityUtil.startActivity(context, intent);
			break;
		case 11:
			intent.setClass(context, SupplyDemandDetailAct.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(b);
			ActivityUtil.startActivity(context, intent);
			break;
		case 12:
			intent.setClass(context, ActivityDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(context, intent);
			break;
		case 13:
			intent.setClass(context, PolicyDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(context, intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Cached child views of one row, kept on the row view under CONVERT_VIEW_HOLDER_TAG.
	 */
	public class ViewHolder {
		TextView textViewTime;
		TextView textViewBookContent;
		TextView textViewBookName;
		TextView textViewBookGoldCount;
		TextView textViewBookTextCount;
		HorizontalScrollView hsAttachPicModule;
		ImageView iv_delete;

	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

}
