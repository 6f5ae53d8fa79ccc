/*
 * Looks a file path up in the system's external video table and returns the stored path and size
 * as a Video, or null when there is no match.
 */
package cn.evmeza.util.ui.video;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * 从系统媒体库读取视频信息
 */
public class VideoProvider implements AbstructProvider {

	private Context context;

	public VideoProvider(Context context) {
		this.context = context;
	}

	@Override
	public Video getVideo(String path) {
		if (path == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// The match is on the exact DATA string, so the same file under another spelling of
			// its path is not found; only the first row is used.
			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE },
					MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				Video video = new Video();
				video.setPath(cursor.getString(0));
				video.setSize(cursor.getLong(1));
				return video;
			}
		} catch (Exception e) {
			// 媒体库不可用时当作查不到
		} finally {
			// Closed on every path, including after the early return of a found row.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
