package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLDecoder;

import org.junit.Test;

/** An event-log reply line (log<i>, URL-decoded as SearchByLogActivity does) becomes a row's text and channel. */
public class LogItemTest {
    @Test
    public void channelEventOpensPlaybackOthersDoNot() throws Exception {
        LogItem motion = new LogItem(1, 1700000000000L, URLDecoder.decode("15%2C2%2C1%2Cadmin", "utf-8"));
        assertEquals("A motion event is detected on 3", motion.getLogData());
        assertEquals("3", motion.getCh());

        LogItem start = new LogItem(2, 1700000600000L, "5,0,0,admin, remote");
        assertEquals("The system firmware is upgraded by admin, remote", start.getLogData());
        assertNull(start.getCh());

        LogItem plain = new LogItem(3, 1700000700000L, "Disk full");
        assertEquals("Disk full", plain.getLogData());
        assertNull(plain.getCh());
    }
}
