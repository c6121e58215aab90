/*
 * Shows a sorted, letter-indexed list of countries and returns the one the user taps.
 * loadCountries fills countryMap, which maps country name to alpha-2 code, from the countries.xml
 * asset. onCreate then turns each name into a CountryItem whose sort letter is the first letter of
 * its CharacterParser spelling, sorts the items with CountryComparator and hands them to
 * CountryAdapter. Letter touches on SideBar jump the list, and a scroll listener keeps the pinned
 * letter header topChar in step with the first visible row. A row click stores the country in
 * AppSettings and finishes with its name and code.
 */
package com.leo.privacyshare.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ChooseCountry extends Activity implements AccountManager.AccountCallback {
    ListView listView;
    private TextView dialogText;
    CountryAdapter adapter;
    LinearLayout topLayout;
    TextView topChar;
    private SideBar sideBar;
    private CharacterParser characterParser;
    private CountryComparator countryComparator;
    private List<CountryItem> countryItems;
    private CommonTitleBar titleBar;

    /**
     * Results delivered through this callback are ignored, because the body is empty.
     */
    @Override
    public void onAccountResult(int status, boolean ok, String content) {

    }

    /**
     * Position of the last clicked row. -1 means nothing has been chosen yet.
     */
    int selectedIndex = -1;
    /**
     * Keyed by country name, so when the XML repeats a name, only the code read last for that name
     * is kept.
     */
    Map<String, String> countryMap = new HashMap<String, String>();
    /**
     * Filled from countryMap's keys, whose HashMap order is unspecified. The sort near the end of
     * onCreate fixes the display order.
     */
    private List<String> countryNames = new ArrayList<String>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        // This must run before the loop below copies countryMap's keys, because the map stays
        // empty until loaded. The returned map is the same field, so no assignment is needed.
        loadCountries();
        characterParser = CharacterParser.getInstance();
        countryComparator = new CountryComparator();

        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        titleBar = (CommonTitleBar) findViewById(R.id.title);
        titleBar.setTitle(R.string.choose_country);

        topChar = (TextView) findViewById(R.id.top_char);

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        sideBar.setOnTouchingLetterChangedListener(new ChooseCountry.LetterListViewListener(this));

        listView = (ListView) findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new ChooseCountry.ListViewItemClickListener(this));
        for (Map.Entry<String, String> entry : countryMap.entrySet()) {
            String name = entry.getKey();
            this.countryNames.add(name);
        }
        List<CountryItem> items = new ArrayList<CountryItem>();
        for (int index = 0; index < countryNames.size(); index++) {
            CountryItem country = new CountryItem();
            country.setName(countryNames.get(index));
            // Example: a spelling starting with "c" gives "C", which matches [A-Z] and becomes the
            // sort letter. A first character that is still outside A-Z after uppercasing, such as
            // a digit, files the item under "#".
            String spell = characterParser.getSpelling((countryNames.get(index))).substring(0, 1).toUpperCase();
            if (spell.matches("[A-Z]")) {
                country.setSortLetters(spell.toUpperCase());
            } else {
                country.setSortLetters("#");
            }
            items.add(country);
        }

        countryItems = items;
        // Sorting happens before the adapter is built, so adapter positions follow sort-letter
        // order. The section lookup and the pinned header both depend on that order.
        Collections.sort(countryItems, countryComparator);
        adapter = new CountryAdapter(this, countryItems, countryMap);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new ChooseCountry.ScrollListener(this));



    }

    /**
     * Walks countries.xml with a pull parser and inspects only start tags. A tag adds an entry
     * only when it carries both a name attribute and an alpha-2 attribute; a tag missing either
     * adds nothing.
     */
    private Map<String, String> loadCountries() {
        InputStream input = null;
        try {
            input = getAssets().open("countries.xml");
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(input, "UTF-8");

            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String code = "";
                        String name = "";

                        boolean nametag = false;
                        // The flags are declared inside the START_TAG case, so a name from one tag
                        // can never pair with a code from another tag.
                        boolean areaCodetag = false;

                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                            if (xmlPullParser.getAttributeName(i).equals("name")) {
                                name = xmlPullParser.getAttributeValue(i);
                                nametag = true;
                            } else if (xmlPullParser.getAttributeName(i).equals("alpha-2")) {
                                code = xmlPullParser.getAttributeValue(i);
                                areaCodetag = true;
                            }
                            // The pair is stored as soon as both attributes have been seen, in
                            // either order, and the flags then reset for that tag.
                            if (nametag == true && areaCodetag == true) {
                                countryMap.put(name, code);
                                areaCodetag = false;
                                nametag = false;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                event = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not, and a failure while closing
            // is only printed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return countryMap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        ChooseCountry instance;

        ListViewItemClickListener(ChooseCountry instance) {
            this.instance = instance;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The choice is marked in the field, on the row view and in the adapter, and the row's
            // radio button is checked, just before the activity closes.
            instance.selectedIndex = position;
            view.setSelected(true);
            adapter.setSelectedIndex(position);
            RadioButton button = (RadioButton) view
                    .findViewById(R.id.country_btnselect);
            button.setChecked(true);
            CountryItem item = (CountryItem) instance.adapter.getItem(position);

            // An item without a name returns early with no result set, so the activity stays open.
            if (item.getName() == null) {
                return;
            }
            // Item names come from countryMap's keys, so this lookup returns the code parsed
            // together with that name.
            String countryCode = instance.countryMap.get(item.getName());
            Intent intent = new Intent();
            intent.putExtra("country",
                    item.getName());
            intent.putExtra("code",
                    countryCode);
            // The choice is saved in AppSettings and also returned in the result intent under
            // "country" and "code".
            AppSettings.getInstance().setCountry(item.getName(), countryCode);
            instance.setResult(RESULT_OK, intent);
            instance.finish();

        }
    }

    class LetterListViewListener implements SideBar.OnTouchingLetterChangedListener {
        ChooseCountry instance;

        LetterListViewListener(ChooseCountry instance) {
            this.instance = instance;
        }

        @Override
        public void onTouchingLetterChanged(final String s) {
            if (instance.adapter != null) {
                // Jumping by letter clears the adapter's highlighted row.
                instance.adapter.setSelectedIndex(-1);
            }
            if (instance.adapter == null) {
                return;
            }
            // Maps the touched letter to the first row of that section. -1 means no country has
            // that letter, and the list then stays where it is. Only the first character of s is
            // used, so s must be non-empty.
            int position = instance.adapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                instance.listView.setSelection(position);
            }
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        ChooseCountry instance;

        ScrollListener(ChooseCountry instance) {
            this.instance = instance;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // With no rows visible, the header is only kept shown and its text and margin are left
            // unchanged.
            if (visibleItemCount == 0) {
                instance.topLayout.setVisibility(View.VISIBLE);
            } else {
                CountryItem country = (CountryItem) instance.adapter
                        .getItem(firstVisibleItem);
                // The pinned header shows the sort letter of the first visible row.
                instance.topChar.setText(country.getSortLetters());
                CountryItem nextCountry = (CountryItem) instance.adapter
                        .getItem(firstVisibleItem + 1);
                int headViewBottom = 0;
                // The next-section test is skipped when the first visible row is the last item,
                // leaving headViewBottom at 0.
                if (firstVisibleItem + 1 != totalItemCount) {
                    if (!nextCountry.getSortLetters().equals(country.getSortLetters())) {
                        // When the next row starts a new letter, the list's second child view is
                        // that section's first row, and its bottom edge in pixels drives the
                        // header offset.
                        View nextHeaderView = view.getChildAt(1);
                        headViewBottom = nextHeaderView.getBottom();
                    }
                }

                // A bottom of 0, meaning no section change was seen, or a bottom above 168 leaves
                // the header at margin 0. Otherwise the header is pushed up: a bottom of 100 gives
                // a top margin of -(168 - 100) = -68, sliding the old letter out as the new
                // section arrives.
                if (headViewBottom > 168 || headViewBottom == 0) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topChar
                            .getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    topChar.setLayoutParams(lp);
                    instance.topLayout.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topChar
                            .getLayoutParams();
                    lp.setMargins(0, -(168 - headViewBottom), 0, 0);
                    topChar.setLayoutParams(lp);
                    instance.topLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
