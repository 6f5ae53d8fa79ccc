/*
 * Holds a list of comments together with a comment count. The count is set separately and is not
 * derived from the list size.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import java.util.List;

public class AppCommentInfo extends BaseModel {
    private List<AppComment> mComments;
    private int mCommentCount;

    public List<AppComment> getComments() {
        return mComments;
    }

    public void setComments(List<AppComment> comment) {
        mComments = comment;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }
}
