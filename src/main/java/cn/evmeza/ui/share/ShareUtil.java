/*
 * Shares a growth album as plain text through the system chooser. The album name is the subject,
 * and the name followed by the album's play-page address is the text.
 */
package cn.evmeza.ui.share;

import android.app.Activity;
import android.content.Intent;

import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.model.CareAlbum;

/**
 * 分享：用系统的分享面板发出链接
 */
public class ShareUtil {

	/** 成长相册的播放页（与 GrowUpAlbumPreviewAct 播放时的地址相同） */
	private static final String ALBUM_PATH = "/mobile/index.php?s=/Album/index/albumid/";

	/**
	 * 分享成长相册
	 */
	public static void ShareAlbum(Activity activity, CareAlbum album) {
		// The address joins the configured album host, the fixed play path and the album id, with
		// no separator added before the id.
		String url = AppConfig.ALBUM_URL + ALBUM_PATH + album.getId();
		// A null name becomes empty, so the shared text then starts with a single space before the
		// address.
		String name = album.getName() == null ? "" : album.getName();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, name + " " + url);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
	}
}
