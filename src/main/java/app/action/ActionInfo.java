package app.action;

/** 动作目录里的一项：key、显示名、分类、说明和参数种类。 */
public class ActionInfo {
    // Callers read the same values under several names: key/id/action/type, label/title,
    // category/group, detail/hint, argKind/kind.
    public final String key, id, action, type;
    public final String label, title;
    public final String category, group;
    public final String detail, hint;
    public final int argKind, kind;

    public ActionInfo(String key, String label, String category, String detail, int argKind) {
        this.key = this.id = this.action = this.type = key;
        this.label = this.title = label;
        this.category = this.group = category;
        this.detail = this.hint = detail;
        this.argKind = this.kind = argKind;
    }
}
