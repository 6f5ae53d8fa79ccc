/*
 * Pullable homework list for the current user and the category id held in App, built on
 * BaseListView. doRefreshNew loads the first page and passes errors on to the base class, while
 * doRefreshFooter loads the page after the last shown item and returns an empty page on errors.
 * cancelRefreshTask lets HomeWorkFragment stop a running refresh before the category changes.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.HomeWorkBiz;
import cn.evmeza.model.HomeWork;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkListView extends BaseListView {

    public HomeWorkListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A transparent drawable as divider, so rows show no separator line.
        setDivider(context.getResources().getDrawable(
                R.drawable.transparent_image));
    }

    @Override
    protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
        super.onRefreshSucceed(baseModels, operateType);

    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        // The empty list is only a starting value; any exception is logged and rethrown, so on
        // failure nothing is returned.
        List<BaseModel> homeworks = new ArrayList<BaseModel>();
        try {
            homeworks = HomeWorkBiz.retrieveHomeWorks(App.getCurrentUser()
                    .getId(), App.getModuleCategoryId());
        } catch (BizFailure e) {
            e.printStackTrace();
            throw e;
        } catch (ZYException e) {
            e.printStackTrace();
            throw e;
        }
        return homeworks;
    }

    @Override
    protected List<BaseModel> doRefreshFooter() {
        int size = listData.size();
        List<BaseModel> list = null;
        if (size > 0) {
            // Pages by the homework id of the last loaded item; with 20 rows, the 20th row's id is
            // sent as maxId.
            int maxId = ((HomeWork) listData.get(size - 1)).getHomeWorkId();
            list = new ArrayList<BaseModel>();
            // Errors are only logged here, so a failed footer load returns the empty list created
            // above.
            try {
                list = HomeWorkBiz.retrieveHomeWorks(App.getCurrentUser()
                        .getId(), App.getModuleCategoryId(), maxId);
            } catch (BizFailure e) {
                e.printStackTrace();
            } catch (ZYException e) {
                e.printStackTrace();
            }
        }
        else {
            // With nothing loaded yet no request is made and an empty page is returned.
            list = new ArrayList<BaseModel>();
        }
        return list;
    }

    public void cancelRefreshTask() {
        // cancel(true) allows the running background work to be interrupted; with no task nothing
        // happens.
        if (refreshTask != null)
            refreshTask.cancel(true);
    }

}
