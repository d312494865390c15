/*
 * Lists in-house control tasks by name in a RecyclerView and reports a tapped task to a Listener.
 * The adapter holds its own copy of the tasks. animateTo reconciles that copy with a new list by
 * removing, then adding, then moving items, and follows each step with a matching single-item
 * notification. refreshAdapter instead rebinds every row without item animations.
 */
package com.norvolin.haccp.views.adapters.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTask;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    private final Listener listener;
    /**
     * Adapter-owned copy; its order is what RecyclerView displays, and only the methods below
     * change it.
     */
    private final List<InHouseControlTask> mTasks;

    public TaskAdapter(List<InHouseControlTask> tasks, Listener listener) {
        mTasks = new ArrayList<>(tasks);
        this.listener = listener;
    }

    /**
     * Removals must run before additions and moves so that indices refer to a list holding only
     * models from the new list; matching uses the tasks' equals.
     */
    public void animateTo(List<InHouseControlTask> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<InHouseControlTask> newModels) {
        // Walks backwards so a removal doesn't shift indices not yet checked.
        for (int i = mTasks.size() - 1; i >= 0; i--) {
            final InHouseControlTask model = mTasks.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<InHouseControlTask> newModels) {
        // Each missing task goes in at its index in the new list, e.g. new [A,X,B] with current
        // [A,B] inserts X at 1, giving [A,X,B].
        for (int i = 0; i < newModels.size(); i++) {
            final InHouseControlTask model = newModels.get(i);
            if (!mTasks.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<InHouseControlTask> newModels) {
        // Working from the last target position down settles the tail first; a task already at its
        // index is left alone.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final InHouseControlTask model = newModels.get(toPosition);
            final int fromPosition = mTasks.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    private void removeItem(int position) {
        mTasks.remove(position);
        notifyItemRemoved(position);
    }

    private void addItem(int position, InHouseControlTask model) {
        mTasks.add(position, model);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final InHouseControlTask model = mTasks.remove(fromPosition);
        mTasks.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        InHouseControlTask task = mTasks.get(position);
        // Remembered so onClick reports the task last bound to this reused row.
        holder.task = task;

        holder.title.setText(task.getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_list_item_basic, viewGroup, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    /**
     * Rebinds every visible row with no per-item animation; the task list itself is left as it is.
     */
    public void refreshAdapter(){
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout layout;
        final TextView title;
        final TextView targetsDone;
        final Listener mListener;
        /**
         * Null until the holder is first bound.
         */
        InHouseControlTask task;

        ViewHolder(View v, Listener listener) {
            super(v);
            mListener = listener;
            layout = v.findViewById(R.id.layout);
            title = v.findViewById(R.id.title);
            targetsDone = v.findViewById(R.id.extra_info);

            // The click target is the row's layout, so taps anywhere on it reach onClick.
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemSelected(task);
        }
    }

    public interface Listener {
        void onItemSelected(InHouseControlTask task);
    }
}
