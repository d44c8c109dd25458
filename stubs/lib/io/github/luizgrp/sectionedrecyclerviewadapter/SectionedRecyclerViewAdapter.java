/*
 * Stand-in for the SectionedRecyclerViewAdapter library's adapter (no registry here serves the
 * library): each section shows its header row, then its content rows, inflated from the section's
 * layouts. See README, "Stand-ins".
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** A view type is the section's index times two, plus one for a content row. */
    private static final int TYPES_PER_SECTION = 2;
    private final List<StatelessSection> mSections = new ArrayList<>();

    /**
     * Returns nothing here, while the library's addSection returns the tag under which it stored
     * the section.
     */
    public void addSection(StatelessSection section) {
        mSections.add(section);
    }

    public void removeAllSections() {
        mSections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : mSections) {
            // Every section counts a header row here, with no check of visibility or of a header
            // layout, whereas the library counts rows only for visible sections and a header row
            // only where one was given.
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = find(position);
        return place[0] * TYPES_PER_SECTION + (place[1] == 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = mSections.get(viewType / TYPES_PER_SECTION);
        boolean header = viewType % TYPES_PER_SECTION == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(header
                ? section.parameters.headerResourceId : section.parameters.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = find(position);
        StatelessSection section = mSections.get(place[0]);
        if (place[1] == 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, place[1] - 1);
        }
    }

    /** The section that shows the given row, and the row's place in it (0 is the header). */
    private int[] find(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            int rows = 1 + mSections.get(i).getContentItemsTotal();
            if (position < rows) {
                return new int[]{i, position};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }
}
