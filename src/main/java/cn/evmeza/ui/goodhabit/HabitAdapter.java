/*
 * Renders each habit row with its name, a sign-in mark and a summary line of start date, days kept
 * and beat percentage, and wires two row actions. Tapping a row opens HabitSignInActivity for that
 * habit. Tapping the give-up text asks for confirmation, then runs a background give-up call; on
 * success it broadcasts the give-up action that HabitFragment listens for to reload the list. The
 * row's habit travels through view tags, and setWaitingView must be called before any give-up is
 * confirmed.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.ui.fragment.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class HabitAdapter extends ZYAdapter {

	/**
	 * Resource IDs used as View tag keys; the holder key and the listener key are distinct IDs, so
	 * one row view can carry both its ViewHolder and its GoodHabit.
	 */
	public final static int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public final static int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public final static int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	public final static int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
	/**
	 * Shown while a give-up request runs and hidden when it ends; it stays null until
	 * setWaitingView is called.
	 */
	private WaitingView waitingView;
	public HabitAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public HabitAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Recycled rows reuse the ViewHolder stored under the app_name key, so each inflated row
		// runs findViewById only once.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.habit_list_item, null);
			vh = new ViewHolder();
			vh.btnHabitName = (TextView) convertView.findViewById(R.id.tvHabitName);
			vh.tvHabitInfo = (TextView) convertView.findViewById(R.id.tvHabitInfo);
			vh.btnSignInOk = (Button) convertView.findViewById(R.id.btnSignInOk);
			vh.tvGiveUp = (TextView) convertView.findViewById(R.id.tv_give_up);
			convertView.setTag(R.string.app_name, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(R.string.app_name);
		}
		// bind data
		GoodHabit goodHabit = (GoodHabit) baseModelList.get(position);
		vh.btnHabitName.setText(goodHabit.getHabitName());
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if(goodHabit.getIsSignin() == 1){
			vh.btnSignInOk.setVisibility(View.VISIBLE);
		}else{
			vh.btnSignInOk.setVisibility(View.INVISIBLE);
		}
		
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// The stored begin time is multiplied by 1000 before formatting, and the L suffix makes
		// the product a long; for example, 1,500,000,000 becomes 1,500,000,000,000 ms.
		long startDay = goodHabit.getBeginTime()*1000L;
		
		String signInDays = String.valueOf(goodHabit.getSignInDays());
		String totalDays = String.valueOf(goodHabit.getTotalDays());
		// The percentage is wrapped in a blue font tag, which Html.fromHtml below turns into a
		// colored span.
		String beatPersent = "<font color='#0099ff'>"+goodHabit.getBeatPercent() + "</font>";
		
		vh.tvHabitInfo.setText(Html.fromHtml("起始"+sdf.format(startDay) +" , 共坚持"+ signInDays+"天/"+totalDays+"天你已击败"+   beatPersent +"的小伙伴。"));
		// All rows share these listeners. The tags set right after tell a listener which habit the
		// tapped row shows, and they are reset on every bind because rows are recycled.
		vh.tvGiveUp.setOnClickListener(giveUpListener);
		vh.tvGiveUp.setTag(goodHabit);
		convertView.setOnClickListener(convertViewListener);
		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, goodHabit);
		return convertView;
	}

	public class ViewHolder {
		public TextView btnHabitName, tvHabitInfo, tvGiveUp;
		public Button btnSignInOk;
	}
	
	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the GoodHabit that getView stored under CONVERT_VIEW_LISTENER_TAG. The cast
			// below requires the context to be an Activity.
			GoodHabit goodHabit = (GoodHabit) v.getTag(R.string.sending_weibo);

			Intent i = new Intent(context, HabitSignInActivity.class);
			i.putExtra("goodHabit", goodHabit);
			ActivityUtil.startActivityForResult((Activity) context, i, 30);
		}
	};
	
	View.OnClickListener giveUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The give-up text's plain tag holds the habit set in getView. It is final so the
			// confirm callback can capture it.
			final GoodHabit goodHabit = (GoodHabit) v.getTag();
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("放弃习惯");
			alertDialog.setMessage("确定要放弃这么好的习惯吗？");
			// The cancel button does nothing beyond letting the dialog close.
			alertDialog.setButton2("取消", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			alertDialog.setButton3("确定", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HabitAdapter.this.giveUp(goodHabit);
				}
			});
			
			alertDialog.show();
		}
	};
	
	/**
	 * Shows the waiting view and calls GoodHabitBiz.giveUpHabit with the habit's insist ID in the
	 * background. It then hides the view and shows a toast with the outcome.
	 */
	private void giveUp(final GoodHabit goodHabit){
		waitingView.show();
		new EasyLocalTask<Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Stays null when either exception is caught, and onPostExecute treats null as a
				// failure, the same as false.
				Boolean b = null;
				try {
					b = GoodHabitBiz.giveUpHabit(goodHabit.getInsistId());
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
				if (result != null && result) {
					Toast.makeText(context, "放弃成功", Toast.LENGTH_SHORT).show();
					// The broadcast carries no extras; receivers only need the action to reload.
					Intent giveUp = new Intent();
        			giveUp.setAction("evmeza.action.give.up.habit");
        			context.sendBroadcast(giveUp);
				} else {
					Toast.makeText(context, "放弃失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}
}
