/*
 * Runs the care tab: a live-class entry, a list of campus activities, and a header that rotates
 * unpublished class-teacher prompts. onActivityCreated binds the views and starts two background
 * loads whose results are applied on the main thread; an empty or failed prompt load leaves the
 * plain title showing. The live entry launches an external player through an implicit intent, or
 * offers to download and install it while posting progress notifications. The header rotation uses
 * a single-thread scheduler that advances a shared index and a Handler that applies it, and
 * onDestroyView stops both.
 */
package cn.evmeza.ui.care;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.HttpUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.CareCampusActivityBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.CareCampusActivity;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.CareMoreOperationUtil;
import cn.evmeza.util.NetworkFileUtil;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.WebAct;
import cn.evmeza.util.ui.image.ImageHolder;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class VideoFragment extends BaseTabFragment implements View.OnClickListener {
	private BizDataAsyncTask<File> apkDownloadTask;
	private ListView listViewCampusActivity;
	private RelativeLayout tvCenterTitle;
	private List<BaseModel> careCampusActivityList;// 校园活动列表
	private CareCampusActivityAdapter careCampusActivityAdpter;// 校园活动适配器
	/**
	 * Used as a View.setTag key, which must be an app resource id, so a string resource id serves
	 * as the key.
	 */
	public final static int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	private LinearLayout llVideoLive;
	private LinearLayout llCareMessageMarquee;// 跑马灯
	private AutoTextView autoTextView;// 跑马灯组件
	private List<String> listMessage;// 保存班主任建议跑马灯列表
	/**
	 * Written by ScrollTask on the scheduler thread and read by handler on its looper; the modulo
	 * in ScrollTask keeps it inside the list.
	 */
	private int currIndex = 0;// 当前文本索引
	private ScheduledExecutorService scheduledExecutorService;// 定时任务

	@Override
	protected int getContentViewID() {
		return R.layout.video;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init must run first, because it finds the marquee and title views that
		// initMarqueeTextView's onPostExecute toggles.
		init();

		initMarqueeTextView();

	}

	private void initMarqueeTextView() {
		// 有未发布的班主任建议时显示跑马灯，否则显示标题
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Any of the three exceptions is swallowed and leaves listMessage as it was,
					// which is null on the first load, so the title branch below is chosen.
					listMessage = CareBiz.GetNotPublishPrompt();

				} catch (BizFailure e) {
				} catch (JSONException e) {
				} catch (ZYException e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Rotation starts only when there is at least one message, which ScrollTask needs
				// because it takes the index modulo the list size.
				if (listMessage != null && listMessage.size() != 0) {
					llCareMessageMarquee.setVisibility(View.VISIBLE);
					tvCenterTitle.setVisibility(View.GONE);
					// 自动轮播文本的开始
					AutoTextRotation();
				} else {
					llCareMessageMarquee.setVisibility(View.GONE);
					tvCenterTitle.setVisibility(View.VISIBLE);
				}

			}
		}.execute();

	}

	private void init() {
		llVideoLive = (LinearLayout) findViewById(R.id.ll_video_live);
		llCareMessageMarquee = (LinearLayout) findViewById(R.id.ll_care_message_marquee);
		tvCenterTitle = (RelativeLayout) findViewById(R.id.center_title);
		autoTextView = (AutoTextView) findViewById(R.id.autoTextView);
		llVideoLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 展示课堂直播页
				String strCameraCode = App.getCurrentUser()
						.getDefaultOrganization().getCameraCode();
				String strCameraUrl = App.getCurrentUser()
						.getDefaultOrganization().getCameraUrl();
				// Both the camera code and the camera URL must be non-empty; otherwise a message
				// goes through App.Logger.t and nothing launches.
				if (strCameraCode == null || strCameraCode.length() == 0
						|| strCameraUrl == null || strCameraUrl.length() == 0) {

					App.Logger.t(VideoFragment.this.getActivity(), "没有摄像头设备");
					return;
				}
				try {
					// Probes for the player package: NameNotFoundException means it is absent, so
					// the user is asked to download it and the launch is skipped.
					VideoFragment.this.getActivity().getPackageManager()
							.getApplicationInfo("com.gd",
									PackageManager.GET_UNINSTALLED_PACKAGES);
				} catch (PackageManager.NameNotFoundException e) {
					VideoFragment.this.downLiveApk();
					return;
				}

				// 使用隐示意图调用课堂直播apk
				Intent intent = new Intent("cn.com.rihvision");
				// The camera code fills CMSIP and the camera URL fills ChannelID; the other values
				// are the same for every launch.
				Bundle bundle = new Bundle();
				// CMSIP (string):CMS的IP地址
				// ChannelID (string):视频编号
				// CodeType (int):直播码流
				// IsTranscoder (bool):True 通过cms转码 False不经cms转码码，仅直播主码流
				// QualityLevel (int):转码时选择的码率
				// CMSPort (int):CMS端口号
				bundle.putString("CMSIP", strCameraCode);
				bundle.putString("ChannelID", strCameraUrl);
				bundle.putInt("CodeType", 1);
				bundle.putBoolean("IsTranscoder", false);
				bundle.putInt("QualityLevel", 1);
				bundle.putInt("CMSPort", 27000);
				intent.putExtras(bundle);
				VideoFragment.this.startActivity(intent);
			}
		});
		listViewCampusActivity = (ListView) findViewById(R.id.listviewCampusActivity);
		UpdateList();// 更新校园活动列表
	}

	private void downLiveApk() {
		// downloadApk runs only from onOk of this dialog.
		new PromptOkCancel(VideoFragment.this.getActivity()) {
			@Override
			protected void onOk() {
				VideoFragment.this.downloadApk();
			}
		}.show(R.string.prompt, R.string.confirm_download_live_apk);
	}

	/**
	 * 下载Apk
	 */
	private void downloadApk() {
		// doExecute downloads LIVE_APK_URL into the evmeza folder of EXT_STORAGE_ROOT as
		// APK_NAME_FOR_LIVE and reports progress to ApkDownloadCallback. An IOException becomes a
		// ZYException so it reaches onExecuteException, and a finished file goes to
		// NetworkFileUtil.installApk.
		apkDownloadTask = new BizDataAsyncTask<File>() {
			@Override
			protected File doExecute() throws ZYException, BizFailure {
				File file = new File(AppConfig.EXT_STORAGE_ROOT
						+ File.separator + "evmeza",
						AppConfig.APK_NAME_FOR_LIVE);
				try {
					HttpUtil.downloadFile(AppConfig.LIVE_APK_URL, file,
							new ApkDownloadCallback());
				} catch (IOException e) {
					throw new ZYException("download apk failure");
				}

				return file;
			}

			@Override
			protected void onExecuteSucceeded(File result) {
				// 安装apk文件
				NetworkFileUtil.installApk(VideoFragment.this.getActivity(),
						result);
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				App.Logger.t(VideoFragment.this.getActivity(),
						R.string.msg_live_apk_detect_exception);
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				App.Logger.t(VideoFragment.this.getActivity(),
						R.string.msg_live_apk_detect_exception);
			}
		};
		apkDownloadTask.execute();
	}

	/**
	 * 实现ApkDownloadCallback接口以显示下载进度
	 */
	private class ApkDownloadCallback implements HttpUtil.IDownloadCallback {
		private NotificationManager updateNotificationManager = null;
		private Notification updateNotification = null;
		private Intent updateIntent = null;
		private PendingIntent updatePendingIntent = null;

		/**
		 * 
		 * 下载进度
		 * 
		 * currentSize : 当前已下载数据大小(字节)
		 * 
		 * totalSize : 网络文件总大小(字节)
		 */
		@Override
		public void onProgress(long currentSize, long totalSize) {
			// Each progress call builds a fresh Notification and posts it under id 0, so it
			// replaces the previous one instead of stacking.
			updateNotificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			updateNotification = new Notification();

			// 新建Intent设置点击notification响应的activity
			updateIntent = new Intent(Intent.ACTION_VIEW);
			updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			updateIntent
					.setType("application/vnd.android.package-archive");
			updatePendingIntent = PendingIntent.getActivity(getActivity(), 0,
					updateIntent, 0);

			updateNotification.icon = R.drawable.about_icon;
			updateNotification.tickerText = "开始下载";
			if (currentSize != totalSize) {
				// Multiplies before dividing, in long arithmetic, so precision holds: 512000 of
				// 2048000 bytes gives 51200000 / 2048000 = 25, shown as 25%. When both sizes are
				// equal, including both zero, the else branch shows completion and no division
				// happens.
				int percent = (int) (currentSize * 100 / totalSize);
				updateNotification
						.setLatestEventInfo(getActivity(), "正在下载",
								percent + "%", null);
			} else {
				// FLAG_AUTO_CANCEL removes the completion notification when the user taps it.
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(getActivity(), "下载完成",
						"100%", updatePendingIntent);
			}
			updateNotificationManager.notify(0, updateNotification);
		}
	}

	@Override
	public void autoRefresh() {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * 更新校园活动列表
	 */
	private void UpdateList() {
		// 异步获取数据
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Failures are swallowed and leave careCampusActivityList unchanged, so
					// onPostExecute then builds no new adapter.
					careCampusActivityList = CareCampusActivityBiz
							.retrieveCareCampusActivitys();
				} catch (BizFailure e) {
				} catch (ZYException e) {
				}
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careCampusActivityList != null) {
					careCampusActivityAdpter = new CareCampusActivityAdapter(
							careCampusActivityList, VideoFragment.this);
				}
				// Checked separately, so a failed reload keeps any adapter from an earlier load
				// bound to the list, while a failed first load leaves the list with no adapter.
				if (careCampusActivityAdpter != null) {
					listViewCampusActivity.setAdapter(careCampusActivityAdpter);
				}
			}

		}.execute();
	}

	/**
	 * 动态更新校园活动列表
	 */
	private class CareCampusActivityAdapter extends ZYAdapter {
		/**
		 * 从Context调用
		 * 
		 * @param baseModels
		 * @param context
		 */
		public CareCampusActivityAdapter(List<BaseModel> baseModels,
				Context context) {
			super(baseModels, context);
		}

		/**
		 * 从Fragment调用
		 * 
		 * @param baseModels
		 * @param baseFragment
		 */
		public CareCampusActivityAdapter(List<BaseModel> baseModels,
				BaseFragment baseFragment) {
			super(baseModels, baseFragment);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Holder reuse: a new row inflates the layout and stores a ViewHolder under
			// CONVERT_VIEW_HOLDER_TAG, and a recycled row reads it back, so both paths must use
			// the same key.
			if (convertView == null) {

				convertView = View.inflate(context,
						R.layout.care_campus_activity_item, null);
				vh = new ViewHolder();
				vh.ivVideoLogo = (ImageView) convertView
						.findViewById(R.id.iv_video_logo);
				vh.tvVideoName = (TextView) convertView
						.findViewById(R.id.tv_video_name);
				vh.tvOrgName = (TextView) convertView
						.findViewById(R.id.tv_org_name);
				vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				vh.ivCareShare = (ImageView) convertView
						.findViewById(R.id.iv_care_share);

				convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
			} else {
				vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);

			}
			// Assumes every model in the list is a CareCampusActivity; any other type fails this
			// cast.
			final CareCampusActivity careCampusActivity = (CareCampusActivity) baseModelList
					.get(position);
			// The logo and video addresses are the configured base URLs with the item's stored
			// value appended.
			String strLogoUrl = AppConfig.CARE_CAMPUS_ACTIVITY_LOGO_URL
					+ careCampusActivity.getCareCampusActivityLogo();
			ImageHolder.setAvatar(vh.ivVideoLogo, strLogoUrl);
			vh.tvOrgName.setText(careCampusActivity.getCareCampusActivityOrgName());
			vh.tvTime.setText(careCampusActivity.getCareCampusActivityTime());
			vh.tvVideoName.setText(careCampusActivity.getCareCampusActivityName());
			final String strVideoUrl = AppConfig.CARE_CAMPUS_ACTIVITY_VIDEO_URL
					+ careCampusActivity.getCareCampusActivityUrl();
			// Listeners are set again on every bind, so a recycled row opens and shares the item
			// now at this position, not the one it showed first.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(VideoFragment.this.getActivity(),
							WebAct.class);
					i.putExtra("url", strVideoUrl);
					i.putExtra("title", "校园活动");
					ActivityUtil.startActivity(VideoFragment.this.getActivity(), i);
				}
			});
			vh.ivCareShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The waiting view comes from the fragment when the adapter was built with
					// one; otherwise the context must be a BaseAct for the cast to succeed.
					WaitingView waitingView = null;
					/**
					 * 判断当前是Fragment还是Activity
					 */
					if (baseFragment != null) {
						// 通过调用做的WaitView(调用是Fragment，则到此)
						waitingView = baseFragment.getWaitView();
					} else {
						// 通过调用做的WaitView(调用是Activity，则到此)
						waitingView = ((BaseAct) context).getWaitingView();
					}
					CareMoreOperationUtil.showMoreOperationDialog(context, waitingView,careCampusActivity);
				}
			});
			return convertView;

		}
	}

	private class ViewHolder {
		ImageView ivVideoLogo;
		TextView tvVideoName;
		TextView tvOrgName;
		TextView tvTime;
		ImageView ivCareShare;
	}

	/**
	 * 自动轮播文本的开始
	 */
	private void AutoTextRotation() {
		// 创建一个线程池，该线程池可安排在给定延迟后运行命令或者定期地执行
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 该方法可以实现定时文本轮播过程。
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
	}

	/**
	 * 文本执行滚动的任务
	 */
	private class ScrollTask implements Runnable {

		/**
		 * Runs on the scheduler thread, first after 1 s and then every 3 s. With three messages
		 * the index goes 0 to 1 to 2 to 0, so the first text shown is the second message, and a
		 * single message keeps index 0. The text change itself is sent to handler rather than done
		 * here.
		 */
		public void run() {
			synchronized (autoTextView) {
				// 获取当前索引
				currIndex = (currIndex + 1) % listMessage.size();
				// 发送子线程切换文本的消息
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * Define handler to perform switch animation views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that created the fragment: it calls next on
		// autoTextView, then shows the message at currIndex as it stands when the message is
		// handled.
		public void handleMessage(Message message) {
			// 执行文本切换过程
			autoTextView.next();
			// 设置文本内容
			autoTextView.setText(listMessage.get(currIndex));
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("cn.evmeza.ui.care.careFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("cn.evmeza.ui.care.careFragment");
	}

	@Override
	public void onDestroyView() {
		// The scheduler is stopped before the handler queue is cleared, so no rotation message is
		// posted after the queue is emptied; shutdownNow also interrupts a task that is running.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
			scheduledExecutorService = null;
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}



}
