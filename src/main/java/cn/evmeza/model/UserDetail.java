/*
 * Holds a user's details as two parts that Gson fills from the JSON keys "user" and "MessOnOff",
 * with a getter and setter for each part.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

//用户详情
public class UserDetail extends BaseModel {
    @SerializedName("user")
    private User mUser;
    @SerializedName("MessOnOff")
    private MessOnOff mMessOnOff;
    public User getUser() {
        return mUser;
    }
    public MessOnOff getmMessOnOff() {
        return mMessOnOff;
    }
    public void setmMessOnOff(MessOnOff mMessOnOff) {
        this.mMessOnOff = mMessOnOff;
    }
    public void setUser(User mUser) {
        this.mUser = mUser;
    }
}
