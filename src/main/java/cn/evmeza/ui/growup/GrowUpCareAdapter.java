/*
 * Backs an expandable list of growth records grouped by month. groups holds CareDate headers, and
 * children holds, at the same index, the list of Care entries for that month. Callers build the
 * two parallel lists through fillData and fillOneData before the list asks for views. getGroupView
 * formats each header from its timestamp, while getChildView inflates a fresh teacher or parent
 * row every time. Image taps open ImageAct at the tapped picture; a long press on the user's own
 * sent parent record asks for confirmation, deletes it through CareBiz in the background, removes
 * it locally and tells the optional NotifyDataSetListener.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDate;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成长记录按月分组：组为 CareDate（月份），子元素为该月的 Care。
 * 老师和家长的记录各用自己的布局；长按自己发的家长记录可删除，删除成功后通知 NotifyDataSetListener。
 */
@SuppressLint("NewApi")
public class GrowUpCareAdapter extends BaseExpandableListAdapter {

	/** View.setTag(int, Object) 的键只能是应用资源 id，借用字符串资源 id */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	/**
	 * This key has the same value as CHILD_POSITION_TAG, but the two never share a view: the
	 * picture list is set on the image views and the position pair on the child row view.
	 */
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
	/** 子元素位置的键 */
	private static final int CHILD_POSITION_TAG = R.string.sending_weibo;

	/**
	 * Parallel lists: groups.get(n) is the month header for children.get(n). children may be
	 * shorter than groups for months not loaded yet, which getChildrenCount and getChild allow
	 * for.
	 */
	private List<BaseModel> groups;
	private List<List<BaseModel>> children;
	private Context context;
	private NotifyDataSetListener notifyDataSetListener;// 事件监听
	/**
	 * Records the view most recently returned for each group position; callers reach it through
	 * getGroupsViewMap.
	 */
	private Map<Integer, View> groupsViewMap;

