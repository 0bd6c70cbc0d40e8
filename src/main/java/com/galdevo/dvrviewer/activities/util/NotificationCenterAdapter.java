/*
 * getView turns one array entry into a row. The entry's message and alert fields hold JSON text,
 * which is parsed again on every bind, and the displayed values come from those two objects and
 * the entry itself. Every view in the row is set on each bind, so a recycled row never shows an
 * older message.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the notification centre, one a push message of the cloud's list: the DVR's name, an icon for the
 * event type, the alert text, the channel and the event's time. It keeps the caller's JSONArray, which the
 * caller appends later pages to, so a row's position is its index there.
 */
public class NotificationCenterAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final JSONArray data;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public NotificationCenterAdapter(Context context, JSONArray data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing.
		return data.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row == null) {
			row = inflater.inflate(R.layout.notilistviewitem, parent, false);
		}
		JSONObject item = data.optJSONObject(position);
		JSONObject msg = parse(item.optString("message"));
		JSONObject alert = parse(item.optString("alert"));
		String type = msg.optString("type");

		((TextView) row.findViewById(R.id.noticenter_servername)).setText(item.optString("camName"));
		((ImageView) row.findViewById(R.id.eventicon)).setImageResource(icon(type));
		((TextView) row.findViewById(R.id.eventmsg)).setText(alert.optString("body", type));

		// The channel as the list's tap reads it: a number is 0-based, anything else is the channel itself
		JSONArray params = msg.optJSONArray("params");
		Object first = params == null ? null : params.opt(0);
		// Example: params [0] shows CH1, params ["3"] shows CH3, and no params shows CH1.
		String ch = first == null ? "1" : first instanceof Integer ? String.valueOf((Integer) first + 1) : first.toString();
		((TextView) row.findViewById(R.id.eventch)).setText("CH" + ch);

		long time = msg.optLong("unixtimestamp");
		((TextView) row.findViewById(R.id.eventtime)).setText(timeFormat.format(new Date(time * 1000)));
		return row;
	}

	/**
	 * Empty or malformed text gives an empty object, so the opt calls in getView fall back to
	 * their defaults instead of failing.
	 */
	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static int icon(String type) {
		// Matching ignores case and is checked in order, so a type containing both motion and
		// alarm gets the motion icon. Anything unmatched, including an empty type, gets the system
		// icon.
		String t = type.toLowerCase(Locale.US);
		if(t.contains("motion")) {
			return R.drawable.push_noti_motion;
		} else if(t.contains("loss")) {
			return R.drawable.push_noti_video_loss;
		} else if(t.contains("alarm") || t.contains("sensor")) {
			return R.drawable.push_noti_alarm;
		}
		return R.drawable.push_noti_system;
	}
}
