/*
 * A multiple-choice contact list in which the ListView, not the adapter, holds which rows are
 * ticked. The constructor wires the adapter to the list, the listener is told after every click,
 * and checked positions are turned back into lookup keys on request. Items are added after
 * construction through ArrayAdapter's own methods.
 */
package com.torteren.study.android.apps.socialauthp.choicelist;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Binds itself to a ListView and shows one row with a check mark per contact. Each tick is
 * reported to the SelectionListener.
 */
public class SelectContactsAdapter<T extends SelectContactsAdapter.DisplayableContact> extends ArrayAdapter<T>
        implements AdapterView.OnItemClickListener {

    public interface DisplayableContact {
        public String getDisplayName();

        public Uri getContactUri();

        public String getLookupKey();
    }

    public interface SelectionListener {
        public void onSelectionChanged();
    }

    private final ListView listView;
    private final SelectionListener listener;

    public SelectContactsAdapter(Context context, ListView listView, SelectionListener listener) {
        // This row layout is a single checkable text view, which getView relies on when it casts
        // the row to TextView.
        super(context, android.R.layout.simple_list_item_multiple_choice);
        this.listView = listView;
        this.listener = listener;
        // Multiple-choice mode makes the ListView toggle and remember each row's checked state on
        // click.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // The row shows the display name instead of ArrayAdapter's default toString of the item.
        row.setText(getItem(position).getDisplayName());
        return row;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView has already toggled the row's check when this runs, so the listener reads
        // the new selection.
        listener.onSelectionChanged();
    }

    /**
     * The lookup keys of the ticked contacts.
     */
    public Set<String> getSelectedContacts() {
        Set<String> selected = new HashSet<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            // The array can keep an unticked position with a false value, so only true entries
            // count. The set also merges two rows that carry the same key.
            if (checked.valueAt(i)) {
                selected.add(getItem(checked.keyAt(i)).getLookupKey());
            }
        }
        return selected;
    }
}