	/**
	 * 点击图片：打开图片浏览，从点击的那张开始
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// Both tags were set in setAttachPicView, so every image in a row passes the same list
			// with its own start index.
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics", (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity(context, i);
		}
	};

	/**
	 * 长按家长记录：确认后删除
	 */
	View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The position pair is read from the row tag set in getChildView. If the list has
			// changed since then, getChild returns null and the long press is not consumed.
			final int[] position = (int[]) v.getTag(CHILD_POSITION_TAG);
			final Care care = (Care) getChild(position[0], position[1]);
			if (care == null) {
				return false;
			}
			// Nothing is deleted until the user confirms in the dialog.
			new PromptOkCancel(context) {
				@Override
				protected void onOk() {
					deleteCare(care, position[0], position[1]);
				}
			}.show(R.string.prompt, R.string.confirm_delete_this_care);
			return true;
		}
	};

	@SuppressLint("UseSparseArrays")
	public GrowUpCareAdapter(List<BaseModel> groups, List<List<BaseModel>> children, Context context) {
		// The lists are kept by reference, so the fill and remove methods change the caller's
		// lists too.
		this.context = context;
		this.groups = groups;
		this.children = children;
		groupsViewMap = new HashMap<Integer, View>();
	}

	/**
	 * The server call runs in BizDataAsyncTask.doExecute with the current user's default
	 * organisation and default student. The local list is only changed in onExecuteSucceeded.
	 */
	private void deleteCare(final Care care, final int groupPosition, final int childPosition) {
		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				CareBiz.deleteCare(care.getCareId(), App.getCurrentUser().getDefaultOrgId(),
						App.getCurrentUser().getDefaultStudent().getStudentId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The record is removed by object, not by childPosition, so an earlier shift in
				// the group does not remove the wrong entry; an emptied group stays in the list.
				if (groupPosition < children.size()) {
					children.get(groupPosition).remove(care);
				}
				// The list is redrawn before the listener hears about it, so the listener sees the
				// updated data.
				notifyDataSetChanged();
				if (notifyDataSetListener != null) {
					notifyDataSetListener.notifyDataSet(groupPosition, childPosition);
				}
			}
		}.execute();
	}

	private void setAttachPicView(LinearLayout llImageContainer, ArrayList<AttachPic> pics, int careId) {
		// The container is cleared first because getChildView rebuilds the images on every call.
		llImageContainer.removeAllViews();
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			// The index is what attachPicListener passes to ImageAct as the picture to start from.
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			// 发送中的记录（id 不大于 0）图片不可点
			imageView.setOnClickListener(careId > 0 ? attachPicListener : null);
			imageView.setImageResource(R.drawable.default_attach_image);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
					ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
			// Only the first image has no left margin, so pictures are spaced 10 dp apart with no
			// leading gap.
			lp.setMargins(i == 0 ? 0 : DensityUtil.dip2px(context, 10), 0, 0, 0);
			llImageContainer.addView(imageView, lp);
			// The placeholder set above stays until ImageHolder supplies the thumbnail.
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}

	/**
	 * 秒级时间戳按格式转成字符串
	 */
	@SuppressLint("SimpleDateFormat")
	protected String genSecondLineTextViewContent(long careTimestamp, String format) {
		DateFormat df = new SimpleDateFormat(format);
		// The timestamp is in seconds and SimpleDateFormat needs milliseconds, hence the factor of
		// 1000; formatting uses the device's default time zone and locale.
		return df.format(careTimestamp * 1000);
	}

	/**
	 * 一次填充一组数据：缺的组先补空列表，再把 data 插到 groupPosition
	 */
	public void fillData(int groupPosition, List<BaseModel> data) {
		// If children is null, nothing happens. groups is not changed here, so the caller must
		// keep the header list in step.
		if (children != null) {
			int size = children.size();
			// Padding example: with 1 list present and groupPosition 3, empty lists are added at 1
			// and 2 and data is inserted at 3, giving 4 lists. If groupPosition is already inside
			// the list, data is inserted there and later groups move up by one.
			for (int pos = size; pos < groupPosition; pos++) {
				children.add(new ArrayList<BaseModel>());
			}
			children.add(groupPosition, data);
		}
	}

	/**
	 * 逐个添加数据；月份与该组不同时先插入一个新的月份组
	 */
	public void fillOneData(int groupPosition, BaseModel data, int index) {
		Care care = (Care) data;
		// The month is compared as a MM/yyyy string, so two records match only when both month and
		// year are equal.
		String strCareDate = genSecondLineTextViewContent(care.getTimestamp(), "MM/yyyy");
		// Past the end of groups, the new month header is appended rather than placed at
		// groupPosition.
		if (groupPosition >= groups.size()) {
			groups.add(new CareDate(care.getTimestamp(), strCareDate));
		} else {
			CareDate careDate = (CareDate) groups.get(groupPosition);
			String strGroupDate = genSecondLineTextViewContent(careDate.getTimestamp(), "MM/yyyy");
			// Example: if group 0 holds one month and a record from another month arrives for
			// position 0, a new header and an empty child list are inserted at 0 and the old month
			// moves to 1.
			if (!strGroupDate.equals(strCareDate)) {
				groups.add(groupPosition, new CareDate(care.getTimestamp(), strCareDate));
				children.add(groupPosition, new ArrayList<BaseModel>());
			}
		}
		// This makes sure a list exists at groupPosition even when children lagged behind groups.
		while (children.size() <= groupPosition) {
			children.add(new ArrayList<BaseModel>());
		}
		// index must be between 0 and the group's current size, or List.add throws.
		children.get(groupPosition).add(index, data);
	}

	/**
	 * 以一个对象替换指定位置的子元素
	 */
	public void replaceOneData(int groupPosition, BaseModel data, int index) {
		// The remove comes first, so index must point at an existing child; the new item then
		// takes the same slot.
		removeOneData(groupPosition, index);// 删除原对象
		children.get(groupPosition).add(index, data);
	}

	/**
	 * 删除指定位置的子元素
	 */
	public void removeOneData(int groupPosition, int index) {
		// This removes by position (int overload); the index must exist in that group.
		children.get(groupPosition).remove(index);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// 还没有加载的组返回 0
		return children != null && children.size() > groupPosition ? children.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null instead of throwing for a group that is not loaded or a position past its
		// end; deleteListener relies on this.
		if (children == null || children.size() <= groupPosition) {
			return null;
		}
		List<BaseModel> group = children.get(groupPosition);
		return childPosition < group.size() ? group.get(childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Header views are recycled, unlike the child rows.
		View v = convertView != null ? convertView : View.inflate(context, R.layout.growup_care_group_list_item, null);
		groupsViewMap.put(groupPosition, v);

		ImageView imageView = (ImageView) v.findViewById(R.id.imageViewGroup);
		if (imageView != null) {
			// The arrow drawable follows the expanded state each time the list rebinds the header.
			imageView.setBackgroundResource(isExpanded ? R.drawable.growup_expe : R.drawable.growup_coll);
		}
		TextView textView = (TextView) v.findViewById(R.id.textViewGroup);
		if (textView != null) {
			CareDate careDate = (CareDate) getGroup(groupPosition);
			setStyleText(textView, genSecondLineTextViewContent(careDate.getTimestamp(), "MM/yyyy"));
		}
		return v;
	}

	/**
	 * 设置日期文本，月份（前三个字符）放大显示
	 */
	private void setStyleText(TextView textView, String strText) {
		String s = strText.trim();
		// Text shorter than three characters is shown plain, because the span below covers
		// characters 0 to 3.
		if (s.length() < 3) {
			textView.setText(s);
			return;
		}
		SpannableStringBuilder spanText = new SpannableStringBuilder(s);
		// For a MM/yyyy header such as a seven-character month string, the two month digits and
		// the slash are drawn at 26 dp converted to pixels, and the year keeps the TextView's
		// size.
		spanText.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(context, 26)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanText);
	}

	/**
	 * 老师和家长的记录布局不同，每次新建视图
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// The cast assumes every child is a Care; fillOneData is the only path here that checks by
		// casting.
		Care care = (Care) children.get(groupPosition).get(childPosition);
		boolean isTeacher = "teacher".equals(care.getGrowupType());
		// A new row is inflated on every call and convertView is ignored, since a recycled view
		// could have the other layout.
		View view = View.inflate(context, isTeacher ? R.layout.growup_care_child_list_item_teacher
				: R.layout.growup_care_child_list_item_parent, null);

		TextView tvDate = (TextView) view.findViewById(R.id.textViewDate);
		TextView tvName = (TextView) view.findViewById(R.id.textViewName);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_weibo_content);
		View hsAttachPicModule = view.findViewById(R.id.hs_attach_pic_module);
		LinearLayout llImageContainer = (LinearLayout) view.findViewById(R.id.ll_attach_pic_cotainer);

		int careId = care.getCareId();
		String content = care.getContent() == null ? "" : care.getContent();
		ArrayList<AttachPic> pics = care.getAttachPics() == null ? new ArrayList<AttachPic>() : care.getAttachPics();

		// 发送中的记录（id 为负）显示发送中
		if (tvDate != null) {
			// Negative ids show the sending text. An id of 0 still shows a date, but like negative
			// ids it gets no image clicks and no long press, since both need careId > 0.
			if (careId < 0) {
				tvDate.setText(R.string.sending_weibo);
			} else {
				tvDate.setText(genSecondLineTextViewContent(care.getTimestamp(), "MM月dd日"));
			}
		}
		if (tvName != null) {
			tvName.setText(care.getUsername() == null ? "" : care.getUsername());
		}
		if (tvContent != null) {
			// Empty or null content hides the text view; null was already turned into an empty
			// string above.
			tvContent.setVisibility(content.length() == 0 ? View.GONE : View.VISIBLE);
			WeiboContentUtil.setHomeWorkDetailContent(context, content, tvContent, false);
		}
		if (llImageContainer != null) {
			// A null attachment list was replaced by an empty one, so the container is cleared and
			// the picture strip hidden.
			setAttachPicView(llImageContainer, pics, careId);
		}
		if (hsAttachPicModule != null) {
			hsAttachPicModule.setVisibility(pics.size() > 0 ? View.VISIBLE : View.GONE);
		}

		// 只有已发送的、自己发的家长记录可以删除
		view.setTag(CHILD_POSITION_TAG, new int[] { groupPosition, childPosition });
		// The long press is attached only to parent records that are sent and whose uid equals the
		// current user's id. Other rows get null so no listener carries over.
		if (!isTeacher && careId > 0 && App.getCurrentUser() != null && care.getUid() == App.getCurrentUser().getId()) {
			view.setOnLongClickListener(deleteListener);
		} else {
			view.setOnLongClickListener(null);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable, so the long press set directly on the row view is the only
		// interaction.
		return false;
	}

	public void setNotifyDataSetListener(NotifyDataSetListener notifyDataSetListener) {
		this.notifyDataSetListener = notifyDataSetListener;
	}

	public Map<Integer, View> getGroupsViewMap() {
		return groupsViewMap;
	}

	// 删除后通知数据变化
	public interface NotifyDataSetListener {

		/**
		 * Receives the group and child positions from when the deleted row was bound, after the
		 * local list has already been updated.
		 */
		public void notifyDataSet(int groupPosition, int childPosition);

	}
}
