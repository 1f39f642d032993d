/*
 * Stores one catalog action in immutable fields. The constructor keeps category as group, detail
 * as hint and argKind as kind, so the field names differ from the parameter names.
 */
package app.action;

/** 动作目录里的一项：key、显示名、分类、说明和参数种类。 */
public class ActionInfo {
    public final String key;
    public final String label;
    public final String group;
    public final String hint;
    public final int kind;

    public ActionInfo(String key, String label, String category, String detail, int argKind) {
        this.key = key;
        this.label = label;
        this.group = category;
        this.hint = detail;
        this.kind = argKind;
    }
}
