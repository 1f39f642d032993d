/*
 * Holds one trigger description. The constructor turns a null name or summary into an empty string
 * but keeps value and detail as given. typeCode maps the type string to 0 through 3.
 */
package app.action;

public final class TriggerSpec {
    /** type："bc" 车机广播、"media" 媒体键、"key" 普通按键。 */
    public final String type;
    public final int code;
    public final String value;
    public final String name;
    public final String detail;
    public final String summary;
    public TriggerSpec(int code, String type, String value, String name, String detail, String summary) {
        this.type = type; this.code = code; this.value = value; this.name = name == null ? "" : name; this.detail = detail; this.summary = summary == null ? "" : summary;
    }
    /** type 的序号：key 0、media 1、bc 2，其余 3。 */
    public int typeCode() {
        switch (type) { case "bc": return 2; case "key": return 0; case "media": return 1; default: return 3; }
    }
}
