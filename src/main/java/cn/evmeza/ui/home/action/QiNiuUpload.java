/*
 * Uploads files to remote storage in the background and tells the UI when a batch is done. All
 * work runs on one static single-thread executor, so a setToken queued first finishes before later
 * uploads, and files go one at a time in order. Each instance counts finished and failed files;
 * when finishedCount reaches the totalCount passed with the upload, it broadcasts success or
 * failure on the main thread and resets the counters for the next batch. Context and token are
 * static and shared by every instance.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.AppConfig;
import cn.evmeza.api.biz.binary.FormFile;
import cn.evmeza.api.biz.binary.FormPost;
import cn.evmeza.api.web.QiNiuWeb;
import cn.evmeza.ui.ExtraConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 附件上传到七牛（上传凭证来自 QiNiuApi/getUploadToken，上传地址 AppConfig.QINIU_UPLOAD_URL），
 * 按 key 保存，地址为 AppConfig.SERVER_STORAGE_UPLOAD_URL + key，与 WeiboCircleFile 拼出的一致。
 * 一次发送的 totalCount 个文件都上传成功后发送广播 evmeza.action.upload.qiniu；
 * 有文件失败时提示上传失败，并发送广播 evmeza.action.upload.qiniu.ng。
 */
public class QiNiuUpload {

	private static final String TAG = "QiNiuUpload";

	// 所有实例共用：界面设置一次，之后新建的实例也能用
	private static Context context;
	private static String token;
	// 上传按提交顺序一个一个进行
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	// 本次发送已结束（成功或失败）的文件数
	private int finishedCount;
	private int failedCount;

	public void setContext(Context ctx) {
		// The application context is kept, so the static field never holds an activity.
		context = ctx.getApplicationContext();
	}

	/** 在后台取上传凭证 */
	public void setToken() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Failures are only logged; uploadFile fetches the token itself while it is
					// still null.
					token = QiNiuWeb.getUploadToken();
				} catch (BizFailure e) {
					App.Logger.e(TAG, "get upload token failed: " + e.getMessage());
				} catch (ZYException e) {
					App.Logger.e(TAG, "get upload token failed", e);
				} catch (RuntimeException e) {
					App.Logger.e(TAG, "get upload token failed", e);
				}
			}
		});
	}

	/**
	 * 在后台上传 filePath 对应的文件，保存名为 key。
	 * totalCount 是这次发送的文件总数，全部结束后才通知界面。
	 */
	public void upload(final String key, final String filePath, final int totalCount) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = uploadFile(key, filePath);
				// Counted whether it succeeded or failed, so one bad file still lets the batch
				// finish.
				onOneFinished(ok, totalCount);
			}
		});
	}

	/**
	 * Locks this instance, and the counters live on this instance, so all files of one batch must
	 * be sent through the same instance.
	 */
	private synchronized void onOneFinished(boolean ok, int totalCount) {
		finishedCount++;
		if (!ok) {
			failedCount++;
		}
		// With totalCount 3, the first two calls return here and the third reports.
		if (finishedCount < totalCount) {
			return;
		}
		// One failure out of three makes allOk false.
		final boolean allOk = failedCount == 0;
		finishedCount = 0;
		failedCount = 0;
		// This runs on the executor thread, so the toast and broadcast are posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Falls back to the app context when setContext was never called.
				Context ctx = context != null ? context : App.getAppContext();
				if (allOk) {
					ctx.sendBroadcast(new Intent(ExtraConfig.BaseReceiverAction.ACTION_UPLOUD_QINIU));
				} else {
					App.Logger.t(ctx, R.string.msg_file_transfer_failure);
					ctx.sendBroadcast(new Intent(ExtraConfig.BaseReceiverAction.ACTION_UPLOUD_QINIU_NG));
				}
			}
		});
	}

	/**
	 * 七牛表单上传：token、key 和文件 file 以 multipart 发到 AppConfig.QINIU_UPLOAD_URL，
	 * 成功时回复 {"hash":..,"key":key}，失败时回复 {"error":..}。
	 */
	private static boolean uploadFile(String key, String filePath) {
		// A null key or path counts as a failed file.
		if (key == null || filePath == null) {
			return false;
		}
		File source = new File(filePath);
		if (!source.isFile()) {
			App.Logger.e(TAG, "file not found: " + filePath);
			return false;
		}
		try {
			// Fetched here when setToken did not get one, and kept for later uploads.
			if (token == null) {
				token = QiNiuWeb.getUploadToken();
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("key", key);
			FormFile formFile = new FormFile(new FileInputStream(source), key, "file", "application/octet-stream");
			String reply = FormPost.post(AppConfig.QINIU_UPLOAD_URL, params, formFile);
			JSONObject json = new JSONObject(reply);
			// Counts as success only when the reply echoes the same key; any other reply has its
			// "error" text logged.
			if (key.equals(json.optString("key"))) {
				return true;
			}
			App.Logger.e(TAG, "upload failed: " + filePath + " " + json.optString("error"));
		} catch (IOException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} catch (JSONException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} catch (BizFailure e) {
			App.Logger.e(TAG, "upload failed: " + filePath + " " + e.getMessage());
		} catch (ZYException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} catch (RuntimeException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		}
		// Every failure path ends here.
		return false;
	}
}
