/*
 * Shows a child's care records in two side-by-side expandable lists, teacher on the left and
 * parent on the right, both grouped by the same month headers, with heart scores, a comparison
 * number and a snail whose height follows that number. loadInitData fetches everything in a
 * background task into the shared careInfo field, then builds one CareAdapter per column over a
 * single shared group list. Expanding or collapsing a group in one list mirrors it in the other,
 * guarded by the m_bExpand flags, and expanding an empty month loads it through loadDataByDate and
 * loadMonthData. Scrolling is synced by position, and onFeedback applies results from the create
 * screen to both columns.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDate;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.ui.image.ImageHolder;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description 成长记录 >> 老版
 */
@SuppressLint("SimpleDateFormat")
public class GrowUpFragment_2014Old  extends BaseTabFragment implements View.OnClickListener, AbsListView.OnScrollListener
{
	// 家长和老师成长记录列表
	private CareExpandableListView 	 listViewLeft;
	private CareExpandableListView 	 listViewRight;
	// 评价分数
	private TextView				 tvCompareValue;
	// 蜗牛icon
	private ImageView				 ivGrowupSnail;
	// 蜗牛背景icon
	private ImageView				 ivGrowupBackgroupBar;
	// 老师的爱心评分
	private ImageView				 ivTeacherScaleValue;
	// 家长的爱心评分
	private ImageView				 ivParentScaleValue;
	// 老师的Icon
	private ImageView 				 ivGrowUpTeacher;
	// 家长的Icon
	private ImageView 				 ivGrowUpParent;
	
	private Button					 buttonSend;					// 成长记录发送按钮
	
	// 家长和老师成长记录列对应的Adapter
	private CareAdapter				 mAdapterLeft;
	private CareAdapter				 mAdapterRight;
	
	// 是否正刷新列表数据
	private boolean 				 m_isRefreshingLeft;			// 左边列表是否正进行刷新
	/**
	 * Each list's pull handler puts the other list into its refreshing state, so these two flags
	 * make sure one pull starts a single loadInitData; its post-execute clears both.
	 */
	private boolean 				 m_isRefreshingRight;			// 右边列表是否正进行刷新	
	
	// 接口返回信息
	private CareInitInfo	    	 careInfo;
	
	// 联动展开/收起另一侧列表时，防止相互触发
	private boolean					 m_bExpandLeft = true;	
	/**
	 * Both are true at rest and are set false only around a programmatic expand or collapse, so
	 * the listener that call fires does not mirror it back.
	 */
	private boolean					 m_bExpandRight = true;
	
	// 保存当前是否正在加载列表数据
	private boolean					m_bLoading = false;
	
	// 蜗牛最小高度
	private final int SNAILMINHEIGHT = 0;
	
	/**
	 * 初始化，加载数据
	 */
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// init must run first: the load's post-execute writes to the views and list fields that
		// init looks up.
		super.onActivityCreated(savedInstanceState);
		
