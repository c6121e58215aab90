/*
 * A title-less menu dialog built from a string array. Entries are copied into a list that the
 * private adapter shares by reference, so setItems can replace the contents and refresh in place.
 * An item click reports the position to the ItemSelectListener and then dismisses. Tapping outside
 * also cancels the dialog.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;

import java.util.ArrayList;
import java.util.List;

public final class MenuDialog extends BaseDialog {
    private ListView    listView;
    private MenuAdapter adapter;
    private Context     context;
    private List<String> items=new ArrayList<String>();
    private ItemSelectListener itemListener;

    public MenuDialog(Context context,String[] array) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        int size=array.length;
        // A null array throws NullPointerException at the length read above.
        for(int i=0;i<size;i++){
            this.items.add(array[i]);
        }
        View root = LayoutInflater.from(this.context).inflate(R.layout.dialog_menu, null);
        listView = (ListView) root.findViewById(R.id.listView1);
        // The adapter holds this same list object, which is why setItems mutates it rather than
        // assigning a new list.
        adapter = new MenuAdapter(this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
               if(itemListener!=null){
                   // The position matches the order of the most recent array.
                   itemListener.onItemSelected(position);
               }
               // Closes on every selection, even when no listener is set.
               dismiss();
            }
        });
        setContentView(root);
        setCanceledOnTouchOutside(true);
    }
    
    /**
     * Clears, refills, then notifies, so the list view redraws with the new entries. An empty
     * array leaves an empty menu.
     */
    public void setItems(String[] array){
        items.clear();
        int size=array.length;
        for(int i=0;i<size;i++){
            this.items.add(array[i]);
        }
        adapter.notifyDataSetChanged();
    }
    
    public void setItemListener(ItemSelectListener itemListener){
        this.itemListener=itemListener;
    }
    
    public interface ItemSelectListener{
        public void onItemSelected(int index);
    }

    private final class MenuAdapter extends BaseAdapter {
        private List<String> items;
        private ViewHolder holder;
        private LayoutInflater inflater;

        private MenuAdapter(List<String> items) {
            this.items = items;
            // Inflates rows with the application instance rather than the dialog's context.
            inflater = LayoutInflater.from(App.getInstance());
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item and id 0; only the position reaches the listener.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                // A recycled row reuses the holder kept in its tag.
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                // Uses dialog_list_item and item_text, unlike ListDialog's row layout.
                convertView = inflater.inflate(R.layout.dialog_list_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_text);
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
