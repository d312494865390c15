/*
 * Shows the current task's target groups in alphabetical order in a list, narrows them as the user
 * types in the search action view, and on a tap stores the chosen group in inHouseAppHandler and
 * opens TargetListActivity. onCreate copies the groups into targetGroupList, which is the one list
 * sorted and handed to the adapter. Each query change builds a fresh filtered list from it and
 * passes that to animateTo, so the full list is always there to filter again. ButterKnife.bind
 * must run before initRecyclerAdapters, because the adapter is attached to rvTargetGroups.
 */
package com.norvolin.haccp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTargetGroup;
import com.norvolin.haccp.views.adapters.recycler.SimpleDividerItemDecoration;
import com.norvolin.haccp.views.adapters.recycler.TargetGroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class TargetGroupListActivity extends AbstractInHouseActivity implements SearchView.OnQueryTextListener {

    // region Binding

    @BindView(R.id.rvTargetGroups)
    RecyclerView rvTargetGroups;

    // endregion

    // region Delegates

    private TargetGroupAdapter targetGroupAdapter;
    /**
     * Filled once in onCreate; filter only reads it, so clearing the search brings back every
     * group.
     */
    private final List<InHouseControlTargetGroup> targetGroupList = new ArrayList<>();

    // endregion

    // region Helper

    /**
     * Returns a list of groups whose names match the search-term
     *
     * @param models     the base list
     * @param searchTerm the search-term
     */
    private List<InHouseControlTargetGroup> filter(List<InHouseControlTargetGroup> models, String searchTerm) {
        // Both the term and each name are lowercased, so matching ignores case, e.g. "fri" matches
        // "Fridge 2"; an empty term matches every name.
        searchTerm = searchTerm.toLowerCase();

        final List<InHouseControlTargetGroup> filteredModelList = new ArrayList<>();

        for (InHouseControlTargetGroup model : models) {

            final String text = model.getName().toLowerCase();

            if (text.contains(searchTerm)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Initializes the Adapters/Listener
     */
    private void initRecyclerAdapters() {
        sortListAlphabetically(targetGroupList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvTargetGroups.setLayoutManager(mLayoutManager);
        rvTargetGroups.setHasFixedSize(true);
        // The adapter gets the same list instance that was just sorted, and calls
        // targetGroupSelectionFinished when a row is picked.
        targetGroupAdapter = new TargetGroupAdapter(targetGroupList, this::targetGroupSelectionFinished);
        rvTargetGroups.setAdapter(targetGroupAdapter);
        rvTargetGroups.addItemDecoration(new SimpleDividerItemDecoration(this));
    }

    private void targetGroupSelectionFinished(InHouseControlTargetGroup selectedItem) {
        // The group is stored before the next activity starts, so that screen can read it from the
        // handler.
        inHouseAppHandler.setCurrentTargetGroup(selectedItem);
        startActivity(new Intent(TargetGroupListActivity.this, TargetListActivity.class));
    }

    // endregion

    // region Events

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchTerm) {
        final List<InHouseControlTargetGroup> models = filter(targetGroupList, searchTerm);
        targetGroupAdapter.animateTo(models);
        // Scrolling to the top keeps the first match in view after the list shrinks or grows.
        rvTargetGroups.scrollToPosition(0);
        return true;
    }

    @Override
    protected void onPause() {
        loader.dismiss();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_search_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws every row each time the screen comes back to the foreground, for example on
        // return from TargetListActivity.
        targetGroupAdapter.notifyDataSetChanged();
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target_group_list);
        ButterKnife.bind(this);

        targetGroupList.addAll(inHouseAppHandler.getCurrentTask().getTargetGroups());

        initRecyclerAdapters();
    }
}
