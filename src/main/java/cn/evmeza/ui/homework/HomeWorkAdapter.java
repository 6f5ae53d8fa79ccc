/*
 * Binds a list of HomeWork items to recycled list rows. Each row shows an avatar, a name, a time
 * line, the content, an answer count, a state label, a strip of picture thumbnails and a row of
 * audio buttons. getView builds a ViewHolder once, or reads it back from a view tag, then stores
 * the HomeWork itself in tags so the shared click listeners can find it. Tapping the row or the
 * content opens the detail screen for a result, the avatar opens user info, a thumbnail opens the
 * picture viewer and an audio button hands its ZYAudio to the shared player. Items with a negative
 * id show a sending label and get no row, content or picture click handling.
 */
package cn.evmeza.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.HomeWork;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.AudioPlayingWeiboImageView;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkAdapter extends ZYAdapter {
    /**
     * Keys for View.setTag(int, Object), which must be application resource ids, so string ids are
     * reused here. The picture keys are set on thumbnail views and the convert-view keys on the
     * row, so equal values name separate tags on separate views.
     */
    public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
    public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
    public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
    public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

    public HomeWorkAdapter(List<BaseModel> baseModels, Context context) {
        super(baseModels, context);
    }

    public HomeWorkAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
        super(baseModels, baseFragment);
    }

    /**
     * Shared by the row and the content text. Both carry their HomeWork under
     * R.string.sending_weibo, the value of CONVERT_VIEW_LISTENER_TAG, which is read back here and
     * passed to the detail screen. The context is cast to Activity because a result is requested,
     * and the hosting activity gets request code 33 back.
     */
    View.OnClickListener convertViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HomeWork homeWork = (HomeWork)v.getTag(R.string.sending_weibo);

            Intent i = new Intent(context, HomeWorkDetailAct.class);
            i.putExtra("homework", homeWork);
            ActivityUtil.startActivityForResult((Activity) context, i, 33);
        }
    };

    /**
     * Reads the HomeWork that getView set as the avatar's plain tag and shows that author's user
     * info.
     */
    View.OnClickListener avatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HomeWork homeWork = (HomeWork)v.getTag();
            CommonOperation.showUserInfo(homeWork.getUid(),homeWork.getUsername(), context);
        }
    };

    /**
     * Tag key under which each audio button keeps its own ZYAudio.
     */
    private static final int TAG_AUDIO_OBJECT = R.string.about;
    /**
     * One listener serves every audio button, and the clicked view supplies both the ZYAudio and
     * the icon to animate. The player calls back on each status change: IDLE hides the playing
     * animation, PLAYING shows it, and LOADING leaves it unchanged.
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


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        // Child views are inflated and looked up only for a new row. A recycled row brings its
        // ViewHolder in a tag, so every visibility, text and listener below is set in both
        // branches to clear what the previous item left.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.homework_list_item, null);

            vh = new ViewHolder();

            vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
            vh.tvWeiboTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
            vh.tvHomeWorkContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
            vh.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
            vh.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
            vh.llVideo = (LinearLayout) convertView.findViewById(R.id.ll_video);
            vh.tvAnswerCount = (TextView) convertView.findViewById(R.id.tv_answer_count);
            vh.tvQuestionState = (TextView) convertView.findViewById(R.id.tv_question_state);

            convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
        }

        // The cast assumes the list holds only HomeWork items.
        HomeWork homeWork = (HomeWork) this.baseModelList.get(position);
        int homeWorkId = homeWork.getHomeWorkId();

        ImageHolder.setAvatar(vh.ivAvatar, homeWork.getUserface());
        vh.ivAvatar.setTag(homeWork);
        vh.ivAvatar.setOnClickListener(avatarListener);

        vh.tvUsername.setText(homeWork.getUsername());
        // An answer count of 5, for example, shows "5人回答".
        vh.tvAnswerCount.setText(homeWork.getAnswerCount() + "人回答");

        String strIsClose;

        // The open or closed label is worked out first because both branches below may fall back
        // to it.
        if (homeWork.isClose()) {
            strIsClose = "已关闭";

        } else {
            strIsClose = "未关闭";
        }
        // In module category "3" the state label shows the accept status instead. The exception is
        // a closed item with accept 0, which keeps the closed label. For example, an open item
        // with accept 2 shows the accepted label, while a closed item with accept 0 shows the
        // closed label.
        if (App.getModuleCategoryId() == "3") {
            if (homeWork.isClose() && homeWork.getAccept() == 0) {
                vh.tvQuestionState.setText(strIsClose);
            } else {
                vh.tvQuestionState.setText(getQuestionAccept(homeWork.getAccept()));
            }
        } else {
            vh.tvQuestionState.setText(strIsClose);
        }
        // A negative id marks an item not yet confirmed, so a sending label replaces the time and
        // source line.
        if (homeWorkId < 0) {
            vh.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
        } else {
            vh.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(homeWork));
        }

        vh.tvHomeWorkContent.setText(homeWork.getContent());
        vh.tvHomeWorkContent.setTag(R.string.sending_weibo, homeWork);
        // The content text opens the same detail screen as the row. Pending items get a null
        // listener, so a tap on them does nothing.
        vh.tvHomeWorkContent.setOnClickListener(homeWorkId < 0 ? null : convertViewListener);

        // The HomeWork is put in the strip's tag first because setAttachPicView reads it back to
        // decide whether thumbnails are clickable.
        ArrayList<AttachPic> pics = homeWork.getAttachPics();
        if (pics.size() > 0) {
            vh.hsAttachPicModule.setVisibility(View.VISIBLE);
            vh.hsAttachPicModule.setTag(homeWork);
            setAttachPicView(vh.hsAttachPicModule, pics);
        } else {
            vh.hsAttachPicModule.setVisibility(View.GONE);
        }

        ArrayList<WeiboVideo> videos = homeWork.getVideos();
        // Videos may be null, and both null and an empty list hide the audio row.
        if (videos != null && videos.size() > 0) {
            vh.llVideo.setVisibility(View.VISIBLE);
            setAttachVideoView(vh.llVideo, videos);
        } else {
            vh.llVideo.setVisibility(View.GONE);
        }

        // The row's tag is set before its listener, so a tap always reads the item bound most
        // recently.
        convertView.setTag(CONVERT_VIEW_LISTENER_TAG, homeWork);
        if (homeWorkId < 0) {
            convertView.setOnClickListener(null);
        } else {
            convertView.setOnClickListener(convertViewListener);
        }

        return convertView;
    }

    /**
     * Rebuilds the audio row from scratch, because a recycled row still holds the buttons of its
     * previous item. Each WeiboVideo becomes a button whose ZYAudio gets a local file name made
     * from the MD5 of the video name plus ".amr". Its URL is the server storage base with the
     * video's path appended.
     */
    private void setAttachVideoView(LinearLayout videoModule,ArrayList<WeiboVideo> videos) {
        videoModule.removeAllViews();
        for (int i = 0; i < videos.size(); i++) {
            AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(context, null);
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
     * Opens the picture viewer at the tapped thumbnail's index and passes the whole picture list.
     * Both values come from the thumbnail's tags set in setAttachPicView.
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
     * Fills the strip's inner container with one fixed-size thumbnail per picture, clearing the
     * old ones first for recycled rows. The first image has no left margin and each later one has
     * 10dp converted to pixels, so gaps appear only between images. Each view starts on a default
     * image and then requests its middle thumbnail. Only items with a positive id get the click
     * listener.
     */
    private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics){
        HomeWork homeWork = (HomeWork)attachPicModule.getTag();
        int homeWorkId = homeWork.getHomeWorkId();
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
     * Builds the time text from the timestamp, then two spaces, then the source text.
     */
    protected String genSecondLineTextViewContent(HomeWork homeWork) {
        return DatetimeUtil.convertDateTime(homeWork.getTimestamp()) + "  " + homeWork.getFromString();
    }

    /**
     * Maps the accept code to a label: 0 is processing, 1 is not accepted and 2 is accepted. Any
     * other value gives an empty string.
     */
    private String getQuestionAccept(int nAccept) {
        String strQuestionAccept = "";
        switch (nAccept) {
            case 0:
                strQuestionAccept = "处理中";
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

    /**
     * Holds the child views looked up once per inflated row, so recycled rows skip the
     * findViewById calls.
     */
    public class ViewHolder {
        ImageView ivAvatar;
        TextView tvUsername;
        TextView tvWeiboTimeAndFrom;
        TextView tvHomeWorkContent;
        Button btnShowDetail;
        HorizontalScrollView hsAttachPicModule;
        LinearLayout llVideo;
        TextView tvAnswerCount;
        TextView tvQuestionState;
    }
}
