package cn.evmeza.service.job;

/**
 * 私信组获取/更新任务。参数是 PersonalLetterGroupJobParam，结果是 PLMessage。
 */
public class PersonalLetterGroupBackgroundJob<Result> extends BackgroundJob<Result> {

}
