/*
 * Detail screen for one habit: it shows the habit name, lists the users who keep it through
 * GoodHabitFindDetailListView, and lets the user join by tapping the name. The habit arrives as a
 * Parcelable intent extra, and without it the screen closes at once. Joining runs
 * GoodHabitBiz.JoinHabit on a background task. On success the name is disabled, the member list
 * reloads, a broadcast goes out and ifJoin is set, so the back button reports the join to the
 * caller with result 107.
 */
package cn.evmeza.ui.goodhabit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.model.HabitInfo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GoodHabitFindDetailAct extends BaseReceiverAct implements View.OnClickListener {

	public final static int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	private GoodHabitFindDetailListView goodHabitFindListViewHabitsDetail;
	private GoodHabit goodHabit;
	private Button btn_back;
	/**
	 * Set only after a successful join. The back button turns it into the join extra, "1" or "0".
	 */
	private boolean ifJoin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局管理器
		this.setContentView(R.layout.good_habit_find_detail);
		ifJoin = false;
		// 分析启动该Activity的Intent是否包含传过来的习惯数据
		Intent habitIt = getIntent();
		if (habitIt != null && habitIt.hasExtra("goodHabit")) {
			goodHabit = habitIt.getParcelableExtra("goodHabit");
		}
		init();
	}

	private void init() {
		// Without a habit extra nothing else can be bound, so the activity finishes instead of
		// showing empty views.
		if (null == goodHabit) {
			this.finishWithAnim();
		} else {
			waitingView = (WaitingView) this.findViewById(R.id.waiting_view);
			textViewHabitNameForDetail = (TextView) this.findViewById(R.id.textViewHabitNameForDetail);
			textViewHabitNameForDetail.setText(goodHabit.getHabitName());

			btn_back = (Button) this.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.putExtra("join", ifJoin ? "1" : "0");
					// Result code 107 carries join="1" when the user joined during this visit and
					// "0" otherwise.
					setResult(107, it);
					finishWithAnim();
				}
			});
			
			// A nonzero hasinsist gives the name the same joined background and no click listener
			// as a successful join does below.
			if (goodHabit.getHasinsist() != 0) {
				textViewHabitNameForDetail.setBackgroundResource(R.drawable.habit_find_join_no);
				textViewHabitNameForDetail.setClickable(false);
				textViewHabitNameForDetail.setOnClickListener(null);
			} else {
				textViewHabitNameForDetail.setOnClickListener(this);
			}

			goodHabitFindListViewHabitsDetail = (GoodHabitFindDetailListView) this.findViewById(R.id.goodHabitFindListViewHabitsDetail);
			// The list view needs the habit id before any refresh, since both of its loads pass it
			// to getHabitInfo.
			goodHabitFindListViewHabitsDetail.setHabit_id(goodHabit.getId());
			this.infoAdapter = new InfoListAdapter(new ArrayList<BaseModel>(), this);
			goodHabitFindListViewHabitsDetail.setAdapter(infoAdapter);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewHabitNameForDetail:
			addHabit();
			break;
		case R.id.btn_back:
			finishWithAnim();
			break;
		}
	}

	protected void addHabit() {
		waitingView.show();
		 
		new EasyLocalTask<Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// b stays null when either exception is caught, and onPostExecute treats null the
				// same as false.
				Boolean b = null;
				try {
					b = GoodHabitBiz.JoinHabit(goodHabit.getId());
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				super.onPostExecute(result);
				waitingView.hide();
				if (result != null && result.booleanValue()) {
					// The behavior log entry is written only on success. It joins the
					// GOODHABIT_FIND key with the habit name and uses the current user's default
					// organization id.
					BehaviorLogBiz behaviorLogBiz =new BehaviorLogBiz();
					// 行为统计（加入了某个习惯，加入成功时插入）
					behaviorLogBiz.behavi(GoodHabitFindDetailAct.this,App.getCurrentUser().getDefaultOrgId(),(BehaviorLogKey.GOODHABIT_FIND+"-"+goodHabit.getHabitName()+"-"+goodHabit.getHabitName()));
					Toast.makeText(GoodHabitFindDetailAct.this, "加入成功", Toast.LENGTH_SHORT).show();
					textViewHabitNameForDetail.setBackgroundResource(R.drawable.habit_find_join_no);
					// The member list reloads from page 1 after the join.
					goodHabitFindListViewHabitsDetail.refreshNew();
					textViewHabitNameForDetail.setClickable(false);
					ifJoin = true;
					// This action is broadcast after every successful join, so registered
					// receivers can react to the changed habit list.
					sendBroadcast(new Intent("evmeza.action.give.up.habit"));
				} else {
					Toast.makeText(GoodHabitFindDetailAct.this, "加入失败", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	public class InfoListAdapter extends ZYAdapter {

		public InfoListAdapter(List<BaseModel> baseModels, Context context) {
			super(baseModels, context);
		}

		public InfoListAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
			super(baseModels, baseFragment);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (null == convertView) {
				convertView = View.inflate(this.context, R.layout.good_habit_find_detail_list_item, null);
				vh = new ViewHolder();
				vh.textViewSchool = (TextView) convertView.findViewById(R.id.textViewSchool);
				vh.textViewClass = (TextView) convertView.findViewById(R.id.textViewClass);
				vh.textViewUname = (TextView) convertView.findViewById(R.id.textViewUname);
				vh.textViewInsistDay = (TextView) convertView.findViewById(R.id.textViewInsistDay);

				// The holder is stored under CONVERT_VIEW_HOLDER_TAG, so recycled rows skip the
				// findViewById calls.
				convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
			} else {
				vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
			}

			// Each row is a HabitInfo showing school, organization, user name and sign-in days,
			// with the days rendered in blue through Html.fromHtml.
			HabitInfo habitInfo = (HabitInfo) this.baseModelList.get(position);
			vh.textViewSchool.setText(habitInfo.getSchoolName());
			vh.textViewClass.setText(habitInfo.getOrgName());
			vh.textViewUname.setText(habitInfo.getUname());
			String str = "<font color='#0099ff'>" + String.valueOf(habitInfo.getSignInDays()) + "</font>";
			vh.textViewInsistDay.setText(Html.fromHtml(str));
			return convertView;
		}
	}

	public class ViewHolder {
		TextView textViewSchool;
		TextView textViewClass;
		TextView textViewUname;
		TextView textViewInsistDay;
	}
	
	private WaitingView waitingView;
	// 详情页面习惯名称控件
	private TextView textViewHabitNameForDetail;
	private InfoListAdapter infoAdapter;
}
