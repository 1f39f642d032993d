/*
 * Runs one string action wherever it is posted: modes 0 and 1 both store the value in
 * DalroVoUtil.errorText, and any other mode passes it to BgStarter.releaseVirtualDisplay.
 */
package app.dalrovo;

import app.action.BgStarter;

/** 单 String 字段的 Runnable：写 DalroVoUtil.errorText，或释放虚拟显示。 */
public final class DalrovoStringSetter implements Runnable {
    public final int mode;
    public final String value;
    public DalrovoStringSetter(String s, int mode) { this.mode = mode; this.value = s; }
    @Override public void run() {
        if (mode == 0) {
            DalroVoUtil.errorText = value;
        } else if (mode == 1) {
            DalroVoUtil.errorText = value;
        } else {
            BgStarter.releaseVirtualDisplay(value);
        }
    }
}
