/*
 * Row holding a single manage-list button; a tap on the row is forwarded to the
 * ManageListViewListener supplied at construction, which decides what managing does.
 */
package com.evvotor.quickshop.project;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.AppUtilsKt;
import com.evvotor.quickshop.app.BaseViewHolder;

public class ManageListView extends BaseViewHolder {
    @BindView(R.id.project_list_manage)
    protected TextView manageListButton;
    private final ManageListViewListener listener;

    public ManageListView(LayoutInflater inflater, ViewGroup container, ManageListViewListener manageListViewListener) {
        super(inflater, container, R.layout.manage_list_view_holder);
        this.listener = manageListViewListener;
        // manageListButton is already bound here, since it is used right after the super call;
        // this adds the edit icon at the start of its text.
        AppUtilsKt.setVectorDrawableStart(manageListButton, R.drawable.ic_icon_edit_sml);
    }

    @OnClick()
    public void onClick() {
        // listener is not null-checked, so a non-null listener must be passed to the constructor.
        listener.manageList();
    }

    public interface ManageListViewListener {

        void manageList();
    }
}
