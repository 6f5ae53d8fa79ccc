/*
 * Starts the camera, the video recorder or a gallery pick, and fixes the result contract callers
 * read in onActivityResult. Gallery picks go through the nested PickAct: the caller passes a mode,
 * a multiple flag and its current selection. PickAct opens the system content picker and turns
 * each returned Uri into a local path with toPath. It answers RESULT_SELECTED with the old
 * selection followed by the new items. Photo and video capture are answered by the system app
 * directly, with the system's own result code.
 */
package cn.evmeza.util.ui.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.util.ui.video.Video;
import cn.evmeza.util.ui.video.VideoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照、录像、从相册选图片/视频。
 * 请求码：拍照 4765，选图 4767，录像 5765，选视频 5767；选图/选视频成功时结果码为 RESULT_SELECTED，
 * 数据放在 "selected_image_list" / "selected_video_list"。
 */
public class SelectPictureUtil {

	public static final int REQUEST_CAMERA_PIC = 4765;
	public static final int REQUEST_SDCARD_PIC = 4767;
	public static final int REQUEST_CAMERA_VIDEO = 5765;
	public static final int REQUEST_SDCARD_VIDEO = 5767;
	public static final int RESULT_SELECTED = 83921;

	/**
	 * These extras are read only by PickAct; the selection lists travel under the public keys
	 * "selected_image_list" and "selected_video_list".
	 */
	private static final String EXTRA_MODE = "pick_mode";
	private static final String EXTRA_MULTIPLE = "pick_multiple";
	private static final int MODE_IMAGE = 1;
	private static final int MODE_VIDEO = 2;

	/**
	 * 拍照，返回照片将要保存的文件
	 */
	public static File selectPicFromCamera(Activity activity) {
		// getExternalFilesDir gives null when shared storage is unavailable, so the app's private
		// cache directory is the fallback.
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		dir.mkdirs();
		// The timestamp keeps successive photos apart. The file is returned because the camera
		// writes to the EXTRA_OUTPUT location, and the caller needs that path to find the photo.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, REQUEST_CAMERA_PIC);
		return file;
	}

	/**
	 * 从相册选一张图片，结果里 "selected_image_list" 是一个 ImageInFolder
	 */
	public static void selectOnePicFromSdCard(Activity activity) {
		// Single mode sends no existing list, so PickAct answers with one ImageInFolder under the
		// list key, not an ArrayList.
		Intent i = new Intent(activity, PickAct.class);
		i.putExtra(EXTRA_MODE, MODE_IMAGE);
		i.putExtra(EXTRA_MULTIPLE, false);
		activity.startActivityForResult(i, REQUEST_SDCARD_PIC);
	}

	/**
	 * 从相册选多张图片，结果里 "selected_image_list" 是 ArrayList<ImageInFolder>（已选的在前）
	 */
	public static void selectPicFromSdCard(Activity activity, ArrayList<ImageInFolder> selected) {
		Intent i = new Intent(activity, PickAct.class);
		i.putExtra(EXTRA_MODE, MODE_IMAGE);
		i.putExtra(EXTRA_MULTIPLE, true);
		// A null selection becomes an empty list, so PickAct always finds a list to append to.
		i.putParcelableArrayListExtra("selected_image_list", selected == null ? new ArrayList<ImageInFolder>() : selected);
		activity.startActivityForResult(i, REQUEST_SDCARD_PIC);
	}

	/**
	 * 录像，结果的 data 是视频的 Uri
	 */
	public static void selectVideoFromCameraBySurfaceView(Activity activity) {
		// This is not routed through PickAct, so the recorder's answer carries RESULT_OK rather
		// than RESULT_SELECTED.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		activity.startActivityForResult(intent, REQUEST_CAMERA_VIDEO);
	}

	/**
	 * 从相册选视频，结果里 "selected_video_list" 是 ArrayList<Video>（已选的在前）
	 */
	public static void selectVideoFromSdCard(Activity activity, ArrayList<Video> selected) {
		Intent i = new Intent(activity, PickAct.class);
		i.putExtra(EXTRA_MODE, MODE_VIDEO);
		i.putExtra(EXTRA_MULTIPLE, true);
		i.putParcelableArrayListExtra("selected_video_list", selected == null ? new ArrayList<Video>() : selected);
		activity.startActivityForResult(i, REQUEST_SDCARD_VIDEO);
	}

