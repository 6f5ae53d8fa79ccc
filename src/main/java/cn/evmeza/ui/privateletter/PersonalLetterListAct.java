/*
 * Shows one private-letter conversation and sends new text, voice and picture letters. Each new
 * letter is appended at once with send status 1 and handed to BackgroundJobService through the
 * bound connection; the result arrives by broadcast, and onFeedback swaps the pending entry for
 * the sent one or sets status 2, which shows a retry icon. load replaces the list from the server
 * but keeps every entry whose status is not 0. Lifecycle methods broadcast open, back, leave and
 * close actions so listeners of those IMService actions learn which group is on screen.
 */
package cn.evmeza.ui.privateletter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.IMService;
import cn.evmeza.service.job.PersonalLetterBackgroundJob;
import cn.evmeza.service.job.PersonalLetterJobParam;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.audio.ZYAudioRecorder;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.SelectPictureUtil;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信会话：一个私信组的消息，旧的在上（MessageApi/show）。发送交给 BackgroundJobService（新组 JOB_TARGET_CREATE，
 * 已有组 JOB_TARGET_REPLY；图片、语音私信由任务先上传），先显示"发送中"，personal_letter_send_ok 后换成发出的私信，send_ng 显示失败标记，点它重发。
 * extra pl_group（PLMessage；新会话的组 id 为 0，带成员和机构）。收到本组的推送私信时刷新。
 */
public class PersonalLetterListAct extends BaseReceiverAct implements View.OnClickListener {

	/**
	 * load asks once with 0 and this value; no older pages are requested.
	 */
	private static final int COUNT = 20;

