package com.norvolin.haccp.views.adapters.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTarget;

import java.util.List;

/**
 * Shows measurement targets in a RecyclerView, one list_item_target row each. Each holder is built
 * once with the adapter's listener and registers itself as its row's click handler. Binding fills
 * the row from the target and stores that target in the holder, so a click hands the listener the
 * target the row currently shows.
 */
public class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<InHouseControlTarget> mTargets;
    private final Listener listener;

    public TargetAdapter(Context context, List<InHouseControlTarget> targets, Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.mTargets = targets;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        InHouseControlTarget target = mTargets.get(position);
        // Kept so that a click reports the target bound to this row.
        holder.target = target;

        holder.name.setText(target.getName());
        // Value and time are shown only for targets already measured.
        if (target.isDone()) {
            holder.value.setText(target.getValue());
            holder.datetime.setText(target.getDatestampString() + " " + target.getTimestampString());
            holder.value.setVisibility(View.VISIBLE);
            holder.datetime.setVisibility(View.VISIBLE);
        } else {
            // A recycled holder may still carry a done target's values, so both fields are cleared
            // and hidden here rather than left over from the earlier row.
            holder.value.setText("");
            holder.datetime.setText("");
            holder.value.setVisibility(View.GONE);
            holder.datetime.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.list_item_target, viewGroup, false);
        // Every row shares the one listener given to the adapter.
        return new ViewHolder(v, listener);
    }

    @Override
    public int getItemCount() {
        return mTargets.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final TextView value;
        final TextView datetime;
        final Listener mListener;
        /**
         * This is set on each bind, so it names the target now shown in the row.
         */
        InHouseControlTarget target;

        ViewHolder(View v, Listener listener) {
            super(v);
            mListener = listener;
            name = v.findViewById(R.id.target_name);
            value = v.findViewById(R.id.target_value);
            datetime = v.findViewById(R.id.target_datetime);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemSelected(target);
        }
    }

    /**
     * Receives the target of a tapped row.
     */
    public interface Listener {
        void onItemSelected(InHouseControlTarget target);
    }
}
