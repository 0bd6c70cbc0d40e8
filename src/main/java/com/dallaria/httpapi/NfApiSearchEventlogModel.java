/*
 * Event-log reply model. Its dates and logs lists hold one entry per event, matched by index.
 */
package com.dallaria.httpapi;

import java.util.List;

/** An event-log search reply: the count, each event's time (unix seconds) and its log text. */
public class NfApiSearchEventlogModel extends NfApiModel {
    public String result_count;
    public List<String> dates;
    public List<String> logs;
}
