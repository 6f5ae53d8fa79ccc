package cn.evmeza.ui.home.action;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.web.QiNiuWeb;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.ui.ExtraConfig;
import cn.evmeza.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 附件上传。原来上传到七牛云（上传凭证来自 QiNiuApi/getUploadToken），七牛云在这里用不了，
 * 改为上传到平台自己的上传接口（StatusesApi/upload），上传的文件名就是 key，
 * 平台按文件名保存，地址与 WeiboCircleFile 按 key 拼出的地址一致。
 * 一次发送的 totalCount 个文件都上传成功后发送广播 evmeza.action.upload.qiniu；
 * 有文件失败时提示上传失败，不发广播。
 */
public class QiNiuUpload {

	private static final String TAG = "QiNiuUpload";

	// 所有实例共用：界面设置一次，之后新建的实例也能用
	private static Context context;
	private static String token;
	// 上传按提交顺序一个一个进行
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	// 本次发送已结束（成功或失败）的文件数
	private int finishedCount;
	private int failedCount;

	public void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** 在后台取上传凭证 */
	public void setToken() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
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
				onOneFinished(ok, totalCount);
			}
		});
	}

	private synchronized void onOneFinished(boolean ok, int totalCount) {
		finishedCount++;
		if (!ok) {
			failedCount++;
		}
		if (finishedCount < totalCount) {
			return;
		}
		final boolean allOk = failedCount == 0;
		finishedCount = 0;
		failedCount = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Context ctx = context != null ? context : App.getAppContext();
				if (allOk) {
					ctx.sendBroadcast(new Intent(ExtraConfig.BaseReceiverAction.ACTION_UPLOUD_QINIU));
				} else {
					App.Logger.t(ctx, R.string.msg_file_transfer_failure);
				}
			}
		});
	}

	/** 复制成名为 key 的文件后上传：.amr 作为语音，视频作为 video，其余作为图片 */
	private static boolean uploadFile(String key, String filePath) {
		if (key == null || filePath == null) {
			return false;
		}
		File source = new File(filePath);
		if (!source.isFile()) {
			App.Logger.e(TAG, "file not found: " + filePath);
			return false;
		}
		File dir = new File(FileUtil.getAppRootCacheDir(), "upload");
		File named = new File(dir, key);
		try {
			copy(source, named);
			String lower = filePath.toLowerCase(Locale.US);
			if (lower.endsWith(".amr")) {
				WeiboWeb.uploadVoice(named);
			} else if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov")) {
				WeiboWeb.uploadVoiceMp4(named);
			} else {
				WeiboWeb.uploadPic(named);
			}
			return true;
		} catch (IOException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} catch (BizFailure e) {
			App.Logger.e(TAG, "upload failed: " + filePath + " " + e.getMessage());
		} catch (ZYException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} catch (RuntimeException e) {
			App.Logger.e(TAG, "upload failed: " + filePath, e);
		} finally {
			named.delete();
		}
		return false;
	}

	private static void copy(File from, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
