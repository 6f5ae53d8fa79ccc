package cn.evmeza.util.ui.video;

/**
 * 媒体信息提供者
 */
public interface AbstructProvider {

	/**
	 * 按文件路径查媒体库，查不到时返回 null
	 */
	Video getVideo(String path);
}
