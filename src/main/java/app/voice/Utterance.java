/*
 * Immutable recognition result whose equality and hash use only type and detail, so results
 * differing only in text or finished count as the same in sets and maps. A null detail or text
 * becomes empty, and toString shows detail in parentheses only when it is non-empty.
 */
package app.voice;

/** 一条识别结果：类型、参数、文本与标志；相等性只看类型和参数。 */
public final class Utterance {
  public final String type;
  public final String detail;
  public final String text;
  public final boolean finished;

  public Utterance(String type, String detail, String text, boolean finished) {
    this.type = type;
    // Replacing null with empty lets equals, hashCode and toString use detail and text without
    // null checks.
    this.detail = detail == null ? "" : detail;
    this.text = text == null ? "" : text;
    this.finished = finished;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Utterance)) return false;
    Utterance o = (Utterance) other;
    return type.equals(o.type) && detail.equals(o.detail);
  }

  @Override
  public int hashCode() {
    return type.hashCode() * 31 + detail.hashCode();
  }

  @Override
  public String toString() {
    return type + (detail.isEmpty() ? "" : "(" + detail + ")") + " 「" + text + "」";
  }
}
