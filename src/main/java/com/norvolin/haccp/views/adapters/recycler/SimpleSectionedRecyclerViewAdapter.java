/*
 * Wraps a base adapter and inserts header rows, so this adapter's positions are base positions
 * shifted by the headers before them. setSections computes each header's own position once. Every
 * later call maps a position back by counting the headers at or before it, and then either binds a
 * header or forwards the call to the base adapter. View types are shifted by one so that header
 * type 0 never clashes with a base type.
 */
package com.norvolin.haccp.views.adapters.recycler;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Shows header rows (sections) between the rows of a base adapter. A section's first position is
 * a position of the base adapter; the header is shown above that row.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final LayoutInflater inflater;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    // Sections by their position in this adapter
    private final SparseArray<Section> sections = new SparseArray<>();

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
    }

    /**
     * This writes sectionedPosition into the caller's Section objects. Sections that share a
     * firstPosition each still get their own header row.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();

        Section[] sorted = sections.clone();
        // The sort by base position is what makes the running offset correct. It also gives the
        // SparseArray ascending keys, which sectionedPositionToPosition relies on.
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));

        // Each header pushes the rows after it down by one.
        int offset = 0;
        for (Section section : sorted) {
            // For example, sections at base positions 0 and 3 land at 0 and 4. Positions 1 to 3
            // then show base rows 0 to 2, and position 5 shows base row 3.
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    /**
     * Subtracts one for each header at or above the given position and stops at the first header
     * after it. For example, with headers at 0 and 4, position 5 gives 5 - 2 = 3, and position 2
     * gives 2 - 1 = 1.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return SECTION_TYPE;
        }
        // The +1 keeps base types apart from SECTION_TYPE, so the base adapter must not use -1 as
        // a view type.
        return baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = inflater.inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Undoes the +1 from getItemViewType before delegating.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the base count.
        return baseAdapter.getItemCount() + sections.size();
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public static class Section {
        final int firstPosition;
        final CharSequence title;
        /**
         * Filled in by setSections; it is meaningless until then.
         */
        int sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }
}
