/*
 * Backs a list of countries grouped by the first letter of each item's sort letters, so the list
 * must already be ordered by those letters. getView asks the two SectionIndexer methods whether a
 * row is the first of its letter, and shows a letter header there instead of a divider. Each row
 * is also checked against the country code saved in AppSettings, found through the name-to-code
 * map, to mark the current choice. setSelectedIndex only redraws, so the mark moves once the saved
 * code changes.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国家列表的adapter，按首字母分组显示。
 */
public final class CountryAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private List<CountryItem> countries = null;
	/**
	 * Maps each country's display name to its code; getView looks up every row here by name.
	 */
	private Map<String, String> codes = new HashMap<String,String>();

	public CountryAdapter(Context context, List<CountryItem> countries, Map<String,String> codes) {
		this.context = context;
		this.countries = countries;
		this.codes = codes;
	}

	@Override
	public final int getCount() {
		return countries.size();
	}

	@Override
	public final Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
		// only when no old view is passed in.
		ViewHolder holder = null;
		final CountryItem country = countries.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.country_item, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_user_item_name);
			holder.sectionHeader = (TextView) convertView
					.findViewById(R.id.catalog);
			holder.checkIcon = (ImageView) convertView
					.findViewById(R.id.select);
			holder.divider = convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 每组第一项显示字母标题
		int section = getSectionForPosition(position);
		// A row heads its group when it is the first index whose first sort letter matches its
		// own; with sort letters A, A, B, rows 0 and 2 show a header and row 1 shows a divider.
		if (position == getPositionForSection(section)) {
			holder.sectionHeader.setVisibility(View.VISIBLE);
			holder.sectionHeader.setText(country.getSortLetters());
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.sectionHeader.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		}

		holder.nameView.setText(country.getName());
		String countryCode = codes.get(country.getName());
		// Both branches set the text color and the icon because a recycled row may still show the
		// previous item's state.
		if(countryCode.equals(AppSettings.getInstance().getCountryCode())){
			holder.nameView.setTextColor(context.getResources().getColor(R.color.c8));
			holder.checkIcon.setVisibility(View.VISIBLE);
		}else{
			holder.nameView.setTextColor(context.getResources().getColor(R.color.c13));
			holder.checkIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * A tapped row (-1: none). The rows are drawn again; the highlight follows the saved country
	 * code.
	 */
	public final void setSelectedIndex(int index) {
		notifyDataSetChanged();
	}

	@Override
	public final int getSectionForPosition(int position) {
		return countries.get(position).getSortLetters().charAt(0);
	}

	@Override
	public final int getPositionForSection(int section) {
		// A linear scan from the top, so the first match wins; it returns -1 when no item starts
		// with that letter.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = countries.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public final Object[] getSections() {
		return null;
	}

	static final class ViewHolder {
		TextView sectionHeader;
		TextView nameView;
		ImageView checkIcon;
		View divider;
	}
}
