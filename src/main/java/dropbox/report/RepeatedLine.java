/*
 * Keeps one kernel log line; formatKernelLog merges following lines with an equal message into it,
 * raising repeatCount and replacing timestampTag.
 */
package dropbox.report;

/** 内核日志的一个保留行：原始行（含时间戳）+ 无前缀的文本（合并键）。 */
public final class RepeatedLine {
        public int repeatCount = 1;
        public final String rawLine;
        public final String message;
        public String timestampTag;
        public RepeatedLine(String rawLine, String message, String timestampTag) {
            this.rawLine = rawLine; this.message = message; this.timestampTag = timestampTag;
        }
        /**
         * A count above 1 appends the total and the last merged line's timestamp tag to the
         * clipped raw line.
         */
        public final String describe() {
            return repeatCount > 1
                    ? DropBoxFormatter.clip(rawLine) + "  （同样的共 "
                    + repeatCount + " 行，最后一行在 " + timestampTag + "）"
                    : DropBoxFormatter.clip(rawLine);
        }
    }
