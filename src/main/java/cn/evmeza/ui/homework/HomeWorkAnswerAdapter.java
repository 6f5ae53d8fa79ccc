/*
 * Binds a list of Answer items under one homework to recycled rows. Each row shows an avatar, the
 * name with the organisation, a time line, the content, an accept label with its accepted icon, a
 * thumbnail strip and a row of audio buttons. Whether the accept label can be tapped depends on
 * the homeWork field being open and on the module category. A tap reports the answer id to the
 * listener given through setAcceptAnswerListener, which must be set before such rows are tapped.
 * Thumbnail and audio views keep their data in tags, and shared listeners read it back to open the
 * picture viewer or drive the shared audio player.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.AudioPlayingImageView;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.model.Answer;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.home.AudioPlayingWeiboImageView;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkAnswerAdapter extends HomeWorkActionContentAdapter {
    /**
     * Resource-id keys for View.setTag(int, Object). The row itself uses the convertview_* string
     * ids, while the picture keys are used on thumbnail views.
     */
    public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
    public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
    public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
    public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

    /**
     * Reads the Answer that getView set as the avatar's plain tag and shows that user's info.
     */
    View.OnClickListener avatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Answer answer = (Answer)v.getTag();
            CommonOperation.showUserInfo(answer.getUid(),answer.getUname(), context);
        }
    };

    public HomeWorkAnswerAdapter(List<BaseModel> baseModels,
                                 Context context) {
        super(baseModels, context);
    }

    @SuppressLint({ "NewApi", "ResourceAsColor" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        // Views are looked up only for a new row. A recycled row returns its holder from the tag,
        // so everything below is rebound for the current answer.
        if(convertView == null) {
            vh = new ViewHolder();

            convertView = View.inflate(this.context, R.layout.homework_answer_list_item, null);
            vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
            vh.tvWeiboTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
            vh.tvHomeWorkAnswerContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
            vh.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
            vh.llVideo = (LinearLayout) convertView.findViewById(R.id.ll_video);
            vh.tvAnswerAccept = (TextView) convertView.findViewById(R.id.tv_answer_accept);
            vh.ivAnswerAccept = (ImageView) convertView.findViewById(R.id.iv_answer_accept);

            convertView.setTag(R.string.convertview_viewholder_tag, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        // The cast assumes the list holds only Answer items.
        Answer answer = (Answer)this.baseModelList.get(position);
        ImageHolder.setAvatar(vh.ivAvatar, answer.getUserface());
        vh.ivAvatar.setTag(answer);
        vh.ivAvatar.setOnClickListener(avatarListener);
        // Joins the name and the organisation with two spaces.
        vh.tvUsername.setText(answer.getUname() + "  " + answer.getOrgName());
        vh.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(answer));
        vh.tvHomeWorkAnswerContent.setText(answer.getContent());

        // When the homework is closed, an undecided answer (accept 0) shows no label. Otherwise
        // getAnswerAccept supplies the label, so accept 1, for example, shows the not-accepted
        // label whether the homework is open or closed.
        if (homeWork.isClose() && answer.getAccept() == 0){
            vh.tvAnswerAccept.setText("");
        }else{
            vh.tvAnswerAccept.setText(getAnswerAccept(answer.getAccept()));
        }

        // The accepted icon shows only for accept 2. It is set in both branches so a recycled row
        // does not keep the icon of its previous answer.
        if (answer.getAccept() == 2){
            vh.ivAnswerAccept.setVisibility(View.VISIBLE);
        } else {
            vh.ivAnswerAccept.setVisibility(View.GONE);
        }
        // Accepting is offered only while the homework is open and the module category is "2";
        // otherwise the label is greyed and its listener cleared. Each bind creates a listener
        // holding this row's answer id, so a recycled row reports the current answer.
        if (homeWork.isClose() || App.getModuleCategoryId() != "2"){
            vh.tvAnswerAccept.setTextColor(context.getResources().getColor(R.color.gray));
            vh.tvAnswerAccept.setOnClickListener(null);
        }else{
            vh.tvAnswerAccept.setOnClickListener(new onAnswerAcceptListener(answer.getAnswerId()));
        }
        ArrayList<AttachPic> pics = answer.getAttachPics();
        // The Answer is put in the strip's tag first because setAttachPicView reads its homework
        // id from there.
        if (pics.size() > 0) {
            vh.hsAttachPicModule.setVisibility(View.VISIBLE);
            vh.hsAttachPicModule.setTag(answer);
            setAttachPicView(vh.hsAttachPicModule, pics);
        } else {
            vh.hsAttachPicModule.setVisibility(View.GONE);
        }

        ArrayList<WeiboVideo> videos = answer.getVideos();
        // Null and empty video lists both hide the audio row.
        if (videos != null && videos.size() > 0) {
            vh.llVideo.setVisibility(View.VISIBLE);
            setAttachVideoView(vh.llVideo, videos);
        } else {
            vh.llVideo.setVisibility(View.GONE);
        }
        // Stores the answer on the row under its own key, separate from the holder's key.
        convertView.setTag(R.string.convertview_clicklistener_tag, answer);
        return convertView;
    }

    /**
     * Captures one answer id at bind time and forwards it to the registered acceptAnswerListener
     * on tap.
     */
    private class onAnswerAcceptListener implements View.OnClickListener {
        private int mAnswerId;

        onAnswerAcceptListener (int answerId){
            mAnswerId = answerId;
        }

        @Override
        public void onClick(View v) {
            listener.updateHomeWork(mAnswerId);
        }
    }
    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvUsername;
        TextView tvWeiboTimeAndFrom;
        TextView tvHomeWorkAnswerContent;
        HorizontalScrollView hsAttachPicModule;
        LinearLayout llVideo;
        TextView tvAnswerAccept;
        ImageView ivAnswerAccept;
    }
    /**
     * Receives accept taps and is set through setAcceptAnswerListener.
     */
    private acceptAnswerListener listener;

    public interface acceptAnswerListener {
        void updateHomeWork(int answerId);
    }

    public void setAcceptAnswerListener(acceptAnswerListener listener) {
        this.listener = listener;
    }


    /**
     * Builds the time text from the answer's timestamp, then two spaces, then its source text.
     */
    protected String genSecondLineTextViewContent(Answer answer) {
        return DatetimeUtil.convertDateTime(answer.getTimestamp()) + "  " + answer.getFromString();
    }

    /**
     * Builds one fixed-size thumbnail per picture after clearing old ones, with a left margin of
     * 10dp in pixels on every image but the first. Thumbnails open the viewer only when the
     * answer's homework id is positive.
     */
    private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics){
        Answer answer = (Answer)attachPicModule.getTag();
        int homeWorkId = answer.getHomeWorkId();
        LinearLayout llImageContainer = (LinearLayout)attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
        llImageContainer.removeAllViews();

        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        imageLp.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);

        LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        firstImageLp.setMargins(0, 0, 0, 0);

        for (int i = 0; i < pics.size(); i ++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setFocusable(false);
            imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
            imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
            if(homeWorkId > 0) {
                imageView.setOnClickListener(attachPicListener);
            } else {
                imageView.setOnClickListener(null);
            }
            imageView.setImageResource(R.drawable.default_attach_image);

            if(i == 0) {
                llImageContainer.addView(imageView, firstImageLp);
            } else {
                llImageContainer.addView(imageView, imageLp);
            }
            ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
        }
    }

    /**
     * Opens the picture viewer at the thumbnail's stored index with its stored picture list.
     */
    View.OnClickListener attachPicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, ImageAct.class);
            i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
            i.putParcelableArrayListExtra("pics", (ArrayList)v.getTag(ATTACH_PIC_LISTENER_TAG));
            ActivityUtil.startActivity(context, i);
        }
    };

    /**
     * Tag key under which each audio button keeps its own ZYAudio.
     */
    private static final int TAG_AUDIO_OBJECT = R.string.about;
    /**
     * The clicked button supplies its ZYAudio to the shared player. Status callbacks hide the
     * animation on IDLE, show it on PLAYING and ignore LOADING.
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
                    }
                }
            });
        }
    };

    /**
     * Clears and rebuilds the audio buttons for the current answer. Each button plays from the
     * server storage base plus the video's path and caches to the MD5 of the video name plus
     * ".amr".
     */
    private void setAttachVideoView(LinearLayout videoModule,ArrayList<WeiboVideo> videos) {
        videoModule.removeAllViews();
        for (int i = 0; i < videos.size(); i++) {
            AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(
                    context, null);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setFocusable(false);
            imageView.init(AudioPlayingImageView.LTR);

            WeiboVideo video = videos.get(i);
            ZYAudio audio = new ZYAudio();
            audio.setFileName(StringUtil.toMD5String(video
                    .getmName())+ ".amr");
            audio.setAudioUrl(AppConfig.SERVER_STORAGE_UPLOAD_URL+video.getmUrl());
            audio.setStatus(ZYAudio.AudioStatus.PLAYING);

            imageView.setTag(TAG_AUDIO_OBJECT, audio);
            imageView.setOnClickListener(onAudioClicklistener);
            imageView.setPadding(10, 10, 0, 10);

            videoModule.addView(imageView);
        }

    }
    /**
     * Gives the label for an answer's accept code: 1 is not accepted, 2 is accepted, and any other
     * value is empty. Code 0 shows the action label "采纳" only in module category "2", the same
     * category in which getView makes the label tappable while the homework is open.
     */
    private String getAnswerAccept(int nAccept) {
        String strQuestionAccept = "";
        switch (nAccept) {
            case 0:
                if (App.getModuleCategoryId() == "2") {
                    strQuestionAccept = "采纳";
                }
                break;
            case 1:
                strQuestionAccept = "未采纳";
                break;
            case 2:
                strQuestionAccept = "已采纳";
                break;
            default:
                break;
        }

        return strQuestionAccept;
    }



}
