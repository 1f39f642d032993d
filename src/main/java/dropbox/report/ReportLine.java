package dropbox.report;

/** A text line with its tag and timestamp. */
public final class ReportLine {
        /**
         * Immutable value holder; the constructor takes the timestamp first, unlike the field
         * order.
         */
        public final String tag;
        public final String text;
        public final int timestamp;

        public ReportLine(int timestamp, String tag, String text) {
            this.timestamp = timestamp;
            this.tag = tag;
            this.text = text;
        }
    }
