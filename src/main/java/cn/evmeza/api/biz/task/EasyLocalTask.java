package cn.evmeza.api.biz.task;

import android.os.AsyncTask;

/**
 * 本地的简单后台任务：不报进度，子类只需实现 doInBackground，需要时覆盖 onPreExecute/onPostExecute。
 */
public abstract class EasyLocalTask<Params, Result> extends AsyncTask<Params, Void, Result> {

}
