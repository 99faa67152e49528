/*
 * Keeps a RecyclerView item list alongside a map from each item to a selection flag. Both are
 * looked up by equals and hashCode. Each mutator changes the list, and usually the map, then fires
 * the matching notify call; the item count is the list size. Selection queries walk the list, so
 * map entries for items no longer listed are ignored.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.app.EvvotorApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class BaseAdapter<ITEM> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BaseAdapter";

    private final Context context;
    protected List<ITEM> listItems;
    final HashMap<ITEM, Boolean> selectedItems;

    public BaseAdapter(Context context) {
        this.context = context;
        listItems = new ArrayList<>();
        selectedItems = new HashMap<>();
    }

    public void setItems(List<ITEM> items) {
        // The given list is stored as-is rather than copied, so the caller's later changes to it
        // show here. Every item's flag is reset to false, while entries for items from an earlier
        // list stay until clearSelections.
        listItems = items;
        for (ITEM item : items) {
            selectedItems.put(item, false);
        }
        notifyDataSetChanged();
    }

    void toggleSelection(ITEM item, boolean selectedState) {
        Log.d(TAG, "Position: " + listItems.indexOf(item) + " list size: " + listItems.size());
        // The item must already have a map entry from setItems or addNewItem; a missing entry
        // makes get return null, and unboxing it throws NullPointerException. No notify call is
        // made, so bound rows are not redrawn here.
        boolean selected = selectedItems.get(item);

        if (selected != selectedState) {
            selectedItems.put(item, selectedState);
        }
    }

    public void clearSelections() {
        // Reset selections of items still in the list, drop entries for removed items
        Iterator<ITEM> iterator = selectedItems.keySet().iterator();
        while (iterator.hasNext()) {
            ITEM key = iterator.next();
            if (listItems.contains(key)) {
                selectedItems.put(key, false);
            } else {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        int count = 0;
        // An item missing from the map counts as unselected, so items added through addItem are
        // never counted.
        for (ITEM li : listItems) {
            if (selectedItems.containsKey(li)) {
                boolean isSelected = selectedItems.get(li);
                if (isSelected) {
                    count++;
                }
            }
        }
        return count;
    }

    public List<ITEM> getSelectedItems() {
        List<ITEM> items = new ArrayList<>();
        for (ITEM li : listItems) {
            if (selectedItems.containsKey(li)) {
                boolean isSelected = selectedItems.get(li);
                if (isSelected)
                    items.add(li);
            }
        }

        return items;
    }

    /**
     * No selection entry is created here, unlike addNewItem, so toggleSelection on this item would
     * fail until setItems covers it.
     */
    public void addItem(ITEM item, int index) {
        listItems.add(index, item);
        notifyItemInserted(index);
    }

    public void addNewItem(ITEM item) {
        // Duplicates by equals are ignored. New items go to the end, the last adapter position,
        // which counts any header row.
        if (listItems.indexOf(item) == -1) {
            listItems.add(item);
            selectedItems.put(item, false);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeItem(ITEM item) {
        int itemPosition = listItems.indexOf(item);

        if (itemPosition != -1) {
            // remove(Object) drops the first equal element, the same one whose index was just
            // taken for the notification.
            listItems.remove(item);
            selectedItems.remove(item);
            notifyItemRemoved(itemPosition);
        }
    }

    public void removeItems(List<ITEM> items) {
        for (ITEM item : items) {
            if (listItems.indexOf(item) != -1) {
                listItems.remove(item);
                selectedItems.remove(item);
            }
        }

        // Removals happen one by one, then a single full refresh replaces per-item notifications;
        // items not in the list are skipped.
        notifyDataSetChanged();
    }

    public void clear() {
        listItems.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int updateItem(ITEM item) {
        int itemPosition = listItems.indexOf(item);
        if (itemPosition != -1) {
            // The stored element is swapped for the passed instance, which equals it, and the item
            // is sent as the change payload.
            listItems.remove(itemPosition);
            listItems.add(itemPosition, item);
            notifyItemChanged(itemPosition, item);
        }

        return itemPosition;
    }

    /**
     * For list [a, b], with from equal to a and to equal to b, from replaces a at index 0 and b is
     * removed along with its selection, leaving [from]. The target is found by lastIndexOf, so a
     * duplicate of it is removed from the end.
     */
    public void mergeItem(ITEM from, ITEM to) {
        int fromPosition = listItems.indexOf(from);
        int toPosition = listItems.lastIndexOf(to);

        if (fromPosition != -1) {
            listItems.remove(fromPosition);
            listItems.add(fromPosition, from);
        }

        if (toPosition != -1) {
            listItems.remove(toPosition);
            selectedItems.remove(to);
        }

        notifyDataSetChanged();
    }

    /**
     * Assumes the application context is a EvvotorApplication.
     */
    EvvotorApplication getApp() {
        return (EvvotorApplication) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
