/*
 * Shows alternative sources as list rows, each with an OtherSource's source name and last chapter.
 * setSources replaces the backing list, which may be null. getView inflates a row once, caches its
 * text views in a ViewHolder tag, and makes tapping a filled row finish the hosting activity.
 */
package com.beldarix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.bean.OtherSource;

import java.util.List;

public class OtheSourceAdapter extends BaseAdapter {

	List<OtherSource> sources;
	Context context;
	LayoutInflater inflater;

	public OtheSourceAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setSources(List<OtherSource> sources) {
		this.sources = sources;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return sources == null ? 0 : sources.size();
	}

	@Override
	public Object getItem(int position) {
		return sources == null || sources.size() == 0 ? null : sources
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A recycled convertView already carries its ViewHolder tag, so inflation and the two view
		// lookups happen only once per row view.
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.bookcity_other_source_item, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.source_name);
			holder.chapterView = (TextView) convertView
					.findViewById(R.id.source_chapter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (sources != null && sources.size() > 0) {
			final OtherSource source = sources.get(position);
			String name = source.getSourcename();
			String chapterName = source.getLastchapter();
			holder.nameView.setText(name);
			holder.chapterView.setText(chapterName);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					// This cast requires the adapter to be constructed with an Activity context;
					// any other Context throws ClassCastException on tap.
					Activity activity = (Activity) context;
					activity.finish();
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView chapterView;
	}
}
