/*
 * Binds LogItem entries to the row layout, reusing recycled rows. Each item's millisecond time is
 * formatted in the zone ITX.mytzman gives for that instant. When no zone manager has been set, the
 * formatter keeps the device's default zone.
 */
package com.dorvero.bigbrother.views;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.galdevo.dvrviewer.R;

/**
 * Rows of the event-log search: number, date and time (in the DVR's zone), channel and text.
 */
public class LogListAdapter extends ArrayAdapter<LogItem> {
    /**
     * The row layout id given to the constructor; getView inflates it for each row that is not yet
     * created.
     */
    private int resource;

    public LogListAdapter(Context context, int resource, List<LogItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so inflation only happens when the list has none to
        // offer.
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        LogItem item = getItem(position);
        // A new formatter per row, because its zone is set per item: the zone is asked for with
        // each item's own time, so two rows can be shown with different offsets.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (ITX.mytzman != null)
            format.setTimeZone(ITX.mytzman.getTimezone(item.getMilliseconds()));

        ((TextView) row.findViewById(R.id.log_view_log_no)).setText(Integer.toString(item.getNo()));
        ((TextView) row.findViewById(R.id.log_view_log_datetime)).setText(format.format(new Date(item.getMilliseconds())));
        ((TextView) row.findViewById(R.id.log_view_log_ch)).setText(item.getCh() == null ? "-" : item.getCh());
        ((TextView) row.findViewById(R.id.log_view_log_data)).setText(item.getLogData());
        return row;
    }
}
