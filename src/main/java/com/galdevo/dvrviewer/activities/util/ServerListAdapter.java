/*
 * Wraps the caller's list without copying it, so changes appear once the caller notifies the
 * adapter. Positions map straight to list indices.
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

import java.util.ArrayList;

/**
 * Rows of the DVR list: thumbnail, name, and the cloud logo for cloud entries.
 * The item id is the entry's rowID, which the list's context menu uses as the DB row id.
 */
public class ServerListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<ServerInfo> serverList;

	public ServerListAdapter(Context context, ArrayList<ServerInfo> serverList) {
		this.inflater = LayoutInflater.from(context);
		this.serverList = serverList;
	}

	@Override
	public int getCount() {
		return serverList.size();
	}

	@Override
	public Object getItem(int position) {
		return serverList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the position, this id stays with the entry when the list is reordered or
		// shortened.
		return serverList.get(position).rowID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row keeps its last entry's image, name and logo, so each one is set again
		// below in both cases.
		if(row == null) {
			row = inflater.inflate(R.layout.connection_item, parent, false);
		}
		ServerInfo info = serverList.get(position);

		ImageView preview = (ImageView) row.findViewById(R.id.preview);
		if(info.preview != null) {
			preview.setImageBitmap(info.preview);
		} else {
			preview.setImageResource(R.drawable.network_server_database);
		}

		TextView name = (TextView) row.findViewById(R.id.item);
		name.setText(info.servername);

		ImageView logo = (ImageView) row.findViewById(R.id.imgsecurylogo);
		// GONE rather than INVISIBLE, so rows without the logo take no room for it.
		logo.setVisibility(info.sequryLogo ? View.VISIBLE : View.GONE);

		return row;
	}
}
