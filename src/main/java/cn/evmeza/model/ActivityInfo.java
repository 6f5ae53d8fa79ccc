/*
 * Pairs an activity with its comment information so both can be passed around as one object; it
 * holds no logic beyond plain getters and setters.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

public class ActivityInfo extends BaseModel {
    private Activity mActivity;
    private AppCommentInfo mActivityComment;

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public AppCommentInfo getActivityComment() {
        return mActivityComment;
    }

    public void setActivityComment(AppCommentInfo activityComment) {
        this.mActivityComment = activityComment;
    }
}
