/*
 * A titled single-choice list dialog. The constructor copies the given strings into its own list,
 * backs a ListView with a private adapter, and dismisses after any item click, reporting the
 * position to the ItemSelectListener. When there are more than five items, it measures the first
 * row and fixes the list height to five rows so the rest scroll.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends BaseDialog {
    public static final String TAG=ListDialog.class.getSimpleName();
    private TextView    titleView;
    private ListView    listView;
    private ListAdapter adapter;
    private Context     context;
    /**
     * The dialog's own copy, so later changes to the caller's list do not show up in the dialog.
     */
    private List<String> items=new ArrayList<String>();
    private ItemSelectListener itemListener;

    public ListDialog(Context context,List<String> items) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        this.items.clear();
        // A null list argument throws NullPointerException here.
        this.items.addAll(items);
        View root = LayoutInflater.from(this.context).inflate(R.layout.dialog_list, null);
        titleView = (TextView) root.findViewById(R.id.dlg_title);
        listView = (ListView) root.findViewById(R.id.listView1);
        adapter = new ListAdapter(this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
               if(itemListener!=null){
                   // The index is the row position, which matches the order of the copied list.
                   itemListener.onItemSelected(position);
               }
               // Dismisses after every selection, including when no listener is set.
               dismiss();
            }
        });
        setContentView(root);
        setCanceledOnTouchOutside(true);
        
        // The height is capped only above five items; five or fewer keep the layout's own height.
        if(adapter.getCount()>5){
            View tempView=adapter.getView(0, null, listView);
            // measure(0, 0) passes an unspecified spec of size 0 in both directions, so the row
            // reports its natural height.
            tempView.measure(0, 0);
            // Five rows tall, full width. For example, a 48 px row gives a 240 px list. The
            // estimate assumes every row is as tall as the first.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tempView.getMeasuredHeight()*5);
            listView.setLayoutParams(params);
        }
    }
    
    public void setItemListener(ItemSelectListener itemListener){
        this.itemListener=itemListener;
    }
    
    /**
     * Unlike the other dialogs, null is not replaced by a default; TextView shows null as empty
     * text.
     */
    public void setTitle(String title){
        titleView.setText(title);
    }
    
    public interface ItemSelectListener{
        public void onItemSelected(int index);
    }

    private final class ListAdapter extends BaseAdapter {
        private List<String> items;
        private ViewHolder holder;
        private LayoutInflater inflater;

        private ListAdapter(List<String> items) {
            this.items = items;
            // Inflates with the application instance, not the dialog's context.
            inflater = LayoutInflater.from(App.getInstance());
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item and id 0; the click handler uses only the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                // A recycled row already holds its ViewHolder in its tag, so no findViewById call
                // is needed.
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                // Rows are inflated with no parent, so the row layout's own root layout params are
                // not applied.
                convertView = inflater.inflate(R.layout.menu_dialog_list_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            }
            holder.nameView.setText(items.get(position));
            return convertView;
        }
    }

    final class ViewHolder {
        public TextView nameView;
    }
}
