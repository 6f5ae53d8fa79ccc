/*
 * Shows one category of posts as an auto-advancing image banner of special topics, with dot
 * indicators and a caption, above a list of normal posts. init reads the category from the
 * launching intent and wires the views, then UpdateList loads the data on a background task. Its
 * result feeds initViewPager for the banner, a new ShowEduAdapter for the list, and imageRotation
 * for the auto-advance. ScrollTask and the page listener share currentItem, and the handler turns
 * it into a pager move. Actions delivered to onFeedback edit showEduList in place as posts are
 * sent, fail or gain replies.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduInfo;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.util.ui.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class ShowEduListAct extends BaseReceiverFragmentAct implements
		OnClickListener {

	private Button btnPublish;

	private ViewPager viewPagerShowEduOfficial;
	private List<View> listViewDots;

	private List<BaseModel> listShowEduTopic;
	private TextView tvShowEduOfficialTitle;
	private LinearLayout llDots;
	private LinearLayout llBelow;

	private String showEduCategory;

	protected WaitingView waitingView;

	private BizDataAsyncTask<ShowEduInfo> updateContactsTask;

	private ShowEduListView lvShowEdu;
	private ShowEduAdapter adapter;

	private List<BaseModel> showEduList;

	/**
	 * Banner page index: ScrollTask writes it on the scheduler thread, onPageSelected writes it on
	 * the UI thread, and the handler reads it.
	 */
	private int currentItem = 0;
	/**
	 * Passed by UpdateList to retrieveShowEdus; nothing in this class changes it from 0.
	 */
	private int maxid = 0;

	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Built while the activity is constructed, so its messages run on that thread, which lets
	 * ScrollTask request a page change from its background thread; the message carries no data
	 * because the target comes from currentItem.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPagerShowEduOfficial.setCurrentItem(currentItem);
		}

	};

	private TextView tvTopic;

	/**
	 * Static, so every instance of this screen shares one loader.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_edu_list);
		init();
	}

	/**
	 * Builds one page and one dot per special topic in list order, so index i of the pager,
	 * listViewDots and listShowEduTopic always names the same topic; with no topics it returns
	 * early and the banner stays hidden.
	 */
	private void initViewPager() {
		if (listShowEduTopic == null || listShowEduTopic.size() == 0) {
			return;
		}

		List<ImageView> imageShowEduOfficial = new ArrayList<ImageView>();
		listViewDots = new ArrayList<View>();
		llBelow.setVisibility(View.VISIBLE);
		// Clears dots from an earlier load so a reload does not stack a second set.
		llDots.removeAllViews();

		// Dots are 5dp square with a 1.5dp left gap, converted to pixels for this screen's
		// density.
		int size = DensityUtil.dip2px(this, 5);
		LayoutParams lpLayoutParams = new LayoutParams(size, size);
		int margin = DensityUtil.dip2px(this, (float) 1.5);
		lpLayoutParams.setMargins(margin, 0, 0, 0);
		for (int i = 0; i < listShowEduTopic.size(); i++) {
			final ShowEdu showEdu = (ShowEdu) listShowEduTopic.get(i);

			ImageView imageView = new ImageView(ShowEduListAct.this);
			// A topic without an image still gets a page, left blank, so page and dot counts stay
			// equal.
			if (showEdu.getTopicImg() != null) {
				imageLoader.loadOriginalImage(showEdu.getTopicImg()
						.getThumbMiddleUrl(), imageView);
			}

			imageView.setScaleType(ScaleType.FIT_XY);
			imageShowEduOfficial.add(imageView);

			View view = View.inflate(ShowEduListAct.this,
					R.layout.show_edu_dot, null);
			// The first dot starts focused and the caption shows the first topic, matching the
			// pager's initial page 0 and the listener's oldPosition of 0.
			if (i == 0) {
				view.setBackgroundResource(R.drawable.dot_focused);
				tvShowEduOfficialTitle.setText(showEdu.getTopic());
			}

			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ShowEduListAct.this, ShowEduDetailAct.class);
					// Request code 33 is used, but onActivityResult only defers to super, so any
					// result is ignored here.
					i.putExtra("showedu", showEdu);
					ActivityUtil.startActivityForResult(ShowEduListAct.this, i,
							33);
				}
			});
			llDots.addView(view, lpLayoutParams);
			listViewDots.add(view);

		}
		// The pager reference is first assigned here rather than in init.
		viewPagerShowEduOfficial = (ViewPager) findViewById(R.id.vp_show_edu_official);

		viewPagerShowEduOfficial
				.setAdapter(new ShowEduOfficialAdapter(imageShowEduOfficial));

		viewPagerShowEduOfficial
				.setOnPageChangeListener(new MyPageChangeListener());
	}

	private void init() {

		waitingView = getWaitingView();

		// The same category string labels the header and is given to the list view so that its own
		// refreshes query this category.
		showEduCategory = getIntent().getStringExtra("showeducategory");
		tvTopic = (TextView) findViewById(R.id.tv_topic);
		tvTopic.setText(ShowEduCategory.GetShowEduCategoryName(showEduCategory));
		tvShowEduOfficialTitle = (TextView) findViewById(R.id.tv_show_edu_title);
		llDots = (LinearLayout) findViewById(R.id.ll_dots);
		llBelow = (LinearLayout) findViewById(R.id.ll_show_edu_below);
		// Hidden until initViewPager finds at least one topic.
		llBelow.setVisibility(View.GONE);
		btnPublish = (Button) findViewById(R.id.btn_publish);
		lvShowEdu = (ShowEduListView) findViewById(R.id.lv_showedu);
		lvShowEdu.setShowEduCategory(showEduCategory);

		findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						finishWithAnim();
					}
				});
		UpdateList();
	}

	/**
	 * Loads the first page on a background thread, then rebuilds the banner and list on the UI
	 * thread.
	 */
	private void UpdateList() {
		waitingView.show();
		new EasyLocalTask<Void, ShowEduInfo>() {

			@Override
			protected ShowEduInfo doInBackground(Void... params) {
				try {
					// Opening a category clears its new-topic count.
					ShowEduBiz.UpdateStatCountSign(showEduCategory);
					return ShowEduBiz.retrieveShowEdus(showEduCategory, maxid);
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				// Both exception types are printed and turned into null, which onPostExecute
				// treats as a failed load by only hiding the waiting view.
				return null;
			}

			@Override
			protected void onPostExecute(ShowEduInfo result) {
				super.onPostExecute(result);
				if (result == null) {
					waitingView.hide();
				} else {
					// The publish button is wired only after a successful load, so before that
					// tapping it does nothing.
					btnPublish.setOnClickListener(ShowEduListAct.this);

					listShowEduTopic = result.getListSpecialTopic();
					// The banner is rebuilt before imageRotation so the scheduler starts with the
					// new topic list.
					initViewPager();

					showEduList = result.getListNormalTopic();
					// A fresh adapter replaces any earlier one, and onFeedback updates this newest
					// one.
					adapter = new ShowEduAdapter(showEduList, ShowEduListAct.this);

					lvShowEdu.setAdapter(adapter);
					imageRotation();
					waitingView.hide();
				}
			}

		}.execute();
	}

	@Override
	public void onFeedback(Intent intent) {
		String action = intent.getAction();
		// Four actions are handled; any other action is ignored.
		if (action.equals("evmeza.action.sending.common.showedu")) {
			ShowEdu result = (ShowEdu) intent.getParcelableExtra("model");
			// A post being sent is shown at the top at once and the list scrolls to it.
			showEduList.add(0, result);
			adapter.notifyDataSetChanged();
			lvShowEdu.setSelection(0);
		} else if (action.equals("evmeza.action.create.common.showedu.ok")) {
			// After a successful create, both drafts are cleared and the whole list is reloaded,
			// so the server's copy replaces the local one.
			AppLocalCache.saveShowEduDraft("");
			AppLocalCache.saveShowEduTopicDraft("");

			UpdateList();

		} else if (action.equals("evmeza.action.create.common.showedu.ng")) {
			ShowEdu result = (ShowEdu) intent.getParcelableExtra("model");
			// remove(Object) matches through ShowEdu.equals, so the entry removed is whichever one
			// equals the returned model.
			showEduList.remove(result);
			adapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.showedureply.ok")) {
			ShowEduReply result = (ShowEduReply) intent
					.getParcelableExtra("model");

			if (result == null) {
				return;
			}

			// Replies to special topics are skipped, since only normal posts are in showEduList.
			if (result.getShowEdu().getIsTopic()) {
				return;
			}

			// A probe carrying only the id is used for indexOf, which matches through
			// ShowEdu.equals.
			ShowEdu showEduTemp = new ShowEdu();
			showEduTemp.setShowEduId(result.getShowEduId());

			int index = showEduList.indexOf(showEduTemp);
			if (index < 0) {
				return;
			}

			ShowEdu showEduOld = (ShowEdu) showEduList.get(index);

			showEduOld.setShowEduId(result.getShowEduId());
			// Uses the sent "replycount" if present, otherwise adds one; for example a post with 4
			// replies and no extra shows 5.
			int n = intent.getIntExtra("replycount",
					showEduOld.getShowEduReplyCount() + 1);
			showEduOld.setShowEduReplyCount(n);

			showEduList.set(index, showEduOld);

			adapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onClick(View v) {
		// Only the publish button is routed here; the created post comes back through onFeedback
		// actions.
		switch (v.getId()) {
		case R.id.btn_publish:
			Intent intent = new Intent(this, CreateShowEduAct.class);
			intent.putExtra("showeducategory", showEduCategory);
			ActivityUtil.startActivity(this, intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Another loader built on BizDataAsyncTask: it fetches without maxid and rebuilds the banner
	 * and list, but unlike UpdateList it does not call imageRotation.
	 */
	private void retrieveShowEduList() {
		waitingView.show();
		updateContactsTask = new BizDataAsyncTask<ShowEduInfo>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ShowEduInfo doExecute() throws ZYException, BizFailure {
				ShowEduInfo result = null;
				try {
					result = ShowEduBiz.retrieveShowEdus(showEduCategory);
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onExecuteSucceeded(ShowEduInfo result) {

				listShowEduTopic = result.getListSpecialTopic();
				initViewPager();

				showEduList = result.getListNormalTopic();

				adapter = new ShowEduAdapter(result.getListNormalTopic(),
						ShowEduListAct.this);

				lvShowEdu.setAdapter(adapter);

			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The waiting view is hidden before super runs, after success, exception or
				// failure alike.
				waitingView.hide();
				super.onPostExecute(result);
			}

		};
		updateContactsTask.execute();
	}

	/**
	 * The pages are the prebuilt ImageViews themselves: instantiateItem adds a view and returns
	 * that same view, so isViewFromObject can compare by identity, and destroyItem removes it
	 * again.
	 */
	private class ShowEduOfficialAdapter extends PagerAdapter {
		private List<ImageView> imageShowEduOfficial;

		public ShowEduOfficialAdapter(List<ImageView> imageShowEduOfficial) {
			this.imageShowEduOfficial = imageShowEduOfficial;
		}

		@Override
		public int getCount() {
			return imageShowEduOfficial.size();
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imageShowEduOfficial.get(arg1));
			return imageShowEduOfficial.get(arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so nothing reaches restoreState.
			return null;
		}

	}

	/**
	 * Remembers the focused dot so each page change updates only two dots; moving from page 2 to 3
	 * resets dot 2 to normal and focuses dot 3.
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Storing the page here lets auto-rotation continue from a page the user swiped to.
			currentItem = position;
			ShowEdu showEdu = (ShowEdu) listShowEduTopic.get(position);
			tvShowEduOfficialTitle.setText(showEdu.getTopic());
			listViewDots.get(oldPosition).setBackgroundResource(
					R.drawable.dot_normal);
			listViewDots.get(position).setBackgroundResource(
					R.drawable.dot_focused);
			oldPosition = position;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shuts down the scheduler from an earlier load so a reload does not leave two timers
	 * advancing the banner.
	 */
	private void imageRotation() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每三秒钟切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
	}

	/**
	 * Runs on the scheduler thread and changes only currentItem, leaving the pager to the handler;
	 * the index wraps, so with 4 topics page 3 is followed by (3 + 1) % 4 = 0.
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			synchronized (viewPagerShowEduOfficial) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem + 1) % listShowEduTopic.size();
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops the auto-advance while the screen is hidden; onStart does not restart it, and only
	 * imageRotation creates a new scheduler.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