	private PLMessage plGroup;
	private List<PersonalLetter> letters = new ArrayList<PersonalLetter>();
	private LetterAdapter adapter;
	private EditText edtContent;
	private ListView lvLetters;
	/**
	 * Null until onServiceConnected runs; submit treats null as a failed send rather than waiting.
	 */
	private BackgroundJobService bgJobService;
	private ZYAudioRecorder recorder = new ZYAudioRecorder();
	/**
	 * Compared with each letter's sender id to choose the right-hand layout for the user's own
	 * letters.
	 */
	private int myUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_letter_list_act);
		plGroup = getIntent().getParcelableExtra("pl_group");
		myUid = App.getCurrentUser().getId();
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		lvLetters = (ListView) findViewById(R.id.lv_msg_group);
		edtContent = (EditText) findViewById(R.id.edt_content);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send_pl).setOnClickListener(this);
		findViewById(R.id.btn_send_plus).setOnClickListener(this);
		initRecord();
		adapter = new LetterAdapter();
		lvLetters.setAdapter(adapter);
		// setAdapter runs before this check; binding, the open broadcast and loading happen only
		// with a group, and onDestroy unbinds under the same condition so the two stay paired.
		if (null == plGroup) {
			finish();
			return;
		}
		tvTitle.setText(StringUtil.isEmpty(plGroup.getTitle()) ? getString(R.string.msg_group_chat) : plGroup.getTitle());
		bindService(new Intent(this, BackgroundJobService.class), bgJobServiceConn, BIND_AUTO_CREATE);
		// 告诉推送服务：本组的会话已打开
		Intent open = new Intent(IMService.ACTION_ON_OPEN_PL_ACT);
		open.putExtra("list_id", plGroup.getGroupId());
		sendBroadcast(open);
		// A group id of 0 or less means a conversation not yet created, which has no server
		// history to load.
		if (plGroup.getGroupId() > 0) {
			load();
		}
	}

	private ServiceConnection bgJobServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bgJobService = ((BackgroundJobService.BackgroundJobBinder) service).getBackgroundJobService();
			// The flag is cleared again in onDestroy if the service is still held.
			bgJobService.setPersonalLetterListActAlive(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private void load() {
		final int listId = plGroup.getGroupId();
		new BizDataAsyncTask<List<PersonalLetter>>(waitingView) {
			@Override
			protected List<PersonalLetter> doExecute() throws ZYException, BizFailure {
				JsonElement result = PersonalLetterWeb.retrievePersonalLetters(listId, 0, COUNT);
				List<PersonalLetter> list = new ArrayList<PersonalLetter>();
				if (null != result && result.isJsonArray()) {
					for (JsonElement e : result.getAsJsonArray()) {
						try {
							list.add(new PersonalLetter(new JSONObject(e.toString()), false));
						} catch (JSONException ex) {
							App.Logger.e("PersonalLetterListAct", "bad letter " + e, ex);
						}
					}
				}
				// 看过了，本地未读清零
				PLMsgGroupSqlHelper.getInstance(PersonalLetterListAct.this).resetUnreadCount(listId);
				return list;
			}

			@Override
			protected void onExecuteSucceeded(List<PersonalLetter> result) {
				// 服务器给的新的在前，会话里旧的在上；还没发出去的留在最后
				List<PersonalLetter> unsent = new ArrayList<PersonalLetter>();
				// Example: letters [x sent, y status 2] and server reply [c, b, a] give [a, b, c,
				// y]; letters still sending or failed survive a refresh instead of vanishing.
				for (PersonalLetter pl : letters) {
					if (pl.getSendStatus() != 0) {
						unsent.add(pl);
					}
				}
				letters = new ArrayList<PersonalLetter>(result);
				Collections.reverse(letters);
				letters.addAll(unsent);
				adapter.notifyDataSetChanged();
				lvLetters.setSelection(adapter.getCount() - 1);
				// MyMessageFragmentAct reloads on this action, which lets it pick up the cleared
				// unread count.
				sendBroadcast(new Intent("evmeza.action.plmessage.has.changed"));
			}
		}.execute();
	}

	private void send() {
		String content = edtContent.getText().toString().trim();
		if (StringUtil.isEmpty(content)) {
			App.Logger.t(this, R.string.please_input_content);
			return;
		}
		// A fresh generated id is passed for each new letter; findUnsent matches send results by
		// getCacheId, so two pending letters must not share one.
		PersonalLetter pl = new PersonalLetter(plGroup.getGroupId(), StringUtil.genMinusUniqueId(),
				App.getCurrentUser(), content);
		edtContent.setText("");
		letters.add(pl);
		adapter.notifyDataSetChanged();
		lvLetters.setSelection(adapter.getCount() - 1);
		submit(pl);
	}

	/** 按住说话，松开发出语音私信 */
	private void initRecord() {
		final Button btnRecord = (Button) findViewById(R.id.btn_record);
		recorder.setRecorderListener(new ZYAudioRecorder.ZYRecorderListener() {
			@Override
			public void onUpdateMike(int voiceAmplitude) {
			}

			@Override
			public void onRemindLeftTime(int leftTime) {
			}

			@Override
			public void onRecordFinished(int recordTime, File audioFile) {
				// A voice letter has empty text and the recorded file's path; getView hides the
				// empty text view for it.
				PersonalLetter pl = new PersonalLetter(plGroup.getGroupId(), StringUtil.genMinusUniqueId(),
						App.getCurrentUser(), "");
				pl.setVoice(audioFile.getAbsolutePath());
				letters.add(pl);
				adapter.notifyDataSetChanged();
				lvLetters.setSelection(adapter.getCount() - 1);
				submit(pl);
			}
		});
		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on ACTION_DOWN keeps the following UP or CANCEL events coming to
				// this listener; if startRecord throws, only a toast is shown and the button label
				// stays unchanged.
				case MotionEvent.ACTION_DOWN:
					try {
						recorder.startRecord();
						btnRecord.setText(R.string.up_finish_record);
					} catch (IOException e) {
						App.Logger.t(PersonalLetterListAct.this, R.string.recode_fail);
					}
					return true;
				case MotionEvent.ACTION_UP:
					btnRecord.setText(R.string.down_start_record);
					recorder.stopRecord();
					return true;
				// ACTION_CANCEL, e.g. when a parent view takes over the touch, goes to
				// cancelRecord instead of stopRecord.
				case MotionEvent.ACTION_CANCEL:
					btnRecord.setText(R.string.down_start_record);
					recorder.cancelRecord();
					return true;
				default:
					return false;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SelectPictureUtil.REQUEST_SDCARD_PIC && resultCode == SelectPictureUtil.RESULT_SELECTED) {
			// 图片私信：先上传图片（任务里），再发出
			ImageInFolder image = data.getParcelableExtra("selected_image_list");
			PersonalLetter pl = new PersonalLetter(plGroup.getGroupId(), StringUtil.genMinusUniqueId(),
					App.getCurrentUser(), "");
			pl.setPic(image.getPath());
			letters.add(pl);
			adapter.notifyDataSetChanged();
			lvLetters.setSelection(adapter.getCount() - 1);
			submit(pl);
		}
	}

	private void submit(PersonalLetter pl) {
		// Without a bound service the letter is marked failed (2) at once; tapping its failure
		// icon calls submit again, which succeeds once the service has connected.
		if (null == bgJobService) {
			pl.setSendStatus(2);
			adapter.notifyDataSetChanged();
			return;
		}
		pl.setSendStatus(1);
		PersonalLetterJobParam param = new PersonalLetterJobParam();
		param.setPl(pl);
		param.setPlGroup(plGroup);
		PersonalLetterBackgroundJob<BaseModel> job = new PersonalLetterBackgroundJob<BaseModel>();
		job.setParam(param);
		// Groups with a positive id get a reply job and a new conversation gets a create job;
		// after the first success onFeedback adopts the returned group, so later letters become
		// replies.
		job.setJobTarget(plGroup.getGroupId() > 0 ? PersonalLetterBackgroundJob.JOB_TARGET_REPLY
				: PersonalLetterBackgroundJob.JOB_TARGET_CREATE);
		job.setJobTimeMillis(System.currentTimeMillis());
		bgJobService.submitPersonalLetterJob(job);
	}

	/** 本地发送中的那条（按缓存 id） */
	private PersonalLetter findUnsent(PersonalLetter pl) {
		// Only entries still sending or failed (status not 0) match, so a letter already replaced
		// by its sent copy is not matched again.
		if (null == pl) {
			return null;
		}
		for (PersonalLetter l : letters) {
			if (l.getSendStatus() != 0 && l.getCacheId() == pl.getCacheId()) {
				return l;
			}
		}
		return null;
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		if ("evmeza.action.personal_letter_send_ok".equals(action)) {
			PersonalLetter sent = intent.getParcelableExtra("personal_letter");
			PersonalLetter local = findUnsent(sent);
			if (null != local) {
				PLMessage group = intent.getParcelableExtra("pl_group");
				// The group from the intent is adopted only while this conversation has no id, so
				// an existing conversation does not switch group here.
				if (null != group && plGroup.getGroupId() <= 0) {
					// 新会话有了后台分配的组
					plGroup = group;
				}
				// The server copy takes the pending entry's position, keeping the order the user
				// saw.
				letters.set(letters.indexOf(local), sent);
				adapter.notifyDataSetChanged();
			}
		} else if ("evmeza.action.personal_letter_send_ng".equals(action)) {
			PersonalLetter local = findUnsent((PersonalLetter) intent.getParcelableExtra("personal_letter"));
			if (null != local) {
				local.setSendStatus(2);
				adapter.notifyDataSetChanged();
			}
		} else if ("evmeza.action.pushed.one.personal.letter".equals(action)) {
			PLMessage group = intent.getParcelableExtra("pl_group");
			// Pushes for other groups are ignored; a match reloads the whole page, and unsent
			// letters survive that reload.
			if (null != group && group.getGroupId() == plGroup.getGroupId()) {
				load();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_send_pl:
			send();
			break;
		case R.id.iv_audio_playing:
			// 播放语音私信
			ZYAudio audio = new ZYAudio();
			// The tag is the letter set in getView, so the tapped row plays its own voice URL.
			audio.setAudioUrl(((PersonalLetter) v.getTag()).getVoiceUrl());
			ZYAudioPlayer.getInstance().manageAudio(audio, null);
			break;
		case R.id.btn_send_plus:
			SelectPictureUtil.selectOnePicFromSdCard(this);
			break;
		case R.id.iv_send_failuer:
			// 重发失败的一条
			PersonalLetter pl = (PersonalLetter) v.getTag();
			// submit sets status 1, then the list is redrawn so the retry icon turns into the
			// progress indicator.
			submit(pl);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != plGroup) {
			// Resending the group id on resume tells listeners of this IMService action which
			// conversation is visible again; onPause sends the leave action without an id.
			Intent back = new Intent(IMService.ACTION_ON_BACK_TO_PL_ACT);
			back.putExtra("list_id", plGroup.getGroupId());
			sendBroadcast(back);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sendBroadcast(new Intent(IMService.ACTION_ON_LEAVE_PL_ACT));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any recording still in progress when the screen goes away.
		recorder.cancelRecord();
		if (null != plGroup) {
			sendBroadcast(new Intent(IMService.ACTION_ON_CLOSE_PL_ACT));
			if (null != bgJobService) {
				bgJobService.setPersonalLetterListActAlive(false);
			}
			unbindService(bgJobServiceConn);
		}
	}

	private class LetterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return letters.size();
		}

		@Override
		public Object getItem(int position) {
			return letters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types keep recycled rows from crossing between the left and right layouts,
		 * since getView inflates by type only when convertView is null.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/** 0 别人发的（左），1 我发的（右） */
		@Override
		public int getItemViewType(int position) {
			return letters.get(position).getFromUid() == myUid ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PersonalLetter pl = letters.get(position);
			boolean mine = getItemViewType(position) == 1;
			if (null == convertView) {
				convertView = View.inflate(PersonalLetterListAct.this,
						mine ? R.layout.pl_list_item_right : R.layout.pl_list_item_left, null);
			}
			((TextView) convertView.findViewById(R.id.tv_name)).setText(pl.getFromUname());
			TextView tvContent = (TextView) convertView.findViewById(R.id.textMsg);
			tvContent.setText(pl.getContent());
			tvContent.setVisibility(StringUtil.isEmpty(pl.getContent()) ? View.GONE : View.VISIBLE);
			View voice = convertView.findViewById(R.id.iv_audio_playing);
			voice.setVisibility(StringUtil.isEmpty(pl.getVoice()) ? View.GONE : View.VISIBLE);
			voice.setTag(pl);
			voice.setOnClickListener(PersonalLetterListAct.this);
			ImageView ivPic = (ImageView) convertView.findViewById(R.id.iv_image);
			// Only a null picture URL hides the image; an empty string still shows the view.
			if (null == pl.getPicUrl()) {
				ivPic.setVisibility(View.GONE);
			} else {
				ivPic.setVisibility(View.VISIBLE);
				ImageHolder.setThumbImage(ivPic, pl.getPicUrl());
			}
			((TextView) convertView.findViewById(R.id.tv_time)).setText(DatetimeUtil.convertDateTime(pl.getMtime()));
			// Progress and failure views are only touched in the right-hand layout; status 1 shows
			// progress, 2 shows the retry icon whose tag is this letter.
			if (mine) {
				convertView.findViewById(R.id.prg_sending_pl).setVisibility(pl.getSendStatus() == 1 ? View.VISIBLE : View.GONE);
				View failed = convertView.findViewById(R.id.iv_send_failuer);
				failed.setVisibility(pl.getSendStatus() == 2 ? View.VISIBLE : View.GONE);
				failed.setTag(pl);
				failed.setOnClickListener(PersonalLetterListAct.this);
			}
			return convertView;
		}
	}
}
