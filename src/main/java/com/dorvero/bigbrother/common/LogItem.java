/*
 * Wraps one event-log line with its row number and time. On construction it tries to turn the line
 * into display text and a channel.
 */
package com.dorvero.bigbrother.common;

/**
 * One row of the event-log search. The DVR gives each event as its record fields joined by commas,
 * "type,param1,param2,who" (who may itself hold commas); LogMapperForIPX turns them into the row's text
 * and its 1-based channel. A line that is not such a record, or one the mapper has no text for, is shown
 * as it came, with no channel.
 */
public class LogItem {
    private int no;
    private long milliseconds;
    private String logData;
    private String ch;

    public LogItem(int no, long milliseconds, String log) {
        this.no = no;
        this.milliseconds = milliseconds;
        this.logData = log;
        // Limit 4 keeps the commas in the last field, so 3,1,0,a,b splits into 3, 1, 0 and a,b. A
        // null line gives no fields, leaving logData and ch both null.
        String[] f = log == null ? new String[0] : log.split(",", 4);
        if (f.length == 4) {
            LogMapperForIPX mapper = new LogMapperForIPX(f[0], f[1], f[2], f[3]);
            // The raw text and a null channel stay when the mapper has no text for the record.
            if (mapper.getLogData() != null) {
                logData = mapper.getLogData();
                ch = mapper.getCh();
            }
        }
    }

    public int getNo() {
        return no;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public String getLogData() {
        return logData;
    }

    /** The 1-based channel as text, or null when the event belongs to no channel. */
    public String getCh() {
        return ch;
    }
}
