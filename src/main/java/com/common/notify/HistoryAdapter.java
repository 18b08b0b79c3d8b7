/*
 * Shows a caller-owned list of HistoryItem, one item_payment_history row per item. Each row is
 * inflated once per holder and then rebound by position; the list is not copied, so changes to it
 * need a notify call from the owner.
 */
package com.common.notify;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensalia.wespeed.R;

import java.util.List;

/**
 * Payment-history rows (not the search-history adapter of com.cyteLin.notify). The third line is
 * hidden when empty.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private final List<HistoryItem> items;

    public HistoryAdapter(List<HistoryItem> items) {
        this.items = items;
    }

    /**
     * Looks up the three text views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView line1;
        public final TextView line2;
        public final TextView third;

        public ViewHolder(View view) {
            super(view);
            line1 = view.findViewById(R.id.item_payment_history_line1);
            line2 = view.findViewById(R.id.item_payment_history_line2);
            third = view.findViewById(R.id.item_payment_history_third);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        holder.line1.setText(item.getLine1());
        holder.line2.setText(item.getLine2());
        String third = item.getThird();
        // The text is set even when the line is hidden, and visibility is set on every bind,
        // because a recycled row may still be hidden from an item that had no third line.
        holder.third.setText(third);
        holder.third.setVisibility(third == null || third.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
