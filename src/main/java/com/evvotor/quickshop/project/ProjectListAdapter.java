/*
 * Lists projects, with a manage header at position 0 whenever there are projects and the list is
 * manageable, meaning neither in action mode nor choosing a list. The header moves every project
 * row down by one, so getItemCount, getItemViewType, onBindViewHolder and addNewItem all apply the
 * same offset. Only the last project row is bound as expanded. Selection, clicks and emptiness are
 * passed on to ProjectListAdapterListener; the adapter itself listens to its project and header
 * rows.
 */
package com.evvotor.quickshop.project;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * An adapter class that handles tracking of selected {@link ProjectModel}s and displays them in {@link ProjectView}s.
 */
public class ProjectListAdapter extends BaseAdapter<ProjectModel> implements ProjectView.ProjectViewListener, ManageListView.ManageListViewListener {

    /**
     * Given to each project row as its expanded height on its next bind; setting it does not
     * refresh.
     */
    private int recyclerHeight;
    private final ProjectListAdapterListener projectListAdapterListener;
    private boolean isInActionMode;
    private boolean choosingList = false;

    public ProjectListAdapter(Context context, ProjectListAdapterListener projectListAdapterListener) {
        super(context);
        this.projectListAdapterListener = projectListAdapterListener;
    }

    public boolean isChoosingList() {
        return choosingList;
    }

    /**
     * Changes the header and the item count but does not refresh, so the caller must notify.
     */
    public void setChoosingList(boolean choosingList) {
        this.choosingList = choosingList;
    }

    private boolean isManageable() {
        return !isInActionMode && !choosingList;
    }

    @Override
    public void setItems(List<ProjectModel> items) {
        super.setItems(items);
        // items must be non-null; the listener learns whether the list is empty.
        projectListAdapterListener.recyclerHasItems(items.size() != 0);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = ViewType.PROJECT.ordinal();
        // Example: 3 projects in a manageable list give 4 rows, with row 0 as the header.
        if (listItems.size() > 0 && isManageable() && position == 0) {
            viewType = ViewType.MANAGE.ordinal();
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int count = listItems.size();
        if (count > 0 && isManageable()) {
            count++;
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder result;
        switch (ViewType.forInt(viewType)) {
            default:
            case PROJECT:
                result = new ProjectView(layoutInflater, parent, this);
                break;
            case MANAGE:
                result = new ManageListView(layoutInflater, parent, this);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ProjectModel projectModel;
        int collectionSize = listItems.size();
        switch (ViewType.forInt(getItemViewType(position))) {
            case PROJECT:
                // Example: with the header, row 1 maps to project 0; without it, rows and projects
                // match.
                int modelPosition = (collectionSize > 0 & isManageable()) ? position - 1 : position;
                projectModel = listItems.get(modelPosition);
                // Set the last item in the RecyclerView to be expanded
                projectModel.setProductListExpanded(!isManageable() ? (position == (collectionSize - 1)) : (position == collectionSize));
                // Fill the view
                ProjectView projectView = ((ProjectView) holder);
                projectView.setExpandedHeight(recyclerHeight);
                // Rows show managing state only in action mode, not while a list is being chosen.
                projectView.setManaging(isInActionMode && !choosingList);
                projectView.fillView(projectModel, selectedItems.get(projectModel));
                break;
            case MANAGE:
            default:
                break;
        }
    }

    @Override
    public void addNewItem(ProjectModel projectModel) {
        // Only the last project is expanded, so the current last one is collapsed before the new
        // item is appended. Its row sits one lower while the manage header is shown.
        if (listItems.size() != 0) {
            //Set the last item to not expanded.
            int lastPosition = listItems.size() - 1;
            ProjectModel lastProjectModel = listItems.get(lastPosition);
            lastProjectModel.setProductListExpanded(false);
            notifyItemChanged(isManageable() ? lastPosition + 1 : lastPosition, lastProjectModel);
        }
        super.addNewItem(projectModel);
        projectListAdapterListener.recyclerHasItems(true);
    }

    public boolean isInActionMode() {
        return isInActionMode;
    }

    public void setInActionMode(boolean inActionMode) {
        isInActionMode = inActionMode;
        // A full refresh is needed because the header and the item count change with the mode.
        notifyDataSetChanged();
    }

    public void setRecyclerHeight(int recyclerHeight) {
        this.recyclerHeight = recyclerHeight;
    }

    @Override
    public void removeItem(ProjectModel projectModel) {
        super.removeItem(projectModel);
        // Reports emptiness after the base removal has run.
        projectListAdapterListener.recyclerHasItems(listItems.size() != 0);
    }

    @Override
    public void projectClicked(int position) {
        projectListAdapterListener.projectClicked(position, false);
    }

    @Override
    public void projectToggled(ProjectModel project, boolean isChecked) {
        toggleSelection(project, isChecked);
        projectListAdapterListener.projectToggled();
    }

    @Override
    public void projectLongClicked(ProjectModel project) {
        // A long click always selects, never deselects, then asks to start managing.
        toggleSelection(project, true);
        projectListAdapterListener.manageList();
    }

    @Override
    public void manageList() {
        projectListAdapterListener.manageList();
    }

    private enum ViewType {
        MANAGE,
        PROJECT;

        /**
         * 0 maps to MANAGE and any other value to PROJECT, matching the ordinals that
         * getItemViewType returns; reordering the constants would break this.
         */
        public static ViewType forInt(int type) {
            ViewType result;
            switch (type) {
                default:
                case 1:
                    result = PROJECT;
                    break;
                case 0:
                    result = MANAGE;
                    break;
            }
            return result;
        }
    }

    public interface ProjectListAdapterListener {
        void recyclerHasItems(boolean hasItems);

        void projectClicked(int position, boolean isNewProject);

        void manageList();

        void projectToggled();
    }
}
