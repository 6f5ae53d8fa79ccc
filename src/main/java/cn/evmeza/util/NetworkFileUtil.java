/*
 * Downloads a post attachment on a background task and then opens it with whatever app handles its
 * type; it also launches the package installer for an apk. download strips directory parts from
 * the file name, then fetches through the user's default organization by attachment id or straight
 * from the attachment url. openFile guesses a MIME type from the extension. An IO failure deletes
 * the partial file and shows a failure message.
 */
package cn.evmeza.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import cn.allrun.android.utils.HttpUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.AttachFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 网络文件：下载微博附件后用其他程序打开，安装下载好的 apk。
 */
public class NetworkFileUtil {

	/** 通过所在机构下载附件（StatusesApi/downloadFile），没有附件 id 时直接按 url 下载 */
	public static void download(Context context, AttachFile attachFile) {
		download(true, context, attachFile);
	}

	/**
	 * 下载附件到缓存目录的 download 下，完成后打开。
	 * throughOrg 为 false 时（公共机构的附件）直接按附件 url 下载。
	 */
	public static void download(final boolean throughOrg, final Context context, final AttachFile attachFile) {
		// This message is shown on the calling thread before the background work starts.
		App.Logger.t(context, R.string.downloading);
		new BizDataAsyncTask<File>() {
			@Override
			protected File doExecute() throws ZYException, BizFailure {
				File dir = new File(FileUtil.getAppRootCacheDir(), "download");
				String name = attachFile.getName();
				if (name != null) {
					// Keeps only the text after the last slash or backslash, so a name like
					// a/b\c.pdf becomes c.pdf and stays inside the download folder.
					name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				}
				// Empty, dot and dot-dot names fall back to the attachment id. A null id then
				// turns into the text null as the file name.
				if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
					name = String.valueOf(attachFile.getId());
				}
				File file = new File(dir, name);
				try {
					String id = attachFile.getId();
					// The organization route needs a non-empty id; otherwise the attachment url is
					// used.
					if (throughOrg && id != null && id.length() > 0) {
						InputStream is = WeiboWeb.download(App.getCurrentUser().getDefaultOrgId(), id);
						try {
							HttpUtil.downloadFile(is, file);
						} finally {
							// The stream is closed even when writing the file fails.
							is.close();
						}
					} else {
						String url = attachFile.getUrl();
						if (url == null || url.length() == 0) {
							// BizFailure is not caught by the IOException handler below, so in
							// this case no file is deleted and the failure message shown there is
							// not used.
							throw new BizFailure(context.getString(R.string.msg_file_may_be_deleted));
						}
						HttpUtil.downloadFile(url, file);
					}
				} catch (IOException e) {
					// Removes the partly written file so no truncated copy stays in the cache.
					file.delete();
					throw new ZYException(e);
				}
				return file;
			}

			@Override
			protected void onExecuteSucceeded(File result) {
				openFile(context, result);
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				App.Logger.t(context, R.string.msg_file_download_failure);
			}
		}.execute();
	}

	/** 安装 apk */
	public static void installApk(Context context, File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			App.Logger.t(context, R.string.no_app_to_open_file);
		}
	}

	/** 按扩展名找能打开的程序，没有时提示 */
	private static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// The extension is lower-cased with a fixed locale, so PDF maps to pdf whatever the
			// device language. A name without a dot gives an empty extension.
			ext = name.substring(dot + 1).toLowerCase(Locale.US);
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) {
			// Unknown types fall back to any type, so the system can offer every viewer.
			mime = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			App.Logger.t(context, R.string.no_app_to_open_file);
		}
	}
}
