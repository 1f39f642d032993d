/*
 * A MultiCallback that only passes its kind, owner and extra to the superclass.
 */
package app.action;

/** 云端歌词规则下载好以后存盘并装上（MultiCallback 的规则那一路），结果告诉 ChangeListener。 */
public class RuleApplier extends MultiCallback {
    public RuleApplier(int kind, Object owner, Object extra) {
        super(kind, owner, extra);
    }
}
