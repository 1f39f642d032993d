package app.action;

/** 检查更新的结果；与 ChoiceState 是同一份信息。 */
public class UpdateInfo extends ChoiceState {
}