	/**
	 * 通知系统媒体库扫描新文件
	 */
	public static void notifySystemScanOneFile(Context context, File file) {
		// Null is ignored and no broadcast is sent.
		if (file == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	/**
	 * 把系统选择器返回的 Uri 换成本地文件路径；取不到路径时复制到缓存目录
	 */
	static String toPath(Context context, Uri uri) {
		// Resolution order: a file Uri is its own path; otherwise the media DATA column is tried;
		// otherwise the content is copied into the cache directory. Null means nothing could be
		// read.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			// The DATA path is used only if that file exists, since the column can be empty or
			// name a file that is not there.
			if (c != null && c.moveToFirst()) {
				String path = c.getString(0);
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			// 没有 DATA 列时走复制
		} finally {
			// The cursor is closed on every path, including the early return of a found path.
			if (c != null) {
				c.close();
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// A provider that yields no stream leaves the Uri unresolved, and PickAct then skips
			// it or cancels.
			if (in == null) {
				return null;
			}
			// Example name: pick_<millis>_<abs of hashCode>. The hash part keeps apart Uris copied
			// in the same millisecond.
			File f = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()));
			out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the copy.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			// Any read or write failure leaves the Uri unresolved rather than returning the path
			// of a partial copy.
			return null;
		} finally {
			// Closing happens after the return value is chosen, and exceptions from close are
			// swallowed.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 选择页：打开系统的图片/视频选择器，把选中的文件按调用者要的格式带回（结果码 83921）
	 */
	public static class PickAct extends Activity {
		/**
		 * This is the only request this screen makes; any other request code that comes back
		 * counts as a cancel.
		 */
		private static final int REQUEST_SYSTEM_PICK = 1;
		/**
		 * Copied from the starting Intent in onCreate; onActivityResult uses them to pick the
		 * shape of the answer.
		 */
		private int mode;
		private boolean multiple;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mode = getIntent().getIntExtra(EXTRA_MODE, MODE_IMAGE);
			multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);
			// On re-creation, e.g. after a configuration change, the system picker is not opened a
			// second time; its result is still delivered to the new instance.
			if (savedInstanceState == null) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType(mode == MODE_VIDEO ? "video/*" : "image/*");
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				// With multiple false the picker returns one item; with true it may return several
				// through ClipData.
				pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
				try {
					startActivityForResult(pick, REQUEST_SYSTEM_PICK);
				} catch (Exception e) {
					// When no app handles ACTION_GET_CONTENT, the caller gets a plain cancel.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A cancelled or empty pick ends the screen with RESULT_CANCELED and no data.
			if (requestCode != REQUEST_SYSTEM_PICK || resultCode != RESULT_OK || data == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			List<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data.getClipData();
			// ClipData is checked first, so an item reported both there and in getData is added
			// only once.
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
			Intent result = new Intent();
			// Video mode always answers with a list, whatever the multiple flag says.
			if (mode == MODE_VIDEO) {
				// The caller's list comes back with new items appended, e.g. two earlier videos
				// plus one new pick give three, with the earlier ones first.
				ArrayList<Video> videos = getIntent().getParcelableArrayListExtra("selected_video_list");
				if (videos == null) {
					videos = new ArrayList<Video>();
				}
				VideoProvider provider = new VideoProvider(this);
				for (Uri uri : uris) {
					String path = toPath(this, uri);
					if (path == null) {
						continue;
					}
					// Media library data is preferred. A file the library does not know still gets
					// a Video with its path and the file's byte length.
					Video video = provider.getVideo(path);
					if (video == null) {
						video = new Video();
						video.setPath(path);
						video.setSize(new File(path).length());
					}
					videos.add(video);
				}
				result.putParcelableArrayListExtra("selected_video_list", videos);
			} else if (multiple) {
				ArrayList<ImageInFolder> images = getIntent().getParcelableArrayListExtra("selected_image_list");
				if (images == null) {
					images = new ArrayList<ImageInFolder>();
				}
				// Uris that toPath cannot resolve are dropped silently. If none resolve, the
				// caller still gets RESULT_SELECTED with its old list.
				for (Uri uri : uris) {
					String path = toPath(this, uri);
					if (path != null) {
						images.add(new ImageInFolder(path));
					}
				}
				result.putParcelableArrayListExtra("selected_image_list", images);
			} else {
				// Single mode uses only the first Uri; if it cannot be resolved, the pick is
				// reported as cancelled.
				String path = uris.isEmpty() ? null : toPath(this, uris.get(0));
				if (path == null) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				result.putExtra("selected_image_list", new ImageInFolder(path));
			}
			// Every non-cancel case ends here with the custom code the callers check.
			setResult(RESULT_SELECTED, result);
			finish();
		}
	}
}
