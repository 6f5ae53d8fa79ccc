/*
 * Empty parameter type carried by BackgroundJob, adding nothing to BaseModel.
 */
package cn.evmeza.service.job;

import cn.allrun.model.BaseModel;

/**
 * 
 * 任务参数
 * 
 * 
 *
 */
public class JobParam extends BaseModel{

    public JobParam() {
        
    }
}
