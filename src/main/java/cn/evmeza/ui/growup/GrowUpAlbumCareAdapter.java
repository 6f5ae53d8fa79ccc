/*
 * Feeds an expandable list of care records grouped by month: each group is a CareDate shown as
 * month/year, and each child is a Care row with its date, text content and a horizontal strip of
 * attached thumbnails. The group and child lists passed in are kept by reference and changed in
 * place by fillData, fillOneData, replaceOneData and removeOneData, so children.get(i) must stay
 * aligned with groups.get(i). Tapping a row's content toggles its care id in selectids, up to 20
 * ids. Tapping a thumbnail opens ImageAct with the pictures and index read from that view's tags.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDate;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class GrowUpAlbumCareAdapter extends BaseExpandableListAdapter {

	/**
	 * Tag keys are resource ids. The holder key equals ATTACH_PIC_INDEX_TAG and the listener key
	 * equals ATTACH_PIC_LISTENER_TAG, so paired keys must go on different views or one value
	 * replaces the other; here the holder goes on the row view and the picture index on each
	 * thumbnail.
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	private List<BaseModel> groups;
	private List<List<BaseModel>> children;
	private List<View> groupsView;
	private WaitingView waitingView;
	private Context context;
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
	private NotifyDataSetListener notifyDataSetListener;// 事件监听
	/**
	 * Maps each group position to the last view getGroupView returned for it; a later call for the
	 * same position overwrites the entry.
	 */
	private Map<Integer, View> groupsViewMap ;
	/**
	 * Care ids the user has picked; stays null until the first selection or a setSelectids call.
	 */
	private List<Integer> selectids;
	/**
	 * One shared listener for every thumbnail: the picture index and the full picture list both
	 * come from the clicked view's tags, set in setAttachPicView.
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index",
					(Integer) v.getTag(GrowUpAlbumCareAdapter.ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra(
					"pics",
					(ArrayList<AttachPic>) v
							.getTag(GrowUpAlbumCareAdapter.ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity(context, i);
		}
	};

	@SuppressLint("UseSparseArrays")
	public GrowUpAlbumCareAdapter(List<BaseModel> groups, List<List<BaseModel>> children,
			Context context) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		groupsView = new ArrayList<View>();
		groupsViewMap = new HashMap<Integer, View>();
	}

	public List<View> getGroupsView() {
		return groupsView;
	}

	public void setGroupsView(List<View> groupsView) {
		this.groupsView = groupsView;
	}

	@SuppressWarnings("unchecked")
	private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics) {
		// The Care comes from the plain tag on the scroll view, which getChildView sets just
		// before calling this method.
		Care care = (Care)attachPicModule.getTag();
		int careId = care.getCareId();
		LinearLayout llImageContainer = (LinearLayout)attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
		// Clears the container first so calling this again on the same view does not append a
		// second set of thumbnails.
		llImageContainer.removeAllViews();
		// 每个图片的布局
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// Thumbnails after the first get a 10 dp left gap, while the first uses zero margins so it
		// sits flush with the container edge.
		imageLp.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);
		

		// 第一张图的布局
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstImageLp.setMargins(0, 0, 0, 0);
		
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView
					.setTag(GrowUpAlbumCareAdapter.ATTACH_PIC_INDEX_TAG, i);
			imageView
					.setTag(GrowUpAlbumCareAdapter.ATTACH_PIC_LISTENER_TAG, pics);
			// Only cares with a positive id open the viewer; rows with a zero or negative id get
			// no click handler.
			if (careId > 0) {
				imageView.setOnClickListener(attachPicListener);
			} else {
				imageView.setOnClickListener(null);
			}
			// A default image shows until ImageHolder loads the middle-size thumbnail from its
			// URL.
			imageView.setImageResource(R.drawable.default_attach_image);
			// 第一张图
			if(i == 0) {
				llImageContainer.addView(imageView, firstImageLp);
			} else {
				llImageContainer.addView(imageView, imageLp);
			}
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}

	/**
	 * 取得是时间字符串
	 */
	@SuppressLint("SimpleDateFormat")
	protected String genSecondLineTextViewContent(long careTimestamp,
			String format) {

		// Timestamps are stored in seconds, so they are scaled to milliseconds; for example, 90
		// becomes 90000. A new SimpleDateFormat is built on each call and uses the default locale
		// and time zone.
		long jTime = careTimestamp * 1000;
		DateFormat df = new SimpleDateFormat(format);
		return df.format(jTime);

	}
	

	/**
	 * 一次填充整份数据
	 * 
	 * @param groupPosition
	 *            组下标
	 * @param data
	 *            子元素集合数据
	 */
	public void fillData(int groupPosition, List<BaseModel> data) {
		// Does nothing when children is null, and groups is never touched. If groupPosition is
		// past the end, empty lists pad the gap; for example, with size 2 and position 4, empty
		// lists go in at 2 and 3 and data at 4. A position inside the list inserts and shifts
		// later children right rather than replacing them.
		if (children != null){
			int size = children.size();
			if(groupPosition > size) {
				for(int pos = size; pos < groupPosition; pos++) {
					children.add(pos, new ArrayList<BaseModel>());
				}
			}
			children.add(groupPosition, data);
		}
	}

	/**
	 * 逐个添加数据
	 * 
	 * @param groupPosition
	 *            组下标
	 * @param data
	 *            单个对象
	 * @param index
	 *            子元素下标
	 */
	public void fillOneData(int groupPosition, BaseModel data, int index) {
		// The data must be a Care, or the cast throws ClassCastException.
		Care care = (Care) data;
		//先找到对应组的月份
		CareDate  careDate = (CareDate)groups.get(groupPosition);  
		String strGroupDate = genSecondLineTextViewContent(
				careDate.getTimestamp(), "MM/yyyy");
		//在找到新添加子元素的月份
		String strCareDate = genSecondLineTextViewContent(
				care.getTimestamp(), "MM/yyyy");
		//如果月份不同插入一个新日期组项
		if (strGroupDate != null && !strGroupDate.equals(strCareDate)) {	
			CareDate careDateNew = new CareDate(care.getTimestamp(), strCareDate);	
			groups.add(groupPosition, careDateNew);
			children.add(groupPosition, new ArrayList<BaseModel>());		
		}	
		children.get(groupPosition).add(index, data);

	}

	/**
	 * 以一个对象替换指定位置的子元素
	 * 
	 * @param groupPosition
	 *            组下标
	 * @param data
	 *            单个对象
	 * @param index
	 *            子元素下标
	 */
	public void replaceOneData(int groupPosition, BaseModel data, int index) {
		// Removes the old child and inserts the new one at the same index, so the group's size
		// stays the same; index must refer to an existing child.
		removeOneData(groupPosition, index);// 删除原对象
		children.get(groupPosition).add(index, data);

	}

	/**
	 * 删除指定位置的子元素
	 * 
	 * @param groupPosition
	 *            组下标
	 * @param index
	 *            子元素下标
	 */
	public void removeOneData(int groupPosition, int index) {
		// Because index is an int, this calls List.remove(int), which removes by position and
		// shifts later children left.
		children.get(groupPosition).remove(index);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		// Reports 0 for groups that have no child list yet, such as when groups is longer than
		// children.
		return this.children != null && this.children.size() > groupPosition ? children
				.get(groupPosition).size() : 0;
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return this.children != null && this.children.size() > groupPosition ? children
				.get(groupPosition).get(childPosition) : null;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids are positions, so they are unique only within one group.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = View.inflate(context, R.layout.growup_care_group_list_item,
					null);
		} else {
			v = convertView;
		}
		// This map records views only as groups are drawn.
		groupsViewMap.put(groupPosition, v);
		if(groupsViewMap.size() == 1 && groupPosition == 0){
			ImageView  imageView = (ImageView)v.findViewById(R.id.imageViewGroup);
			imageView.setBackgroundResource(R.drawable.growup_expe);
			
		}
		
			// The icon follows the expanded state on every call, growup_expe when open and
			// growup_coll when closed, including for the first group.
			ImageView  imageView = (ImageView)v.findViewById(R.id.imageViewGroup);
			if(isExpanded){
				imageView.setBackgroundResource(R.drawable.growup_expe);
			}
			else{
				imageView.setBackgroundResource(R.drawable.growup_coll);
				
			}
			 
		
		
		TextView textView = (TextView) v.findViewById(R.id.textViewGroup);

		// Every group must be a CareDate; its timestamp is shown as "MM/yyyy" with the month part
		// enlarged.
		CareDate  careDate = (CareDate)getGroup(groupPosition);		
		SetStyleText(textView,genSecondLineTextViewContent(
				careDate.getTimestamp(), "MM/yyyy"));	

		return v;
	}

	/**
	 * 设置日期文本，前三个字符放大显示
	 */
	private void SetStyleText(TextView textView ,String strText ) {
		// The size span covers characters 0 to 3, the "MM/" of the "MM/yyyy" text from
		// getGroupView, at 26 dp converted to pixels, so the trimmed text needs at least three
		// characters.
		String s = strText.trim();
		if(s.length() == 0)
			 textView.setText("");
		if(s.length() < 2)
			 textView.setText(s);
		SpannableStringBuilder spanText = new SpannableStringBuilder(s);
		spanText.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(
				context, 26)), 0, 3,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanText);
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A fresh view is inflated on every call and convertView is never reused; "teacher" cares
		// get their own layout.
		Care care = (Care) children.get(groupPosition).get(childPosition);
		View view;
		if(care.getGrowupType().equals("teacher")){
			  view = View.inflate(context, R.layout.growup_care_child_list_item_teacher,
					null);
		}
		else{
			 view = View.inflate(context, R.layout.growup_album_care_list_item,
					null);
		}
		
		ViewHolder vh = new ViewHolder();
		vh.tvWeiboTimeAndFrom = (TextView) view
				.findViewById(R.id.textViewDate);
		vh.tvHomeWorkContent = (TextView) view
				.findViewById(R.id.tv_weibo_content);
		vh.hsAttachPicModule = (HorizontalScrollView)view
				.findViewById(R.id.hs_attach_pic_module);
		vh.ivselecticon = (ImageView)view
				.findViewById(R.id.iv_select_icon);
		vh.lincontent = (LinearLayout)view
				.findViewById(R.id.lincontent);
		// The holder is stored under CONVERT_VIEW_HOLDER_TAG, but since convertView is not reused
		// it is never read back in this adapter.
		view.setTag(GrowUpAlbumCareAdapter.CONVERT_VIEW_HOLDER_TAG, vh);
		int  careId = care.getCareId();
		
		// Resets to the unselected icon first, then switches to the selected icon only if this
		// care's id is in selectids.
		vh.ivselecticon.setBackgroundResource(R.drawable.growup_care_noselect);
		if(selectids != null && selectids.size() > 0 && selectids.contains(careId)){
			vh.ivselecticon.setBackgroundResource(R.drawable.growup_care_select);
		}
		// A negative care id shows the sending_weibo string in place of a month-and-day date.
		if (careId < 0) {
			vh.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
		} else {
			vh.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(care.getTimestamp(),"MM月dd日"));	

		}
		
		//如果没有附件，没有内容不显示
		if ((care.getAttachPics().size() == 0) && care.getContent().equals("")) {
			vh.lincontent.setVisibility(View.GONE);
			vh.tvWeiboTimeAndFrom.setVisibility(View.GONE);
			vh.ivselecticon.setVisibility(View.GONE);
		} else {
			vh.lincontent.setVisibility(View.VISIBLE);
			vh.tvWeiboTimeAndFrom.setVisibility(View.VISIBLE);
			vh.ivselecticon.setVisibility(View.VISIBLE);
		}
		
		if (care.getContent().equals(""))
			vh.tvHomeWorkContent.setVisibility(View.GONE);
		else
			vh.tvHomeWorkContent.setVisibility(View.VISIBLE);
		
		vh.tvHomeWorkContent.setText(care.getContent());
		
		//微博内容
		WeiboContentUtil.setHomeWorkDetailContent(
				context , care.getContent(),
				vh.tvHomeWorkContent , false);
		// The care is stored under the R.string.sending_weibo key so the click listener can read
		// its id from the clicked view.
		vh.tvHomeWorkContent.setTag(R.string.sending_weibo, care);
		vh.lincontent.setTag(R.string.sending_weibo, care);
		vh.lincontent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                   ImageView imageView = (ImageView)v.findViewById(R.id.iv_select_icon);
                   // Once 20 ids are held, any tap only shows the limit toast, so a row can be
                   // neither selected nor deselected until the list shrinks elsewhere.
                   if(selectids !=null && selectids.size()>=20){
                	   Toast.makeText(context, "关爱信息最多可以选择20条。", Toast.LENGTH_LONG).show();
                   }
                   else{
	                   if( selectids !=null && selectids.contains(((Care)(v.getTag(R.string.sending_weibo))).getCareId() )){
	                     imageView.setBackgroundResource(R.drawable.growup_care_noselect);
	                     // Linear search that compares the int id with each unboxed Integer, then
	                     // removes by position i, not by value.
	                     for(int i=0; i < selectids.size(); i++){
		                     if(((Care)(v.getTag(R.string.sending_weibo))).getCareId() ==( selectids.get(i))){
		                    	 selectids.remove(i); 
				            	 break;
		                     }
	                     }	
	                   }
	                   else{
		                   //记录用户行为日志
		                   BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
		                   behaviorLogBiz.behavi(context, App.getCurrentUser()
		                   .getDefaultOrgId(), BehaviorLogKey.GROWUP_ALBUM_BUTTON);
		                   imageView.setBackgroundResource(R.drawable.growup_care_select);
		                   if(selectids !=null)
			                     selectids.add(((Care)(v.getTag(R.string.sending_weibo))).getCareId());
		                   else{
		                	   // The list is created here on the first selection when no list was
		                	   // supplied.
		                	   selectids = new ArrayList<Integer>(); 
		                	   selectids.add(((Care)(v.getTag(R.string.sending_weibo))).getCareId());
		                   }
		                
	                   }
                   }
			}
		});
		
		//  处理附件
		ArrayList<AttachPic> pics = care.getAttachPics();
		// The care is placed as the plain tag before setAttachPicView, which reads it to decide
		// whether thumbnails are clickable.
		if (pics.size() > 0) {
			vh.hsAttachPicModule.setVisibility(View.VISIBLE);
			vh.hsAttachPicModule.setTag(care);
			setAttachPicView(vh.hsAttachPicModule, pics);
		} else {
			vh.hsAttachPicModule.setVisibility(View.GONE);
		}	
		return view;
	}

	/**
	 * Holds the child row's views, looked up once in getChildView.
	 */
	public class ViewHolder {

		TextView tvWeiboTimeAndFrom;
		TextView tvHomeWorkContent;
		HorizontalScrollView hsAttachPicModule;
		boolean IsEmpty;
		ImageView ivselecticon;
		LinearLayout lincontent;
	}

	/**
	 * Plain holder pairing a care with its group and child positions.
	 */
	class CareTempInfo {
		private Care care;
		private int groupPosition;
		private int childPosition;

		public CareTempInfo(Care cCare, int nGroupPosition,
				int nChildPosition) {
			care = cCare;
			groupPosition = nGroupPosition;
			childPosition = nChildPosition;
		}

		public Care getCare() {
			return care;
		}

		public void setCare(Care care) {
			this.care = care;
		}

		public int getGroupPosition() {
			return groupPosition;
		}

		public void setGroupPosition(int groupPosition) {
			this.groupPosition = groupPosition;
		}

		public int getChildPosition() {
			return childPosition;
		}

		public void setChildPosition(int childPosition) {
			this.childPosition = childPosition;
		}
	}

	public NotifyDataSetListener getNotifyDataSetListener() {
		return notifyDataSetListener;
	}

	public void setNotifyDataSetListener(
			NotifyDataSetListener notifyDataSetListener) {
		this.notifyDataSetListener = notifyDataSetListener;
	}

	/**
	 * Returning false keeps rows out of list selection; selection is handled by the content click
	 * listener instead.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	// 通知数据设置
	public interface NotifyDataSetListener {

		public void notifyDataSet(int groupPosition, int childPosition);

	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	public Map<Integer, View> getGroupsViewMap() {
		return groupsViewMap;
	}

	public void setGroupsViewMap(Map<Integer, View> groupsViewMap) {
		this.groupsViewMap = groupsViewMap;
	}

	public List<Integer> getSelectids() {
		// When nothing is selected, this returns a new empty list, so adding to it does not change
		// the adapter's selection.
		return selectids != null ? selectids : new ArrayList<Integer>();
	}

	public void setSelectids(List<Integer> selectids) {
		this.selectids = selectids;
	}


}
