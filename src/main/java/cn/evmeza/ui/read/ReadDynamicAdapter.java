/*
 * Binds reading-dynamic records from the inherited model list into list rows, and routes taps on
 * those rows to other screens or to a background like request. getView inflates a row or reuses
 * one, caches its child views in a ViewHolder, and tags each clickable view with its ReadDynamic.
 * The shared listener fields read the record back from the clicked View through those tags. A
 * negative id marks an entry that is still being sent: it shows a sending label and gets no row
 * click. Liking changes the model first, refreshes the list, then submits the change off the main
 * thread.
 */
package cn.evmeza.ui.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.Compress;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;
import cn.evmeza.widget.NineGridLayout;

import java.util.ArrayList;
import java.util.List;

public class ReadDynamicAdapter extends ZYAdapter {
    /**
     * View tag keys. Keyed setTag needs an app resource id, so string resource ids are reused as
     * keys. CONVERT_VIEW_HOLDER_TAG and ATTACH_PIC_INDEX_TAG share one value, and the two listener
     * keys share another, so each key only has meaning on the view it is set on.
     */
    public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
    public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
    public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
    public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;

    public ReadDynamicAdapter(List<BaseModel> baseModels, Context context) {
        super(baseModels, context);
    }

    public ReadDynamicAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
        super(baseModels, baseFragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // Inflate and look up children only when there is no recycled row; a recycled row brings
        // its holder back through CONVERT_VIEW_HOLDER_TAG.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.read_dynamic_list_item, null);
            vh = new ViewHolder();

            vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
            vh.tvWeiboTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
            vh.tvBookName = (TextView) convertView.findViewById(R.id.tv_book_name);
            vh.tvWeiboContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
            vh.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
            vh.hsAttachPicModule = (NineGridLayout) convertView.findViewById(R.id.hs_attach_pic_module);
			
            vh.tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
            vh.tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);

            convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
        }

        // Every item in the list is cast to ReadDynamic, so the list must hold only that model.
        ReadDynamic readDynamic = (ReadDynamic) baseModelList.get(position);
        int readDynamicId = readDynamic.getId();

        ImageHolder.setAvatar(vh.ivAvatar, readDynamic.getFace());
        // Wraps the book name in the full-width 《》 title brackets.
        vh.tvBookName.setText("\u300a" + readDynamic.getBookName() + "\u300b");
        vh.tvUsername.setText(readDynamic.getUsername());
        // An id below zero means the entry is still being sent, so the sending label replaces the
        // formatted finish time.
        if (readDynamicId < 0) {
            vh.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
        } else {
            vh.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(readDynamic));
        }

        vh.tvWeiboContent.setText(readDynamic.getReviews());
        
        // The record is stored on the view so the listeners read the record of the row as it is
        // bound now; a recycled row has this tag overwritten on every bind.
        vh.tvWeiboContent.setTag(CONVERT_VIEW_LISTENER_TAG, readDynamic);
        vh.tvWeiboContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ReadDynamic readDynamic = (ReadDynamic) v.getTag(CONVERT_VIEW_LISTENER_TAG);
                WeiboMoreOperationUtil.copyDialog(context, readDynamic.getReviews());
                return true;
            }
        });

        // Tapping the text opens the detail screen, the same as tapping the row.
        vh.tvWeiboContent.setOnClickListener(convertViewListener);

        ArrayList<AttachPic> pics = readDynamic.getAttachPics();
        // The picture grid shows when there are server pictures or while the entry is sending.
        // getSendingFlag returns a Boolean, so null counts as not sending. pics is used without a
        // null check, so getAttachPics must return a list.
        if (pics.size() > 0 || (readDynamic.getSendingFlag() != null && readDynamic.getSendingFlag())) {
            vh.hsAttachPicModule.setVisibility(View.VISIBLE);
            vh.hsAttachPicModule.setTag(readDynamic);
            vh.hsAttachPicModule.setImagesData(pics);
        } else {
            vh.hsAttachPicModule.setVisibility(View.GONE);
        }

        int likeCount = readDynamic.getPraise_count();

        // Counts of 100 or more are capped as the text 99+; for example 150 shows 99+ and 42 shows
        // 42, each after a leading full-width space.
        if (likeCount >= 100) {
            vh.tvLike.setText("\u300099+");
        } else {
            vh.tvLike.setText("\u3000" + likeCount);
        }
        vh.tvLike.setSelected(readDynamic.isHasLike());
        // The like view uses the unkeyed tag, which bottomOperationListener reads back with a
        // plain getTag().
        vh.tvLike.setTag(readDynamic);
        vh.tvLike.setOnClickListener(bottomOperationListener);

        int commentCount = readDynamic.getCommont_count();
        if (commentCount >= 100) {
            vh.tvComment.setText("\u300099+");
        } else {
            vh.tvComment.setText("\u3000" + commentCount);
        }
        // The comment view uses the keyed tag and convertViewListener, so tapping it opens the
        // detail screen.
        vh.tvComment.setTag(CONVERT_VIEW_LISTENER_TAG, readDynamic);
        vh.tvComment.setOnClickListener(convertViewListener);

        convertView.setTag(CONVERT_VIEW_LISTENER_TAG, readDynamic);
        // 如果这条动态是正在发送的，则不进行任何操作
        if (readDynamicId < 0) {
            // Clearing the listener matters because a recycled row may still carry the listener
            // set for an entry that was already sent.
            convertView.setOnClickListener(null);
        } else {
            convertView.setOnClickListener(convertViewListener);
        }

        return convertView;
    }

    /**
     * 设置图片，并设置图片的事件与动作
     *
     * @param attachPicModule
     * @param pics
     */
    private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics) {
        // Rebuilds the image row from scratch. The record comes from the plain tag on the module,
        // so the caller must set that tag first, and removeAllViews stops a reused module from
        // keeping old images.
        ReadDynamic readDynamic = (ReadDynamic) attachPicModule.getTag();
        int weiboId = readDynamic.getId();

        LinearLayout llImageContainer = (LinearLayout) attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
        llImageContainer.removeAllViews();

        // Each image is an ATTACH_PIC_MAX_SIZE square. Only the first has no left margin; later
        // ones get 10dp converted to pixels.
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        imageLp.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);
        LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        firstImageLp.setMargins(0, 0, 0, 0);
        // 如果是正在发送的状态
        if (readDynamic.getSendingFlag() != null && readDynamic.getSendingFlag()) {
            if (readDynamic.getPhoneFile() != null) {
                ImageView imageViewPhone = new ImageView(context);
                imageViewPhone.setScaleType(ImageView.ScaleType.FIT_XY);
                imageViewPhone.setFocusable(false);
                imageViewPhone.setTag(ATTACH_PIC_INDEX_TAG, 0);
                // 将图片旋转正确的角度
                Bitmap bitmap = Compress.compressPicToRotatedBitmap(readDynamic.getPhoneFile());
                imageViewPhone.setImageBitmap(bitmap);
                llImageContainer.addView(imageViewPhone, firstImageLp);
            }
            if (readDynamic.getMindFile() != null) {
                ImageView imageViewMind = new ImageView(context);
                imageViewMind.setScaleType(ImageView.ScaleType.FIT_XY);
                imageViewMind.setFocusable(false);
                imageViewMind.setTag(ATTACH_PIC_INDEX_TAG, 0);
                // 将图片旋转正确的角度
                Bitmap bitmapMind = Compress.compressPicToRotatedBitmap(readDynamic.getMindFile());
                imageViewMind.setImageBitmap(bitmapMind);
                llImageContainer.addView(imageViewMind, imageLp);
            }
        } else {
            // 如果是正常的动态列表
            if (pics.size() > 0) {
                // Each server picture is tagged with its index and with the whole list, so
                // attachPicListener can open the viewer at that picture. A click is wired only
                // when weiboId is positive.
                for (int i = 0; i < pics.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setFocusable(false);
                    imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
                    imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
                    if (weiboId > 0) {
                        imageView.setOnClickListener(attachPicListener);
                    } else {
                        imageView.setOnClickListener(null);
                    }
                    // A placeholder shows until ImageHolder loads the middle-size thumbnail.
                    imageView.setImageResource(R.drawable.default_attach_image);
                    if (i == 0) {
                        llImageContainer.addView(imageView, firstImageLp);
                    } else {
                        llImageContainer.addView(imageView, imageLp);
                    }
                    ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
                }
            } else {
                // 没有网络图片时显示本地图片
                if (readDynamic.getMindFile() != null) {
                    ImageView imageViewMind = new ImageView(context);
                    imageViewMind.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewMind.setFocusable(false);
                    llImageContainer.addView(imageViewMind, firstImageLp);
                    ImageHolder.setThumbImage(imageViewMind, "file://" + readDynamic.getMindFile().getAbsolutePath());
                }
                if (readDynamic.getPhoneFile() != null) {
                    ImageView imageViewPhone = new ImageView(context);
                    imageViewPhone.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewPhone.setFocusable(false);
                    llImageContainer.addView(imageViewPhone, imageLp);
                    ImageHolder.setThumbImage(imageViewPhone, "file://" + readDynamic.getPhoneFile().getAbsolutePath());
                }
            }
        }
    }

    /**
     * 生成时间和来源二合一中的内容
     *
     * @param weibo
     * @return
     */
    protected String genSecondLineTextViewContent(ReadDynamic weibo) {
        // Only the finish time, formatted by DatetimeUtil, fills this line.
        return DatetimeUtil.convertDateTime(weibo.getFinished_time());
    }

    /**
     * 列表项视图的监听器
     */
    View.OnClickListener convertViewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing happens while the static isWordClicked flag on
            // WeiboContentUtil.MyClickableSpan is true. context is cast to Activity for
            // startActivityForResult with request code 30, so the adapter must be built with an
            // Activity.
            if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
                ReadDynamic readDynamic = (ReadDynamic) v.getTag(CONVERT_VIEW_LISTENER_TAG);

                Intent i = new Intent(context, ReadDynamicDetailAct.class);
                i.putExtra("readDynamic", readDynamic);

                ActivityUtil.startActivityForResult((Activity) context, i, 30);
            }
        }
    };

    /**
     * 底部评论，赞的操作
     */
    View.OnClickListener bottomOperationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ReadDynamic readDynamic = (ReadDynamic) v.getTag();

            // The comment case opens CreateWeiboAct with action code 52, the record as data,
            // isReadDynamic set to "1" and request code 11. The like case toggles the like.
            switch (v.getId()) {
                case R.id.tv_wb_action_comment:
                    Intent i = new Intent(context, CreateWeiboAct.class);
                    i.putExtra(AppConfig.ActionCode.ACTION_KEY, 52);
                    i.putExtra("data", readDynamic);
                    i.putExtra("isReadDynamic", "1");
                    ActivityUtil.startActivityForResult((Activity) context, i, 11);
                    break;
                case R.id.tv_wb_action_like:
                    changeLikeStatus(readDynamic);
                    break;
            }
        }
    };

    /**
     * 点击赞的时候，改变赞的数量
     */
    private void changeLikeStatus(final ReadDynamic readDynamic) {
        // tag keeps the state from before the toggle, so the task sends an unlike if the entry was
        // liked and a like otherwise. For example, a liked entry with 5 praises shows unliked with
        // 4 at once, then UnLikeReadDynamic runs.
        final boolean tag = readDynamic.isHasLike();

        if (readDynamic.isHasLike()) {
            readDynamic.setHasLike(false);
            readDynamic.setPraise_count(readDynamic.getPraise_count() - 1);
        } else {
            readDynamic.setHasLike(true);
            readDynamic.setPraise_count(readDynamic.getPraise_count() + 1);
        }

        // Redraws the rows so the new count and selected state show before the network call
        // finishes.
        notifyDataSetChanged();

        new BizDataAsyncTask<Void>() {
            // 后台线程提交赞或取消赞
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (tag) {
                    ReadBiz.UnLikeReadDynamic(readDynamic.getId());
                } else {
                    ReadBiz.LikeReadDynamic(readDynamic.getId());
                }
                return null;
            }

            // The list was already updated before the task started, so success needs no further
            // work.
            @Override
            protected void onExecuteSucceeded(Void result) {
            }
        }.execute();
    }

    /**
     * 查看附件图片的监听器
     */
    View.OnClickListener attachPicListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            // The index and picture list come from the tags set in setAttachPicView; ImageAct
            // receives them as index and pics.
            Intent i = new Intent(context, ImageAct.class);
            i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
            i.putParcelableArrayListExtra("pics", (ArrayList) v.getTag(ATTACH_PIC_LISTENER_TAG));
            ActivityUtil.startActivity((Context) context, i);
        }
    };

    /**
     * Holds the child views of one row, so a reused row skips findViewById.
     */
    public class ViewHolder {
        ImageView ivAvatar;
        TextView tvUsername;
        TextView tvBookName;
        TextView tvWeiboTimeAndFrom;
        TextView tvWeiboContent;
        NineGridLayout hsAttachPicModule;
        Button btnShowDetail;
        TextView tvLike;
        TextView tvComment;
    }
}
