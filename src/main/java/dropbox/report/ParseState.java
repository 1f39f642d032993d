/*
 * Holds a first LogEntry, a start time copied from its time, a text and a count starting at one.
 */
package dropbox.report;

public final class ParseState {
        public long startTime;
        public final LogEntry source;
        public String lastText_;
        public int count = 1;

        public ParseState(LogEntry first) {
            source = first;
            startTime = first.time;
        }
    }