		// 初始化
		init();
		// 加载数据
		loadInitData();
	}
	
	/**
	 * 获取初始的成长记录列表
	 *
	 */
	private void loadInitData()
	{
		// Looked up only once; later reloads from pull, icon click, adapter callback or
		// autoRefresh reuse the same view.
		if (waitingView == null)
		{
			waitingView = (WaitingView) findViewById(R.id.waiting_view);
		}
		waitingView.show();
		
		// The background step writes the shared careInfo field and onPostExecute reads it on the
		// UI thread; loadMonthData writes the same field, so the last finished task wins.
		new EasyLocalTask<Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Any failure leaves careInfo null. The post-execute then only hides the
					// spinner and ends the pull, and shows no message.
					careInfo = CareBiz.getInitCareInfoList();
				}
				catch (Exception e)
				{
					careInfo = null;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// Both pull flags are reset on success and on failure, so the next pull on either
				// list can start a new load.
				m_isRefreshingLeft = false;
				m_isRefreshingRight = false;
				
				if (careInfo == null)
				{
					m_bLoading = false;
					waitingView.hide();
					listViewRight.onRefreshComplete();
					listViewLeft.onRefreshComplete();
				}
				else
				{ 
					// One group list instance goes to both adapters, so a group position means the
					// same month in both columns; each adapter gets its own child lists.
					List<BaseModel> careDate = getGroupData();
					
					// 左则老师的
					mAdapterLeft = new CareAdapter(careDate, getTeacherData(), getActivity());
					listViewLeft.setAdapter(mAdapterLeft); 
					mAdapterLeft.setWaitingView(waitingView);
					mAdapterLeft.setNotifyDataSetListener(notifyDataSetListener);
					
					// 右则家长
					mAdapterRight = new CareAdapter(careDate, getParentsData(), getActivity());
					listViewRight.setAdapter(mAdapterRight); 
					mAdapterRight.setWaitingView(waitingView);
					mAdapterRight.setNotifyDataSetListener(notifyDataSetListener);

			        // Header widgets are redrawn from the fresh scores on every successful load.
			        setScaleHeart(ivTeacherScaleValue, careInfo.getTeacherScaleValue());
			        setScaleHeart(ivParentScaleValue, careInfo.getParentsScaleValue());
			        tvCompareValue.setText(String.valueOf(careInfo.getCompareValue()));
			        setSnailHeight(careInfo.getMaxCompareValue(), careInfo.getCompareValue());
			        
					// 如果数据都存在，则自动打开这一组数据
					m_bExpandLeft = false;
					m_bExpandRight = false;
					if (careInfo.getCareTeachers() != null)
					{
						listViewLeft.expandGroup(0);
					}
					
					if (careInfo.getCareParents() != null)
					{
						listViewRight.expandGroup(0);
					}
					m_bExpandLeft = true;
					m_bExpandRight = true;
					waitingView.hide();
					
					listViewRight.onRefreshComplete();
					listViewLeft.onRefreshComplete();
				}
			}
		}.execute();
	}
	
	/**
	 * 加载指定月的成长记录列表
	 *
	 */
	private void loadMonthData(final String strYear, final String strMonth, final int groupPosition)
	{
		// Only reached through loadDataByDate after a successful initial load, so waitingView and
		// both adapters already exist.
		waitingView.show();
		
		new EasyLocalTask<Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Cleared first so that a thrown exception leaves null and the post-execute
					// shows the failure toast; a success replaces the initial careInfo, which
					// later onFeedback score updates then change.
					careInfo = null;
					careInfo = CareBiz.getCareInfoList(strYear, strMonth);
				}
				catch (Exception e)
				{
					
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				
				if (careInfo == null)
				{
					Toast.makeText(App.getAppContext(), "加载数据失败！", Toast.LENGTH_LONG).show();
          
					m_bLoading = false;
					waitingView.hide();
				}
				else
				{
					// 左则老师的
					ArrayList<List<BaseModel>> teacher = getTeacherData();
					// getTeacherData returns at least one list, possibly empty, and every day list
					// is added to the same month group given by groupPosition.
					for (int i = 0; i < teacher.size(); i++)
					{
						List<BaseModel> ls = teacher.get(i);
						if (ls != null)
						{
							mAdapterLeft.fillData(groupPosition, ls);
						}
					}
					
					// 右则家长的
					ArrayList<List<BaseModel>> parents = getParentsData();
					for (int i = 0; i < parents.size(); i++)
					{
						List<BaseModel> ls = parents.get(i);
						if (ls != null)
						{
							mAdapterRight.fillData(groupPosition, ls);
						}
					}
					
					mAdapterLeft.notifyDataSetChanged();
					mAdapterRight.notifyDataSetChanged();
					
					// 如果数据都存在，则自动打开这一组数据
					m_bExpandLeft = false;
					m_bExpandRight = false;
					listViewLeft.expandGroup(groupPosition);
					listViewRight.expandGroup(groupPosition);
					m_bExpandLeft = true;
					m_bExpandRight = true;
					
					// Releasing the loading flag lets the next empty month be fetched.
					m_bLoading = false;
					waitingView.hide();
				}
			}
		}.execute();
	}
	
	/**
	 * 根据传的日期自动加载相应的成长记录
	 *
	 */
	private void loadDataByDate(int groupPosition, CareAdapter adapter)
	{
		// Loads only when this month has no rows yet and no month load is running; m_bLoading
		// keeps month loads one at a time.
		int nCount = adapter.getChildrenCount(groupPosition);
		if (nCount == 0 && !m_bLoading)
		{
			m_bLoading = true;
			// The group timestamp is in seconds; the 1000L makes the millisecond product long. The
			// year and two-digit month are then formatted in the device's default time zone for
			// the request.
			long nCareDate = ((CareDate)adapter.getGroup(groupPosition)).getTimestamp() * 1000L;
			DateFormat df = new SimpleDateFormat("yyyy");
			final String strYear = df.format(nCareDate);
			df = new SimpleDateFormat("MM");
			final String strMonth = df.format(nCareDate);
			loadMonthData(strYear, strMonth, groupPosition);
		}
	}
	
	private void init()
	{
		// 主界面控件初始化
		listViewLeft = (CareExpandableListView) findViewById(R.id.expandableListViewLeft);
		listViewRight = (CareExpandableListView) findViewById(R.id.expandableListViewRight);
		tvCompareValue = (TextView) findViewById(R.id.textViewCompareValue);
		ivGrowupSnail = (ImageView) findViewById(R.id.growup_snail);
		ivGrowupBackgroupBar = (ImageView) findViewById(R.id.growup_backgroup_bar);
		
		ivTeacherScaleValue = (ImageView) findViewById(R.id.iv_growup_teacher_scale);
		ivParentScaleValue = (ImageView) findViewById(R.id.iv_growup_parent_scale);
		ivGrowUpTeacher = (ImageView) findViewById(R.id.growup_teacher);
		ivGrowUpParent = (ImageView) findViewById(R.id.growup_parent);
		// Tapping either column icon reloads both columns from scratch.
		ivGrowUpTeacher.setOnClickListener(new refreshListListener());
		ivGrowUpParent.setOnClickListener(new refreshListListener());
		
		//加载头像
		String studentFace = App.getCurrentUser().getDefaultStudent().getFace();
		if (!StringUtil.isEmpty(studentFace)){
			ImageHolder.setAvatar(ivGrowupSnail, studentFace, R.drawable.default_avatar);
		}
		
		// 设置监听方法
		listViewLeft.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()//老师的
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{ 	
				// The icon is only swapped when the adapter has group views cached; indexing by
				// groupPosition expects that position to be among them.
				if (mAdapterLeft.getGroupsView().size() != 0)
				{
					ImageView imageViewGroup = (ImageView) mAdapterLeft.getGroupsView().get(groupPosition).findViewById(R.id.imageViewGroup);
	    			imageViewGroup.setBackgroundResource(R.drawable.collapse25);
				}
				
				// The flag is cleared during the mirrored call, so if the right list's listener
				// mirrors back into this list, this listener does not mirror again and the chain
				// ends.
				if (m_bExpandLeft)
				{
					m_bExpandLeft = false;
					listViewRight.collapseGroup(groupPosition);
					m_bExpandLeft = true;
				}
			}
		});
		
		listViewLeft.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()//老师的
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{ 
				if (mAdapterLeft.getGroupsView().size() != 0)
				{
					ImageView imageViewGroup = (ImageView) mAdapterLeft.getGroupsView().get(groupPosition).findViewById(R.id.imageViewGroup);
	    			imageViewGroup.setBackgroundResource(R.drawable.expand25);
				}
				
				if (m_bExpandLeft)
				{
					m_bExpandLeft = false;
					// The right adapter's month is lazily loaded before expanding it; the load is
					// asynchronous, so the group opens at once and both sides are re-expanded when
					// data arrives.
					loadDataByDate(groupPosition, mAdapterRight);
					listViewRight.expandGroup(groupPosition);
					m_bExpandLeft = true;
				}
			}
		});
		// Both lists report to this fragment's onScroll, which keeps them aligned.
		listViewLeft.setOnScrollListener(this);
		
		listViewRight.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()//家长的
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				if (mAdapterRight.getGroupsView().size() != 0)
				{
					ImageView imageViewGroup = (ImageView) mAdapterRight.getGroupsView().get(groupPosition).findViewById(R.id.imageViewGroup);
		    		imageViewGroup.setBackgroundResource(R.drawable.collapse25);
				}
				if (m_bExpandRight)
				{
					m_bExpandRight = false;
					listViewLeft.collapseGroup(groupPosition);
					m_bExpandRight = true;
				}
			}
		});
		
		listViewRight.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()//家长的
		{
			@Override
			@SuppressLint("SimpleDateFormat") 
			public void onGroupExpand(int groupPosition)
			{
				if (mAdapterRight.getGroupsView().size() != 0)
				{
					ImageView imageViewGroup = (ImageView) mAdapterRight.getGroupsView().get(groupPosition).findViewById(R.id.imageViewGroup);
	    			imageViewGroup.setBackgroundResource(R.drawable.expand25);
				}
				if (m_bExpandRight)
				{
					m_bExpandRight = false;
					
					// Same as the left side: the other column's month is loaded if empty, then its
					// group is opened under this guard.
					loadDataByDate(groupPosition, mAdapterLeft);
					listViewLeft.expandGroup(groupPosition);
					m_bExpandRight = true;
				}
			}
		});
		listViewRight.setOnScrollListener(this);
		// The create screen reports back through onFeedback with the sending, ok and ng actions.
		buttonSend = (Button)findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), CreateCareAct.class);
				ActivityUtil.startActivity(getActivity(), i);
			}
		});
		
		// Tapping the snail opens the ranking screen.
		ivGrowupSnail.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), GrowUpRankAct.class);
				ActivityUtil.startActivity(getActivity(), i);
			}			
		});
		
		// 下拉刷新监听
		listViewRight.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView)
			{
				// Whether the other list's handler runs inside this call or later, whichever
				// handler reaches its flag check first sets its flag and loads, and the other then
				// skips.
				listViewLeft.setRefreshingFromStart();
				if (!m_isRefreshingLeft)
				{
					m_isRefreshingRight = true;	
					loadInitData();
				}
				
			}
		});
		
		// 下拉刷新监听
		listViewLeft.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView)
			{
				listViewRight.setRefreshingFromStart();  
				if (!m_isRefreshingRight)
				{
					m_isRefreshingLeft = true;	
					loadInitData();
				}
			}
		});
	}
	
    @Override
    protected int getContentViewID()
    {
        return R.layout.growup_fragment_old_2014;
    }
    
    @Override
	public void onClick(View v)
	{
		v.getId();
	}
    
	@Override
	public void onFeedback(Intent intent)
	{
		String action  = intent.getAction();
		
    	// On sending, the new record is inserted at the first slot of the first month on the
    	// parent side. A clone marked empty goes to the same slot on the teacher side, so both
    	// columns gain one row and position-based scroll sync stays in step. Both adapters are
    	// created together, so the right-adapter check covers the left one too.
    	if (action.equals("evmeza.action.sending.common.care") && mAdapterRight != null)
    	{	
    		CareInfo result = intent.getParcelableExtra("model");
    		Care care = result.getCare();
    		care.setIsEmpty(0);
    		mAdapterRight.fillOneData(0, care, 0);
			
    		// 同时填充老师的
    		Care careCopy = care.clone();
    		careCopy.setIsEmpty(1);
    		mAdapterLeft.fillOneData(0, careCopy, 0);
    		mAdapterLeft.notifyDataSetChanged();
    		mAdapterRight.notifyDataSetChanged();
    	}
    	else if (action.equals("evmeza.action.create.common.care.ok"))
    	{
    		CareInfo result = intent.getParcelableExtra("model");
    		Care care = result.getCare();
    		care.setIsEmpty(0);
    		// The server's version replaces the placeholder at the same slot in the parent column.
    		// The teacher column keeps its empty clone. With no list or no loaded scores (a failed
    		// load), only the draft is cleared.
    		if (mAdapterRight != null)
    		{
	    		mAdapterRight.replaceOneData(0, care, 0);
	    		mAdapterRight.notifyDataSetChanged();
    		}
    		
    		// 把修改后的数据保存
    		if (careInfo != null)
    		{
	    		// The stored scores are updated so they match the redrawn header; the snail uses
	    		// the maximum from the result, not from careInfo.
	    		careInfo.setParentsValue(result.getParentsValue());
	    		careInfo.setTeacherValue(result.getTeacherValue());
	    		careInfo.setCompareValue(result.getCompareValue());
	    		careInfo.setTeacherScaleValue(result.getTeacherScaleValue());
	    		careInfo.setParentsScaleValue(result.getParentsScaleValue());
    		
	    		setScaleHeart(ivTeacherScaleValue, careInfo.getTeacherScaleValue());
		        setScaleHeart(ivParentScaleValue, careInfo.getParentsScaleValue());
		        tvCompareValue.setText(String.valueOf(careInfo.getCompareValue()));
		        setSnailHeight(result.getMaxCompareValue(), careInfo.getCompareValue());
    		}
	        
    		// After a confirmed create, the saved draft text is cleared.
    		AppLocalCache.saveCareDraft("");
    	}
    	else if (action.equals("evmeza.action.create.common.care.ng") && mAdapterRight != null)
    	{
    		// 把新添加的清除
    		mAdapterRight.removeOneData(0, 0);
    		mAdapterRight.notifyDataSetChanged();
    		mAdapterLeft.removeOneData(0, 0);
    		mAdapterLeft.notifyDataSetChanged();
    		
    		if (careInfo != null)
    			careInfo.setParentsValue(careInfo.getParentsValue() - 1);
    	}
	}
	
	/**
	 * 组内容
	 * @return
	 */
	private List<BaseModel> getGroupData()
	{
		// Copies the month headers into a BaseModel list for the adapters; getCareDates is
		// expected to be non-null.
		List<BaseModel> group = new ArrayList<BaseModel>();
		List<CareDate> careDate = careInfo.getCareDates();
		for (int i = 0; i < careDate.size(); i++)
		{
			group.add(careDate.get(i));
		}
		
		return group;
	}
	
	/**
	 * 得到所有家长的成长记录
	 * @return
	 */
	private ArrayList<List<BaseModel>> getParentsData() 
	{
		// Splits the records into runs of adjacent records with the same ctime. For ctimes A, A,
		// B, A the result is [[A, A], [B], [A]], since only neighbours merge. A null or empty
		// source gives one empty list, so the result is never empty.
		List<BaseModel> data = careInfo.getCareParents();
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		
		String strDate = "";
		List<BaseModel> item = null;
		for (int i = 0; data != null && i < data.size(); i++)
		{
			Care care = (Care)data.get(i);
			if (!strDate.equals(care.getCtime()))
			{
				if (item != null)
					list.add(item);
				item = new ArrayList<BaseModel>();
			}
			strDate = care.getCtime();
			item.add(care);
		}
		if (item == null)
			item = new ArrayList<BaseModel>();
		list.add(item);
		return list;
	}
	
	/**
	 * 得到所有老师的成长记录
	 * @return
	 */
	private ArrayList<List<BaseModel>> getTeacherData() 
	{
		// Same grouping as getParentsData, applied to the teacher records.
		List<BaseModel> data = careInfo.getCareTeachers();
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		
		String strDate = "";
		List<BaseModel> item = null;
		for (int i = 0; data != null && i < data.size(); i++)
		{
			Care care = (Care)data.get(i);
			if (!strDate.equals(care.getCtime()))
			{
				if (item != null)
					list.add(item);
				item = new ArrayList<BaseModel>();
			}
			strDate = care.getCtime();
			item.add(care);
		}
		if (item == null)
			item = new ArrayList<BaseModel>();
		list.add(item);
		return list;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// The first visible row's pixel offset from the scrolled list is applied to both lists, so
		// they share the same first position and offset.
		View subView = view.getChildAt(0);
		if (subView != null) 
		{
			final int top = subView.getTop();
			listViewLeft.setSelectionFromTop(firstVisibleItem, top);
			listViewRight.setSelectionFromTop(firstVisibleItem, top);
		}
	}
	
	/**
	 * Any adapter callback triggers a full reload of both columns.
	 */
	private CareAdapter.NotifyDataSetListener notifyDataSetListener = new CareAdapter.NotifyDataSetListener()
	{
		@Override
		public void notifyDataSet(int groupPosition, int childPosition) 
		{
			// 重新获取数据
			loadInitData();
		}
	};

	// 自定义监听类
	private class refreshListListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// 重新获取数据
			loadInitData();
		}
		
	}
	
	/**
	 * 上面老师、家长的评分
	 *
	 */
	private void setScaleHeart(ImageView ivParentScaleValue, int careParentsScaleValue) 
	{
        // Scores 1 to 5 pick the matching heart image; any other value, including 0 or negatives,
        // shows the first image. It is used for both the teacher and parent scores.
        switch (careParentsScaleValue) 
        {
        case 1:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_1);
        	break;
        case 2:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_2);
        	break;
        case 3:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_3);
        	break;
        case 4:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_4);
        	break;
        case 5:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_5);
        	break;
        default:
        	ivParentScaleValue.setImageResource(R.drawable.growup_scale_1);
        	break;
        }
	}

	/**
	 * 自动刷新
	 */
	@Override
	public void autoRefresh() 
	{
		// Called by the tab host; does the same full reload as a pull.
		loadInitData();
	}
	
	/**
	 * 设置蜗牛
	 * @param nCompareValue
	 */
	private void setSnailHeight(int snailMaxHeight, int nCompareValue)
	{
		// Only the top margins change: the snail's top margin and the background bar's height both
		// take the computed value, and the comparison text sits 52dp below the snail's top. The
		// other margins are kept.
		LinearLayout.LayoutParams paramsGrowupSnail = (LinearLayout.LayoutParams) ivGrowupSnail.getLayoutParams();
		int nGrowupSnailMarginLeft = paramsGrowupSnail.leftMargin;
		int nGrowupSnailMarginTop = paramsGrowupSnail.topMargin;
		int nGrowupSnailMarginRight = paramsGrowupSnail.rightMargin;
		int nGrowupSnailMarginBottom = paramsGrowupSnail.bottomMargin;
		
		LinearLayout.LayoutParams paramsGrowupCompareValue = (LinearLayout.LayoutParams) tvCompareValue.getLayoutParams();
		int nGrowupCompareValueLeft = paramsGrowupCompareValue.leftMargin;
		int nGrowupCompareValueTop = paramsGrowupCompareValue.topMargin;
		int nGrowupCompareValueRight = paramsGrowupCompareValue.rightMargin;
		int nGrowupCompareValueBottom = paramsGrowupCompareValue.bottomMargin;
		
		LinearLayout.LayoutParams paramsGrowupBackgroupBar = (LinearLayout.LayoutParams) ivGrowupBackgroupBar.getLayoutParams();
		nGrowupSnailMarginTop = getSnailHeight(snailMaxHeight, nCompareValue);
		nGrowupCompareValueTop = nGrowupSnailMarginTop + DensityUtil.dip2px(getAct(), 52);
		paramsGrowupBackgroupBar.height = nGrowupSnailMarginTop;
		
		paramsGrowupSnail.setMargins(nGrowupSnailMarginLeft, nGrowupSnailMarginTop, nGrowupSnailMarginRight, nGrowupSnailMarginBottom);
		ivGrowupSnail.setLayoutParams(paramsGrowupSnail);
		ivGrowupBackgroupBar.setLayoutParams(paramsGrowupBackgroupBar);
		
		paramsGrowupCompareValue.setMargins(nGrowupCompareValueLeft, nGrowupCompareValueTop, nGrowupCompareValueRight, nGrowupCompareValueBottom);
		tvCompareValue.setLayoutParams(paramsGrowupCompareValue);
	}
	
	/**
	 * 根据比较分值得到蜗牛的高度
	 * @param snailMaxHeight
	 * @param nCompareValue
	 * @return
	 */
	private int getSnailHeight(int snailMaxHeight, int nCompareValue)
	{
		// Larger scores give a smaller top margin, which raises the snail. Score 0 or less gives
		// screenHeight/2 and a score at or above the maximum gives 1, so the division below runs
		// only when the maximum is at least 2. Example: screenHeight 1920, maximum 100, score 30
		// gives step 960/100 = 9 and height 960 − 270 = 690.
		int nHeight = App.screenHeight - App.screenHeight/2;
		
		if (nCompareValue <= 0)
		{
			nHeight = App.screenHeight / 2;
		}
		else if (nCompareValue >= snailMaxHeight)
		{
			nHeight = 1;
		}
		else
		{
			// Integer division truncates the step, so the top score below the maximum stays above
			// 1. With the numbers above, score 99 gives 960 − 891 = 69.
			int nStep = (App.screenHeight - App.screenHeight/2)/snailMaxHeight;
			nCompareValue += SNAILMINHEIGHT;
			nHeight = nHeight - nStep * nCompareValue;
			
		}
		
		return nHeight;
	}
}
