/*
 * Binds reply items into list rows and handles the actions on each row. getView reuses or inflates
 * a row and fills in the name, the time and source line, the text, picture thumbnails, audio items
 * and a delete control. Thumbnails open ImageAct, and audio items go to the shared ZYAudioPlayer.
 * Delete asks for confirmation, then calls ShowEduBiz.deleteComment in a background task. On
 * success it removes the reply, lowers the parent showEdu's reply count and reports through
 * notifyDataSetListener. setWaitingView and setNotifyDataSetListener must be called before a
 * delete is confirmed, because the task uses both fields directly.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.AudioPlayingImageView;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.home.AudioPlayingWeiboImageView;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowEduReplyAdapter extends ShowEduActionContentAdapter {
    public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
    public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
    /**
     * The picture keys reuse the same resource ids as the row keys above. They are only set on
     * thumbnail ImageViews, each of which carries its own tag map.
     */
    public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
    public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
    /**
     * Key under which each audio view stores the ZYAudio it plays.
     */
    private static final int TAG_AUDIO_OBJECT = R.string.about;
    
    /**
     * Receives each reply after a successful delete; getView never calls it.
     */
    private NotifyDataSetListener notifyDataSetListener;
    
	public ShowEduReplyAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}
	
	/**
	 * Only used by onShowEduReplyListener clicks, so it must be set before such a listener fires.
	 */
	private ShowEduReplyListener listener;
	
	public interface ShowEduReplyListener {
		public abstract void updateShowEdu(int id);
	}
	@SuppressLint({ "NewApi", "ResourceAsColor" })
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A new row is inflated and its views are looked up once. The holder is stored under a
		// keyed tag so later reuse skips findViewById.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(context, R.layout.showedu_reply_list_item, null);
			vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvWeiboTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			vh.tvShowEduReplyContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
			vh.llVideo = (LinearLayout) convertView.findViewById(R.id.ll_video);
			vh.ivActionDelete = (LinearLayout) convertView.findViewById(R.id.iv_delete);
			
			convertView.setTag(R.string.convertview_viewholder_tag, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
			
		// Each entry in baseModelList must be a ShowEduReply, or this cast throws
		// ClassCastException.
		final ShowEduReply showEduReply = (ShowEduReply) this.baseModelList.get(position);
		vh.tvUsername.setText(showEduReply.getUname());
		// The name colour compares the parent showEdu's uid, not the reply's uid, with the current
		// user's id: orange on a match, blue otherwise.
		if(showEduReply.getShowEdu().getUid() == App.getCurrentUser().getId()){
			vh.tvUsername.setTextColor(Color.parseColor("#FF7F00"));
		}else{
			vh.tvUsername.setTextColor(Color.parseColor("#4393F6"));
		}
			
		vh.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(showEduReply));
		
		vh.tvShowEduReplyContent.setText(showEduReply.getContent());
		vh.tvShowEduReplyContent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				WeiboMoreOperationUtil.copyDialog(context, showEduReply.getContent());
				// Returning true consumes the long press, so no click is delivered after the copy
				// dialog opens.
				return true;
			}
		});
		
		
		ArrayList<AttachPic> pics = showEduReply.getAttachPics();
		// getAttachPics must not be null, since size() is called on it directly; videos below are
		// null-checked.
		if(pics.size() > 0){
			vh.hsAttachPicModule.setVisibility(View.VISIBLE);
			// This tag must be set before setAttachPicView, which reads the reply back from it to
			// get the showEdu id.
			vh.hsAttachPicModule.setTag(showEduReply);
			setAttachPicView(vh.hsAttachPicModule, pics);
		}else{
			vh.hsAttachPicModule.setVisibility(View.GONE);
		}
		
		ArrayList<WeiboVideo> videos = showEduReply.getVideos();
		
		if(null != videos && videos.size() > 0){
			vh.llVideo.setVisibility(View.VISIBLE);
			setAttachVideoView(vh.llVideo, videos);
		}else{
			vh.llVideo.setVisibility(View.GONE);
		}
		
		// The delete control shows only for replies written by the current user.
		if(showEduReply.getUid() == App.getCurrentUser().getId()){
			vh.ivActionDelete.setVisibility(View.VISIBLE);
		}else{
			vh.ivActionDelete.setVisibility(View.GONE);
		}
		
		// The tag and listener are reattached on every bind, so a recycled row deletes the reply
		// it now shows.
		vh.ivActionDelete.setTag(showEduReply);
		vh.ivActionDelete.setOnClickListener(deleteListener);
		
		convertView.setTag(R.string.convertview_clicklistener_tag, showEduReply);
		
		return convertView;
	}
	
	
    /**
     * Reads the reply from the clicked view's tag and asks for confirmation. Only onOk starts the
     * delete; cancelling does nothing.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
    		final ShowEduReply showEduReply = (ShowEduReply) v.getTag();
			new PromptOkCancel(context) {
				
				@Override
				protected void onOk() {
					deleteComment(showEduReply, waitingView,context);
				}
			}.show(R.string.prompt, R.string.confirm_delete_this_reply);
    	}
	};
	
	private WaitingView waitingView;
	
	/**
	 * onPreExecute shows the waiting view, and doExecute runs the server call off the UI thread.
	 * On success the list and count are updated, and onPostExecute hides the waiting view.
	 */
	private void deleteComment(final ShowEduReply showEduReply, final WaitingView waitingView, Context context){
		new BizDataAsyncTask<Void>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// showEdu is the inherited parent post; both its id and the reply id go to the
				// server.
				ShowEduBiz.deleteComment(showEduReply.getShowEduReplyId(), showEdu.getShowEduId());
				return null;
			}
			
			@Override
			protected void onExecuteSucceeded(Void result) {
				// remove(Object) matches the reply through equals and removes only the first
				// match.
				baseModelList.remove(showEduReply);
				
				// The count drops by one. For example, 5 becomes 4, and the updated showEdu is
				// attached to the removed reply so the listener can read the new count.
				showEdu.setShowEduReplyCount(showEdu.getShowEduReplyCount() - 1);
				showEduReply.setShowEdu(showEdu);
				notifyDataSetListener.notifyDataSet(showEduReply);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}
		}.execute();
	}

	
	public NotifyDataSetListener getNotifyDataSetListener() {
		return notifyDataSetListener;
	}
	
	public void setNotifyDataSetListener(NotifyDataSetListener notifyDataSetListener) {
		this.notifyDataSetListener = notifyDataSetListener;
	}
	
	public interface NotifyDataSetListener{
		void notifyDataSet(ShowEduReply showEduReply);
	}
	
	public void setShowEduReplyListener(ShowEduReplyListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds a reply id and passes it to listener.updateShowEdu on click.
	 */
	private class onShowEduReplyListener implements View.OnClickListener {
		private int mShowEduReplyId;

		onShowEduReplyListener(int showEduReplyId) {
			mShowEduReplyId = showEduReplyId;

		}

		@Override
		public void onClick(View v) {

			listener.updateShowEdu(mShowEduReplyId);
		}

	}
	
	/**
	 * Builds the row's second line: the converted timestamp, two spaces, then the source string.
	 */
	protected String genSecondLineTextViewContent(ShowEduReply ShowEduReply) {
		return new StringBuilder(String.valueOf(DatetimeUtil.convertDateTime(ShowEduReply.getTimestamp()))).append("  ").append(ShowEduReply.getFromString()).toString();
	}
	
	private class ViewHolder {
		TextView tvUsername;
		TextView tvWeiboTimeAndFrom;
		TextView tvShowEduReplyContent;
		LinearLayout llVideo;
		HorizontalScrollView hsAttachPicModule;
		LinearLayout ivActionDelete;
	}
	
    /**
     * Expects the clicked view's tag to hold the ShowEduReply whose author profile should open.
     */
    View.OnClickListener avatarListener = new View.OnClickListener() {
		public void onClick(View v) {
			ShowEduReply showEduReply = (ShowEduReply) v.getTag();
			CommonOperation.showUserInfo(
					showEduReply.getUid(), 
					showEduReply.getUname(), 
					context);
		}
	};
	
    /**
     * Reads the thumbnail's own index and the full picture list from its tags and passes both to
     * ImageAct as "index" and "pics".
     */
    View.OnClickListener attachPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics", (ArrayList) v.getTag(ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity((Context) context, i);
		}
	};
	
	private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics){
		ShowEduReply showEduReply = (ShowEduReply) attachPicModule.getTag();
		int showEduId = showEduReply.getShowEduId();
		LinearLayout llImageContainer = (LinearLayout) attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
		// Old thumbnails are cleared first, so a recycled row does not add to the previous reply's
		// pictures.
		llImageContainer.removeAllViews();
		// All thumbnails are ATTACH_PIC_MAX_SIZE squares. Every thumbnail after the first gets a
		// 10dp left gap, and the first gets none, so it lines up with the container edge.
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		imageLp.setMargins(DensityUtil.dip2px(this.context, 10), 0, 0, 0);
		
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstImageLp.setMargins(0, 0, 0, 0);
		
		for(int i = 0; i < pics.size(); i++){
			ImageView imageView = new ImageView(this.context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			// Clicks open the viewer only when the reply belongs to a showEdu with a positive id.
			// Otherwise any listener left from a recycled view is cleared.
			if(showEduId > 0){
				imageView.setOnClickListener(this.attachPicListener);
			}else{
				imageView.setOnClickListener(null);
			}
			// The placeholder shows until ImageHolder loads the middle-size thumbnail from its
			// URL.
			imageView.setImageResource(R.drawable.default_attach_image);
			if(i == 0){
				llImageContainer.addView(imageView, firstImageLp);
			}else{
				llImageContainer.addView(imageView, imageLp);
			}
			
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}
	
	private void setAttachVideoView(LinearLayout videoModule, ArrayList<WeiboVideo> videos){
		// Cleared first for the same reuse reason as the picture container.
		videoModule.removeAllViews();
		for(int i = 0; i < videos.size(); i++){
			AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(this.context, null);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.init(AudioPlayingImageView.LTR);
			WeiboVideo video = videos.get(i);
			ZYAudio audio = new ZYAudio();
			// The local file name is the MD5 string of the video name with ".amr" appended.
			audio.setFileName(new StringBuilder(String.valueOf(StringUtil.toMD5String(video.getmName()))).append(".amr").toString());
			audio.setAudioUrl(video.getmUrl());
			audio.setStatus(ZYAudio.AudioStatus.PLAYING);
			imageView.setTag(TAG_AUDIO_OBJECT, audio);
			imageView.setOnClickListener(this.onAudioClicklistener);
			// Padding is in raw pixels, not dp.
			imageView.setPadding(10, 10, 0, 10);
			videoModule.addView(imageView);
		}
	}
	
	/**
	 * Passes the view's ZYAudio to the single ZYAudioPlayer instance. The callback shows the
	 * playing indicator on PLAYING, hides it on IDLE and leaves it unchanged while LOADING.
	 */
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final AudioPlayingWeiboImageView ivPlaying = (AudioPlayingWeiboImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
				@Override
				public void onAudioStatusChange(ZYAudio audio) {
					if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
						ivPlaying.hide();
					} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
						ivPlaying.show();
					} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
						// nothing is shown while loading
					}
				}
			});
		}
	};



	public WaitingView getWaitingView() {
		return waitingView;
	}
	
	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}
}
