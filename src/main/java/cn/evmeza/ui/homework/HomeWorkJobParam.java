/*
 * Holds the inputs of one homework job as plain fields with getters and setters and no checks, on
 * top of what JobParam carries.
 */
package cn.evmeza.ui.homework;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.model.HomeWork;
import cn.evmeza.service.job.JobParam;

import java.io.File;
import java.util.List;

public class HomeWorkJobParam extends JobParam {
    private String content;
    /**
     * Setters store the given references as they are, so changing a list after setAddedPicList or
     * setAddedAudioList changes what the job reads.
     */
    private List<ImageInFolder> addedPicList;
    private List<File> addedAudioList;
    private String picJson;
    private String audioJson;
    /**
     * Null until set, like every other reference field here.
     */
    private HomeWork operatedHomeWork;
    /**
     * Stays 0 until setCacheId is called.
     */
    private int cacheId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ImageInFolder> getAddedPicList() {
        return addedPicList;
    }

    public void setAddedPicList(List<ImageInFolder> addedPicList) {
        this.addedPicList = addedPicList;
    }

    public String getPicJson() {
        return picJson;
    }

    public void setPicJson(String picJson) {
        this.picJson = picJson;
    }

    public HomeWork getOperatedHomeWork() {
        return operatedHomeWork;
    }

    public void setOperatedHomeWork(HomeWork operatedHomeWork) {
        this.operatedHomeWork = operatedHomeWork;
    }

    public int getCacheId() {
        return cacheId;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    public List<File> getAddedAudioList() {
        return addedAudioList;
    }

    public void setAddedAudioList(List<File> addedAudioList) {
        this.addedAudioList = addedAudioList;
    }

    public String getAudioJson() {
        return audioJson;
    }

    public void setAudioJson(String audioJson) {
        this.audioJson = audioJson;
    }
    
}
