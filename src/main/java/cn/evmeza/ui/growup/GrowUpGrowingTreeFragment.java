/*
 * Shows a pupil's growing-tree tab: two heart-scale icons, a comparison number, a snail avatar
 * whose height tracks that number, a flipper of date pages in groups of three, and a month list of
 * teacher and parent care entries. onActivityCreated registers a broadcast receiver, binds the
 * views and calls loadInitData, which fetches the initial data in the background, draws the scales
 * and snail, and builds the date pages through setViewFliperData. Tapping a date cell goes through
 * onClick to loadMonthData, which refetches that year and month and installs a new GrowUpAdapter.
 * The careInfo field is shared state: both background tasks overwrite it, and getTeacherData and
 * getParentsData read it to split cares into groups by creation time.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDate;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.image.ImageHolder;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class GrowUpGrowingTreeFragment extends BaseTabFragment implements OnClickListener {
	private TextView tvCompareValue;

	private ImageView ivGrowupSnail;

	private ImageView ivGrowupBackgroupBar;

	private ImageView imageViewPre;

	private ImageView imageViewNext;

	private ViewFlipper viewFlipperDate;

	private Button buttonSend;

	private GrowUpListView ListViewData;

	private GrowUpAdapter dataAdapter;

	/**
	 * True while a loadMonthData fetch runs; loadInitData never sets it and only clears it when
	 * its own load yields no data.
	 */
	private boolean m_bLoading = false;

	/**
	 * Teacher and parent care groups shown after the initial load, taken as the first
	 * creation-time group from getTeacherData and getParentsData.
	 */
	private List<BaseModel> careT;

	private List<BaseModel> careP;

	/**
	 * Latest fetched data, written from background threads by loadInitData and loadMonthData and
	 * read on the main thread after they finish.
	 */
	private CareInitInfo careInfo;

	/**
	 * Lowest comparison value; getSnailHeight puts the snail at its bottom position at or below it
	 * and counts steps above it.
	 */
	private final int SNAILMINHEIGHT = 0;

	private WaitingView waitingView;

	private ImageView ivTeacherScaleValue;

	private ImageView ivParentScaleValue;

	/**
	 * Date cell currently highlighted, set to the first cell of the first page by
	 * setViewFliperData and moved by onClick.
	 */
	private TextView selectedTextView;

	protected BroadcastReceiver receiver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}

		};
		IntentFilter filter = new IntentFilter();
		// Only this action is added, so the receiver passes only successful-creation broadcasts to
		// onFeedback.
		filter.addAction("evmeza.action.create.common.care.ok");

		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}
		// initWidget must run first because loadInitData calls waitingView.show() straight away.
		initWidget();
		loadInitData();
	}

	private void initWidget() {
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				MobclickAgent.onEvent(getActivity(), UmengEventKey.GROWUP_SEND);
				Intent i = new Intent(getActivity(), CreateCareAct.class);
				ActivityUtil.startActivity(getActivity(), i);
			}
		});

		this.tvCompareValue = (TextView) findViewById(R.id.textViewCompareValue);
		ivGrowupSnail = (ImageView) findViewById(R.id.growup_snail);
		ivGrowupBackgroupBar = (ImageView) findViewById(R.id.growup_backgroup_bar);
		ivTeacherScaleValue = (ImageView) findViewById(R.id.iv_growup_teacher_scale);
		ivParentScaleValue = (ImageView) findViewById(R.id.iv_growup_parent_scale);

		// The avatar is only loaded for a non-empty face string; otherwise the image from the
		// layout stays.
		String studentFace = App.getCurrentUser().getFace();
		if (!StringUtil.isEmpty(studentFace)) {
			ImageHolder.setAvatar(ivGrowupSnail, studentFace, R.drawable.default_avatar);
		}

		ivGrowupSnail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getActivity(), GrowUpRankAct.class);
				ActivityUtil.startActivity(getActivity(), i);
			}
		});

		imageViewPre = (ImageView) findViewById(R.id.imageViewPre);
		imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
		viewFlipperDate = (ViewFlipper) findViewById(R.id.viewFlipperDate);
		ListViewData = (GrowUpListView) findViewById(R.id.ListViewData);

		ListViewData.setWaitingView(waitingView);

	}

	/**
	 * Fire-and-forget request that clears the unread count for the given message type; the result
	 * is ignored.
	 */
	private void clearnMessageCount(final int dataType) {
		new BizDataAsyncTask<Boolean>() {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return UserBiz.clearMessageCount(dataType);
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
			}
		}.execute();
	}

	/**
	 * 对于进入时的初始化
	 */
	public void loadInitData() {
		waitingView.show();

		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Exceptions are swallowed, and since careInfo is not cleared first, a failed
				// fetch leaves the previous careInfo in place for onPostExecute to redraw; only a
				// null careInfo skips drawing.
				try {
					careInfo = CareBiz.getInitCareInfoList();
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (careInfo == null) {
					m_bLoading = false;
					waitingView.hide();
					return;
				}

				// The teacher scale shows either the full icon (4) or the empty one (0) depending
				// on whether its value is non-zero, while the parent scale uses its value
				// directly.
				if (careInfo.getTeacherScaleValue() != 0) {
					setScaleHeart(ivTeacherScaleValue,4);
				} else {
					setScaleHeart(ivTeacherScaleValue,0);
				}
				setScaleHeart(ivParentScaleValue, careInfo.getParentsScaleValue());
				tvCompareValue.setText(String.valueOf(careInfo.getCompareValue()));
				setSnailHeight(careInfo.getMaxCompareValue(), careInfo.getCompareValue());

				List<CareDate> careDates = careInfo.getCareDates();
				setViewFliperData(careDates);
				// Unread growth messages are cleared only after a load that returned data.
				clearnMessageCount(BaseMessage.Type.GROWUP);
				waitingView.hide();
			}

		}.execute();
	}

	private void setViewFliperData(List<CareDate> careDates) {
		// Null or empty input leaves the flipper, list and arrow listeners unchanged.
		if (careDates == null || careDates.size() == 0) {
			return;
		}

		int careDatesSize = careDates.size();
		// Pads the caller's list in place with blank CareDate entries up to a multiple of three so
		// each page gets three cells; 7 dates get 3 - 7 % 3 = 2 blanks, giving 9 entries and 3
		// pages.
		if ((careDatesSize % 3) != 0) {
			for (int j = 0; j < 3 - careDatesSize % 3; j++) {
				CareDate tempCD = new CareDate(0, "");
				careDates.add(tempCD);
			}
		}

		String firstDate = "";
		// 重新加载时先去掉上次的月份页
		viewFlipperDate.removeAllViews();

		// Page j holds entries 3j, 3j+1 and 3j+2; only the first cell of page 0 is highlighted,
		// and its slash-separated date becomes firstDate.
		for (int j = 0; j < careDates.size() / 3; j++) {
			View tempInfView = View.inflate(getActivity(), R.layout.growup_viewfliper_item, null);
			TextView text1 = (TextView) tempInfView.findViewById(R.id.textViewDate1);
			TextView text2 = (TextView) tempInfView.findViewById(R.id.textViewDate2);
			TextView text3 = (TextView) tempInfView.findViewById(R.id.textViewDate3);

			if (careDates.get(3 * j).getFormatDate() != null) {
				if (j == 0) {
					selectedTextView = text1;
					text1.setBackgroundResource(R.drawable.header_bg_2014_03_17);
					firstDate = careDates.get(3 * j).getFormatDate().replace("-", "/");
				}
				text1.setText(careDates.get(3 * j).getFormatDate().replace("-", "/"));

			}
			if (careDates.get(3 * j + 1).getFormatDate() != null) {
				text2.setText(careDates.get(3 * j + 1).getFormatDate().replace("-", "/"));

			}
			if (careDates.get(3 * j + 2).getFormatDate() != null) {
				text3.setText(careDates.get(3 * j + 2).getFormatDate().replace("-", "/"));

			}

			// All three cells, blanks included, send taps to this fragment's onClick.
			text1.setOnClickListener(this);
			text2.setOnClickListener(this);
			text3.setOnClickListener(this);

			viewFlipperDate.addView(tempInfView);
		}

		imageViewPre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewFlipperDate.showPrevious();
			}
		});

		imageViewNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewFlipperDate.showNext();
			}
		});

		// The list's year and month come from the first date split on '/'; loadMonthData later
		// compares against these to notice a newer selection.
		ListViewData.setStrYear(firstDate.split("/")[0]);
		ListViewData.setStrMonth(firstDate.split("/")[1]);
		ListViewData.setStudentId(App.getCurrentUser().getDefaultStudent().getStudentId());

		// 拿出实际数据
		careT = getTeacherData().get(0);
		careP = getParentsData().get(0);
		// since_id and max_id come from the last and first parent care of the group and stay
		// unchanged when the group is empty.
		if (careP.size() != 0) {
			ListViewData.setSince_id(((Care) careP.get(careP.size() - 1)).getCareId());
			ListViewData.setMax_id(((Care) careP.get(0)).getCareId());
		}

		dataAdapter = new GrowUpAdapter(careT, careP, this) {
			// Deleting a care reloads whichever month the list currently shows.
			@Override
			protected void deleteCare(int position) {
				loadMonthData(ListViewData.getStrYear(),ListViewData.getStrMonth());
			}
		};

		ListViewData.setAdapter(dataAdapter);
	}

	private void loadMonthData(final String strYear, final String strMonth) {
		waitingView.show();

		// m_bLoading lets only one month fetch run at a time. A call made while another is
		// loading returns here, and the running task reloads the selected month when it ends.
		if (m_bLoading) {
			return;
		}
		m_bLoading = true;

		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// careInfo is nulled before the call so a thrown exception reaches
					// onPostExecute as null and takes the failure branch.
					careInfo = null;
					careInfo = CareBiz.getCareInfoList(strYear, strMonth);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// If another month was picked while this fetch ran, the result is dropped and the
				// lock released so the recursive call can fetch the current selection.
				if (!strYear.equals(ListViewData.getStrYear()) || !strMonth.equals(ListViewData.getStrMonth())) {
					m_bLoading = false;
					loadMonthData(ListViewData.getStrYear(), ListViewData.getStrMonth());
					return;
				}
				List<BaseModel> tempT = null;
				List<BaseModel> tempP = null;
				if (careInfo != null) {

					// Groups are never null, so each loop ends holding the last creation-time
					// group, whereas setViewFliperData takes the first.
					ArrayList<List<BaseModel>> teacher = getTeacherData();
					for (int i = 0; i < teacher.size(); i++) {
						List<BaseModel> item = teacher.get(i);
						if (item != null) {
							tempT = item;
						}
					}

					ArrayList<List<BaseModel>> parents = getParentsData();
					for (int i = 0; i < parents.size(); i++) {
						List<BaseModel> item = parents.get(i);
						if (item != null) {
							tempP = item;
						}
					}

					// The teacher scale always redraws, but the parent scale, comparison number
					// and snail only change for non-zero values, so zeros leave the previous
					// display.
					if (careInfo.getTeacherScaleValue() != 0) {
						setScaleHeart(ivTeacherScaleValue,4);
					} else {
						setScaleHeart(ivTeacherScaleValue,0);
					}

					if (careInfo.getParentsScaleValue() != 0) {
						setScaleHeart(ivParentScaleValue, careInfo.getParentsScaleValue());
					}

					if (careInfo.getCompareValue() != 0) {
						tvCompareValue.setText(String.valueOf(careInfo.getCompareValue()));
					}

					if (careInfo.getMaxCompareValue() != 0 && careInfo.getCompareValue() != 0) {
						setSnailHeight(careInfo.getMaxCompareValue(), careInfo.getCompareValue());
					}

					if (tempP.size() != 0) {
						ListViewData.setSince_id(((Care) tempP.get(tempP.size() - 1)).getCareId());
						ListViewData.setMax_id(((Care) tempP.get(0)).getCareId());
					}

					// A new adapter replaces the old one on each successful load, and its delete
					// handler reloads the shown month again.
					dataAdapter = new GrowUpAdapter(tempT, tempP, getActivity()) {
						@Override
						protected void deleteCare(int position) {
							loadMonthData(ListViewData.getStrYear(),ListViewData.getStrMonth());
						}
					};

					ListViewData.setAdapter(dataAdapter);
					m_bLoading = false;
					waitingView.hide();
				} else {
					// On failure an empty adapter with a no-op delete handler is installed and
					// both ids reset to 0, so the chosen month shows no entries.
					Toast.makeText(App.getAppContext(), "加载数据失败！", Toast.LENGTH_LONG).show();
					m_bLoading = false;

					tempT = new ArrayList<BaseModel>();
					tempP = new ArrayList<BaseModel>();

					dataAdapter = new GrowUpAdapter(tempT, tempP, GrowUpGrowingTreeFragment.this) {
						@Override
						protected void deleteCare(int position) {
						}
					};

					ListViewData.setSince_id(0);
					ListViewData.setMax_id(0);
					ListViewData.setAdapter(dataAdapter);
					waitingView.hide();
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Tapping the already highlighted cell does nothing.
		if (selectedTextView == v)
			return;

		ListViewData.stopRefresh();

		// The highlight moves to the tapped cell before its text is checked.
		selectedTextView.setBackgroundColor(Color.TRANSPARENT);
		v.setBackgroundResource(R.drawable.header_bg_2014_03_17);
		selectedTextView = (TextView) v;

		String viewFlipperDate = selectedTextView.getText().toString();
		// Only text that splits into exactly two parts on '/' with both parts non-blank starts a
		// load; blank padding cells stop here.
		if (viewFlipperDate == null || viewFlipperDate.split("/").length != 2) {
			return;
		}

		String year = viewFlipperDate.split("/")[0];
		String month = viewFlipperDate.split("/")[1];
		if (year.trim().equals("") || month.trim().equals(""))
			return;

		// The list's year and month are set before loading so a running task's staleness check in
		// loadMonthData sees this choice.
		ListViewData.setStrYear(year);
		ListViewData.setStrMonth(month);

		loadMonthData(year, month);
	}

	@Override
	public void onFeedback(Intent intent) {

		String action = intent.getAction();
		if (action.equals("evmeza.action.sending.common.care")) {
			CareInfo result = (CareInfo) intent.getParcelableExtra("model");

			Care care = result.getCare();
			care.setIsEmpty(0);
			care.clone().setIsEmpty(1);

		} else if (action.equals("evmeza.action.create.common.care.ok")) {// 成功
			CareInfo result = (CareInfo) intent.getParcelableExtra("model");

			Care care = result.getCare();
			care.setIsEmpty(0);

			// Nothing is updated while careInfo has not loaded yet.
			if (result == null || result.equals("") || careInfo == null)
				return;

			// The returned counters are copied into careInfo and drawn at once, the saved draft is
			// cleared, and loadInitData then refetches everything, rebuilding the date pages and
			// list.
			careInfo.setParentsValue(result.getParentsValue());
			careInfo.setTeacherValue(result.getTeacherValue());
			careInfo.setCompareValue(result.getCompareValue());
			careInfo.setTeacherScaleValue(result.getTeacherScaleValue());
			careInfo.setParentsScaleValue(result.getParentsScaleValue());

			setScaleHeart(ivTeacherScaleValue, careInfo.getTeacherScaleValue());
			setScaleHeart(ivParentScaleValue, careInfo.getParentsScaleValue());
			tvCompareValue.setText(String.valueOf(careInfo.getCompareValue()));
			setSnailHeight(result.getMaxCompareValue(), careInfo.getCompareValue());

			AppLocalCache.saveCareDraft("");
			loadInitData();

		} else if (action.equals("evmeza.action.create.common.care.ng")) {// 失败
			if (careInfo == null)
				return;
			// A failed creation only decrements the parent count by one; nothing is redrawn.
			careInfo.setParentsValue(careInfo.getParentsValue() - 1);
		}

	}

	/**
	 * Splits careInfo's parent cares into runs of consecutive entries with equal getCtime(),
	 * starting a new group whenever the time differs from the previous entry. For times A, A, B
	 * the result is [[c1, c2], [c3]]; an empty input still yields one empty group. careInfo must
	 * be non-null.
	 */
	private ArrayList<List<BaseModel>> getParentsData() {
		List<BaseModel> parents = careInfo.getCareParents();
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();

		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < parents.size(); i++) {
			Care care = (Care) parents.get(i);

			if (strDate.equals(care.getCtime()) == false) {
				if (item != null) {
					list.add(item);
				}
				item = new ArrayList<BaseModel>();
			}

			strDate = care.getCtime();
			item.add(care);
		}

		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	/**
	 * Same grouping as getParentsData, applied to the teacher cares.
	 */
	private ArrayList<List<BaseModel>> getTeacherData() {
		List<BaseModel> teacher = careInfo.getCareTeachers();
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();

		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < teacher.size(); i++) {
			Care care = (Care) teacher.get(i);

			if (strDate.equals(care.getCtime()) == false) {
				if (item != null) {
					list.add(item);
				}
				item = new ArrayList<BaseModel>();
			}

			strDate = care.getCtime();
			item.add(care);
		}

		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	/**
	 * Places the snail and comparison text at the offset from getSnailHeight: the snail's top
	 * margin and the background bar's height both equal it, and the text sits 52dp lower, while
	 * left, right and bottom margins keep their values. The views' layout params must be
	 * LinearLayout.LayoutParams or the casts fail.
	 */
	private void setSnailHeight(int snailMaxHeight, int nCompareValue) {
		LinearLayout.LayoutParams paramsGrowupSnail = (LinearLayout.LayoutParams) ivGrowupSnail.getLayoutParams();
		int nGrowupSnailMarginLeft = paramsGrowupSnail.leftMargin;
		int nGrowupSnailMarginTop = paramsGrowupSnail.topMargin;
		int nGrowupSnailMarginRight = paramsGrowupSnail.rightMargin;
		int nGrowupSnailMarginBottom = paramsGrowupSnail.bottomMargin;

		LinearLayout.LayoutParams paramsGrowupCompareValue = (LinearLayout.LayoutParams) tvCompareValue
				.getLayoutParams();
		int nGrowupCompareValueLeft = paramsGrowupCompareValue.leftMargin;
		int nGrowupCompareValueTop = paramsGrowupCompareValue.topMargin;
		int nGrowupCompareValueRight = paramsGrowupCompareValue.rightMargin;
		int nGrowupCompareValueBottom = paramsGrowupCompareValue.bottomMargin;

		LinearLayout.LayoutParams paramsGrowupBackgroupBar = (LinearLayout.LayoutParams) ivGrowupBackgroupBar
				.getLayoutParams();
		int nHeight = getSnailHeight(snailMaxHeight, nCompareValue);

		nGrowupSnailMarginTop = nHeight;
		nGrowupCompareValueTop = nHeight + DensityUtil.dip2px(getActivity(), 52);

		paramsGrowupBackgroupBar.height = nHeight;

		paramsGrowupSnail.setMargins(nGrowupSnailMarginLeft, nGrowupSnailMarginTop, nGrowupSnailMarginRight,
				nGrowupSnailMarginBottom);
		ivGrowupSnail.setLayoutParams(paramsGrowupSnail);

		ivGrowupBackgroupBar.setLayoutParams(paramsGrowupBackgroupBar);

		paramsGrowupCompareValue.setMargins(nGrowupCompareValueLeft, nGrowupCompareValueTop, nGrowupCompareValueRight,
				nGrowupCompareValueBottom);
		tvCompareValue.setLayoutParams(paramsGrowupCompareValue);

	}

	/**
	 * Returns a top offset in pixels, so a larger comparison value gives a smaller offset and a
	 * higher snail. The base is screen height plus 83dp; at or below SNAILMINHEIGHT the offset is
	 * half the base, at or above the maximum it is 83dp minus 53 px, and between them it drops by
	 * a fixed step per point. If the base is 2169, 83dp is 249 px and the maximum is 10, the start
	 * is 2169 - 1084 = 1085, the step (1085 - 249) / 10 = 83, and a value of 4 gives 1085 - 332 =
	 * 753.
	 */
	private int getSnailHeight(int snailMaxHeight, int nCompareValue) {

		int nInitScreenHeight = App.screenHeight + DensityUtil.dip2px(getAct(), 83);
		int nHeight = nInitScreenHeight - (nInitScreenHeight / 2);

		if (nCompareValue <= SNAILMINHEIGHT) {
			nHeight = nInitScreenHeight / 2;
		} else if (nCompareValue >= snailMaxHeight) {
			nHeight = DensityUtil.dip2px(getActivity(), 83) - 53;
		} else {
			// This branch is only reached when 0 < nCompareValue < snailMaxHeight, so the divisor
			// is positive.
			int nStep = (nInitScreenHeight - nInitScreenHeight / 2 - DensityUtil.dip2px(getActivity(), 83))
					/ snailMaxHeight;
			int nCount = nCompareValue - SNAILMINHEIGHT;
			nHeight = nHeight - (nStep * nCount);
		}

		return nHeight;
	}

	/**
	 * Values 1 to 4 pick growup_scale_2 to growup_scale_5; every other value, including 0 and
	 * negatives, shows growup_scale_1.
	 */
	private void setScaleHeart(ImageView view, int scaleHeart) {
		switch (scaleHeart) {
		case 1:
			view.setImageResource(R.drawable.growup_scale_2);
			break;
		case 2:
			view.setImageResource(R.drawable.growup_scale_3);
			break;
		case 3:
			view.setImageResource(R.drawable.growup_scale_4);
			break;
		case 4:
			view.setImageResource(R.drawable.growup_scale_5);
			break;
		default:
			view.setImageResource(R.drawable.growup_scale_1);
			break;
		}

	}

	@Override
	public void autoRefresh() {
	}

	@Override
	protected int getContentViewID() {
		return R.layout.growup_time_line_new;
	}

	// 友盟相关
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("cn.evmeza.ui.growup.growUpGrowingTreeTab");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.growup.growUpGrowingTreeTab");
		// Pausing the tab also resets the shared audio player instance.
		ZYAudioPlayer.getInstance().resetPlayer();
	}

	@Override
	public void onDestroyView() {
		// The null check and clearing keep a second call from unregistering twice, which would
		// throw IllegalArgumentException.
		if (receiver != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding or showing this tab also resets the audio player.
		ZYAudioPlayer.getInstance().resetPlayer();
	}

}
