/*
 * Receives a download outcome (null means success); accept from PetListener forwards to onResult.
 */
package app.pet;

/** 下载结果回调：null = 成功，否则为给用户看的失败原因。 */
public interface ResultListener extends PetListener {
    void onResult(String err);

    @Override
    default void accept(String result) { onResult(result); }
}
