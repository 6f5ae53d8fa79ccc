/*
 * Shows a paged comment list for one reading dynamic: pages come from ReadBiz.GetComments and are
 * merged in onRefreshSuccess. A fresh load replaces the list and records the ids of its first and
 * last comments. A footer load appends the next page and moves since_id to that page's last
 * comment, and the next footer request passes since_id back. The footer stays enabled only while a
 * page holds at least 10 comments.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.model.Comment;
import cn.evmeza.ui.home.action.WeiboActionContentListView;
import cn.evmeza.ui.home.action.WeiboDetailEmptyView;

import java.util.List;

public class ReadDynamicCommentListView extends WeiboActionContentListView {
    /**
     * 下一页id，最新一条的id
     */
    private int since_id;
    /**
     * Id of the first comment from the latest fresh load.
     */
    private int max_id;

    public ReadDynamicCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSuccess(int operateType, List<BaseModel> result) {

        if (result != null && result.size() != 0) {

            // The empty view is created on the first non-empty result and reused after that.
            if (getEmptyView() == null) {
                View emptyView = genEmptyView();
                if (emptyView != null) {
                    setEmptyView(emptyView);
                }
            }

            if (operateType == REFRESH_FOOTER) {
                // If the last comment already in the list has the same id as the last one in the
                // page, the page counts as a repeat and is dropped. since_id still moves to that
                // id.
                if (((Comment) listData.get(listData.size() - 1)).getCommentId() == ((Comment) result.get(result.size() - 1)).getCommentId()) {
                    Log.e("======= RDC =======", "\u6570\u636e\u91cd\u590d\uff01\uff01\uff01\uff01\uff01\uff01");
                } else {
                    listData.addAll(result);
                }
                setSince_id(((Comment) result.get(result.size() - 1)).getCommentId());
            } else if (operateType == REFRESH_NEW) {
                listData.clear();
                listData.addAll(result);
                setMax_id(((Comment) result.get(0)).getCommentId());
                setSince_id(((Comment) result.get(result.size() - 1)).getCommentId());
            }

            // A page of fewer than 10 is taken as the last one; for example, 7 results hide the
            // footer hint and stop further footer loads.
            if (result.size() < 10) {
                refreshFooterEnabled = false;
                footerViewHintText.setVisibility(View.GONE);
            } else {
                refreshFooterEnabled = true;
                footerViewHintText.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } else {
            // A null or empty result only logs, and the list and paging ids stay as they were.
            Log.e("======= GROWUPLISTVIEW =======", "\u6570\u636e\u6e90\u51fa\u95ee\u9898\uff01\uff01\uff01");
        }
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        isRefreshing = true;
        // A fresh load sends 0 for both paging arguments; a footer load sends since_id as the
        // third argument.
        return ReadBiz.GetComments(readDynamic.getId(), 0, 0);
    }

    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        isRefreshing = true;
        return ReadBiz.GetComments(readDynamic.getId(), 0, since_id);
    }

    @Override
    protected View genEmptyView() {
        return new WeiboDetailEmptyView(context, R.string.never_comment, R.drawable.weibo_detail_icon_empty_comment);
    }

    public int getSince_id() {
        return since_id;
    }

    public void setSince_id(int since_id) {
        this.since_id = since_id;
    }

    public int getMax_id() {
        return max_id;
    }

    public void setMax_id(int max_id) {
        this.max_id = max_id;
    }
}
