/*
 * Holds answer and accept counts that Gson reads from "answer" and "accept". It uses them to pick
 * a module category string and to give their total.
 */
package cn.evmeza.model;

import cn.evmeza.App;

import com.google.gson.annotations.SerializedName;

public class AskHomeWorkItemCount {

    @SerializedName("answer")
    private int mAnswerCount;

    @SerializedName("accept")
    private int mAcceptCount;

    public int getAnswerCount() {
        return mAnswerCount;
    }

    public void setAnswerCount(int answerCount) {
        mAnswerCount = answerCount;
    }

    public int getAcceptCount() {
        return mAcceptCount;
    }

    public void setAcceptCount(int acceptCount) {
        mAcceptCount = acceptCount;
    }

    /**
     * Answers 0 with accepts 2 gives "3". Answers 1 with accepts 5 gives "2". With both counts
     * zero, the result falls back to App.getModuleCategoryId().
     */
    public String getModuleCategory() {
        if (mAnswerCount == 0 && mAcceptCount > 0) {
            return "3";
        } else if (mAnswerCount > 0) {
            return "2";
        } else {
            return App.getModuleCategoryId();
        }
    }

    /**
     * Two counts objects are equal only when both counts match.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AskHomeWorkItemCount) {
            AskHomeWorkItemCount other = (AskHomeWorkItemCount) o;
            return (mAcceptCount == other.mAcceptCount && mAnswerCount == other.mAnswerCount);
        }
        return false;
    }

    /**
     * Total of both counts, e.g. 3 answers plus 2 accepts gives 5.
     */
    public int getAskHomeWorkCount() {
        return mAnswerCount + mAcceptCount;
    }

}
