/*
 * Shows target groups in a RecyclerView, each row giving the group name and how many of its
 * targets are finished out of all of them. The adapter keeps its own copy of the groups. animateTo
 * brings that copy in line with a new list by removing, then adding, then moving items, and tells
 * RecyclerView about each single change so the rows animate. Row clicks go through the ViewHolder
 * to the Listener and carry the group last bound to that row.
 */
package com.norvolin.haccp.views.adapters.recycler;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTargetGroup;

import java.util.ArrayList;
import java.util.List;

public class TargetGroupAdapter extends RecyclerView.Adapter<TargetGroupAdapter.ViewHolder> {

    /**
     * Adapter-owned copy that animateTo edits step by step; positions in it are the positions
     * RecyclerView is told about.
     */
    private final List<InHouseControlTargetGroup> mTargetGroups;
    private final Listener listener;

    public TargetGroupAdapter(List<InHouseControlTargetGroup> targetGroups, Listener listener) {
        // Copied so that later edits by animateTo don't change the caller's list, and later
        // changes to the caller's list don't reach the adapter unannounced.
        mTargetGroups = new ArrayList<>(targetGroups);
        this.listener = listener;
    }

    /**
     * The order matters: removals leave only models also in the new list, additions fill in the
     * missing ones, and moves then sort them. Matching uses contains and indexOf, so it depends on
     * the models' equals.
     */
    public void animateTo(List<InHouseControlTargetGroup> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<InHouseControlTargetGroup> newModels) {
        // Walks backwards so that removing index i doesn't shift the indices still to be visited.
        for (int i = mTargetGroups.size() - 1; i >= 0; i--) {
            final InHouseControlTargetGroup model = mTargetGroups.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<InHouseControlTargetGroup> newModels) {
        // Inserts each missing model at its index in the new list; when the new models are
        // distinct, every model before i is already present, so i never exceeds the list size.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final InHouseControlTargetGroup model = newModels.get(i);
            if (!mTargetGroups.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<InHouseControlTargetGroup> newModels) {
        // Example: current [A,B,C], new [C,A,B]. toPosition 2 finds B at 1 and moves it, giving
        // [A,C,B]; toPosition 1 finds A at 0, giving [C,A,B]; toPosition 0 finds C already in
        // place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final InHouseControlTargetGroup model = newModels.get(toPosition);
            // indexOf returns the first match, so with duplicate models only the first copy is
            // moved.
            final int fromPosition = mTargetGroups.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    private void removeItem(int position) {
        mTargetGroups.remove(position);
        notifyItemRemoved(position);
    }

    private void addItem(int position, InHouseControlTargetGroup model) {
        mTargetGroups.add(position, model);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        // Removing and then adding at toPosition keeps the list matching the single move reported
        // to RecyclerView.
        final InHouseControlTargetGroup model = mTargetGroups.remove(fromPosition);
        mTargetGroups.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        InHouseControlTargetGroup targetGroup = mTargetGroups.get(position);
        // Kept on the holder so a later click reports the group shown in that row, even after the
        // holder is reused.
        holder.targetGroup = targetGroup;

        holder.title.setText(targetGroup.getName());
        // Shows done over total, e.g. 2 finished out of 5 targets gives "2 / 5".
        holder.targetsDone.setText(String.format("%s / %s", getSubTasksDone(targetGroup),
                targetGroup.getTargets().size()));
        holder.targetsDone.setTypeface(null, Typeface.BOLD);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_for_two_texts, viewGroup, false);
        // Every holder gets the adapter's single listener.
        return new ViewHolder(v, listener);
    }

    @Override
    public int getItemCount() {
        return mTargetGroups.size();
    }

    /**
     * Both the success and the failed outcome count, so the number is of targets that have a
     * result; an empty target list gives "0".
     */
    private String getSubTasksDone(InHouseControlTargetGroup targetGroup) {
        int count = 0;
        for (InHouseControlTarget target : targetGroup.getTargets()) {
            // targets with status 1 or 2 count as done
            if (target.getStatus() == InHouseControlTarget.STATUS_SUCCESS || target.getStatus() == InHouseControlTarget.STATUS_FAILED) {
                count++;
            }
        }
        return Integer.toString(count);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final LinearLayout layout;
        final TextView title;
        final TextView targetsDone;
        final Listener mListener;
        /**
         * Set on every bind; null until the first bind.
         */
        InHouseControlTargetGroup targetGroup;

        ViewHolder(View v, Listener listener) {
            super(v);
            mListener = listener;
            layout = v.findViewById(R.id.list_item_for_two_texts);
            title = v.findViewById(R.id.title);
            targetsDone = v.findViewById(R.id.extra_info);

            // Clicks anywhere on the row layout go to onClick.
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemSelected(targetGroup);
        }
    }

    public interface Listener {
        void onItemSelected(InHouseControlTargetGroup targetGroup);
    }
}
