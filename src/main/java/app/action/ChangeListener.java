/*
 * Single-method interface, so a lambda can take the message and flag.
 */
package app.action;

/** 操作（如更新歌词规则）的结果：给人看的一句话，和成没成。 */
public interface ChangeListener {
    void onChanged(String message, boolean ok);
}
