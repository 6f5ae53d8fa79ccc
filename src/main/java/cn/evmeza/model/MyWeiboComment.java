/*
 * Wraps one weibo comment, built by handing the JSON object straight to Comment. Equality is
 * delegated to that comment.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWeiboComment extends BaseModel {

    private Comment mComment;

    public MyWeiboComment(JSONObject ob) throws JSONException {
        mComment = new Comment(ob);
    }

    public Comment getComment() {
        return mComment;
    }

    public void setComment(Comment mComment) {
        this.mComment = mComment;
    }

    /**
     * Two wrappers are equal when Comment.equals says so, with the other wrapper's comment as the
     * receiver. That comment must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MyWeiboComment) {
            MyWeiboComment c = (MyWeiboComment) o;
            if (c.getComment().equals(getComment())) {
                return true;
            }
        }

        return false;
    }

}
