/*
 * Lists in-house control tasks picked by the launching intent: today's tasks or all tasks. The
 * list is sorted by name and filtered live by a search box. getExtras fills taskList before
 * initRecyclerAdapters sorts it and hands it to the adapter. Tapping a task stores it in the
 * handler and opens TargetGroupListActivity.
 */
package com.norvolin.haccp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.views.adapters.recycler.SimpleDividerItemDecoration;
import com.norvolin.haccp.views.adapters.recycler.TaskAdapter;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends AbstractInHouseActivity implements SearchView.OnQueryTextListener {
	@BindView(R.id.rvTasks)
	RecyclerView rvTasks;

	private TaskAdapter taskAdapter = null;

	private final List<InHouseControlTask> taskList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_task_recycler_view);

		ButterKnife.bind(this);

		// Must run before initRecyclerAdapters, which sorts and wraps taskList; with no known
		// extra the list stays empty.
		this.getExtras();
		this.initRecyclerAdapters();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter refreshes on each return so the rows reflect changes made in later screens.
		taskAdapter.refreshAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_search_menu, menu);
		SearchView searchView = (SearchView) (menu.findItem(R.id.action_search)).getActionView();
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default; filtering already happens on
		// every keystroke.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Always filters the full taskList, so removing characters brings items back; an empty
		// query matches every task.
		List<InHouseControlTask> filteredList = filter(taskList, newText);
		taskAdapter.animateTo(filteredList);
		rvTasks.scrollToPosition(0);
		return true;
	}

	private List<InHouseControlTask> filter(List<InHouseControlTask> models, String query) {
		// Case-insensitive substring match, e.g. query "Frid" matches a task named "Fridge check"
		// since both become lowercase.
		query = query.toLowerCase();
		final List<InHouseControlTask> filteredModelList = new ArrayList<>();
		for (InHouseControlTask model : models) {
			final String text = model.getName().toLowerCase();
			if (text.contains(query)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	private void getExtras() {
		// Get data supplied with intent
		Intent receivedIntent = getIntent();
		// "FREQ=DAILY" is checked first, so an intent carrying both extras shows today's tasks.
		if (receivedIntent.hasExtra("FREQ=DAILY")) {
			taskList.addAll(inHouseAppHandler.getTodayTasks());
			setTitle(R.string.tasklist_today_header);
		} else if (receivedIntent.hasExtra("Year")) {
			taskList.addAll(inHouseAppHandler.getAllTasks());
			setTitle(R.string.common_string_all);
		} else {
			Timber.d("No extras, help");
		}
	}

	private void initRecyclerAdapters() {
		sortListAlphabetically(taskList);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		rvTasks.setLayoutManager(linearLayoutManager);
		rvTasks.setHasFixedSize(true);
		taskAdapter = new TaskAdapter(taskList, this::taskSelectionFinished);
		rvTasks.setAdapter(taskAdapter);
		rvTasks.addItemDecoration(new SimpleDividerItemDecoration(this));
	}

	private void taskSelectionFinished(InHouseControlTask task) {
		// Pass the selected task on via the handler
		inHouseAppHandler.setCurrentTask(task);
		Intent intent = new Intent(TaskListActivity.this, TargetGroupListActivity.class);
		startActivity(intent);
	}
}
