package app.pet;

/** 下载结果回调：null = 成功，否则为给用户看的失败原因。 */
public interface ResultListener { void onResult(String err); }
