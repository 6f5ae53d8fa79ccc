package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.api.web.ApiWeb;
import cn.evmeza.util.audio.ZYAudio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * 
 * api biz层
 * <p>name : ApiBiz </p>
 *
 */
public class ApiBiz extends BaseBiz{

	/**
	 * 识别语音
	 * @param file
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static ZYAudio uploadVoice(File file) throws BizFailure, ZYException {
		// The response is mapped straight onto ZYAudio's fields.
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(ApiWeb.uploadVoice(file), ZYAudio.class);
	}
	
	
	/**
	 * 识别语音
	 * @param file
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String uploadAudioVoice(File file) throws BizFailure, ZYException {
		// Same upload as uploadVoice, but the caller gets the raw JSON text instead of a parsed
		// ZYAudio.
		return ApiWeb.uploadVoice(file).toString();
	}
	
	
	/**
	 * 单点调用
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static void webSSO() throws BizFailure, ZYException {
		// Throws on failure instead of returning a status.
		ApiWeb.webSSO();
	}
	
}
