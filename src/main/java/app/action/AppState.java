/*
 * Plain mutable holder whose public fields callers read and write directly.
 */
package app.action;

import java.io.File;

/** 一个工具的下载状态：下好的安装包、正在装 / 正在存，和给人看的状态句子（null = 没有）。 */
public class AppState {
    public File file;
    public boolean installing, saving;
    public String name;
}
