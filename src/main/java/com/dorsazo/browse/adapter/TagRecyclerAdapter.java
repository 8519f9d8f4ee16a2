/*
 * Shows each TaskInfo name as a tag and keeps one selected tag, scaled to 1.065 and shown in one
 * of two looks chosen by highlighted. selectTag and restoreSelection set the state and let a
 * rebind draw it, while focusTag, highlightTag and updateSelection change bound holders found
 * through viewHolders directly. updateSelection and restoreSelection also record the selected
 * tag's window position for getWindowLocation. A drawn selection writes the task's taskId to
 * DorsazoApp.subTaskId.
 */
package com.dorsazo.browse.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.browse.DorsazoApp;
import com.dorsazo.browse.R;
import com.dorsazo.player.showpad.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TagRecyclerAdapter extends RecyclerView.Adapter<TagRecyclerAdapter.TagViewHolder> {

    private List<TaskInfo> tasks = new ArrayList<>();
    private final LayoutInflater inflater;
    private int selectedPosition = 0;
    /**
     * Chooses the selected tag's look: true gives the deep blue background without taking focus,
     * false gives the blue background with focus. The scale is 1.065 either way.
     */
    private boolean highlighted = false;
    private SparseArray<TagViewHolder> viewHolders = new SparseArray<>();
    /**
     * Null until updateSelection or restoreSelection finds a holder. Each update stores a new
     * array, so arrays returned earlier by getWindowLocation keep their old values.
     */
    private int[] windowLocation;

    public TagRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setTasks(ArrayList<TaskInfo> tasks) {
        this.tasks.clear();
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
        notifyDataSetChanged();
    }

    /**
     * highlighted is set before the rebind so onBindViewHolder draws the deep blue look and leaves
     * focus where it is. The previously selected tag is not rebound here.
     */
    public void selectTag(int position) {
        highlighted = true;
        selectedPosition = position;
        notifyItemChanged(position);
    }

    /**
     * Changes only the background and focus of a bound tag. selectedPosition and scale stay as
     * they are.
     */
    public void focusTag(int position) {
        TagViewHolder holder = viewHolders.get(position);
        if (holder != null && holder.getBindingAdapterPosition() == position) {
            highlighted = false;
            holder.tagText.setBackgroundResource(R.drawable.ic_blue);
            holder.itemView.clearFocus();
            holder.itemView.setFocusable(true);
            holder.itemView.requestFocus();
        }
    }

    /**
     * Gives a bound tag the deep blue background with no focus change. Nothing happens when no
     * holder is bound at position.
     */
    public void highlightTag(int position) {
        TagViewHolder holder = viewHolders.get(position);
        if (holder != null && holder.getBindingAdapterPosition() == position) {
            highlighted = true;
            holder.tagText.setBackgroundResource(R.drawable.ic_blue_deep);
        }
    }

    /**
     * Grows the new tag from 1.00 to 1.065 over 100 ms with the blue background and focus, and
     * shrinks the old tag back with no background. Calling it with the current position does
     * nothing.
     */
    public void updateSelection(int position) {
        if (selectedPosition != position) {
            TagViewHolder holder = viewHolders.get(position);
            if (holder != null && holder.getBindingAdapterPosition() == position) {
                highlighted = false;
                DorsazoApp.subTaskId = getTask(position).taskId;
                holder.tagText.setBackgroundResource(R.drawable.ic_blue);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.00f, 1.065f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.00f, 1.065f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(100);
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.start();

                holder.itemView.clearFocus();
                holder.itemView.setFocusable(true);
                holder.itemView.requestFocus();
                windowLocation = new int[2];
                // Stores the tag's top-left corner in window coordinates, with x at index 0 and y
                // at index 1.
                holder.itemView.getLocationInWindow(windowLocation);
            }
            holder = viewHolders.get(selectedPosition);
            if (holder != null && holder.getBindingAdapterPosition() == selectedPosition) {
                holder.tagText.setBackground(null);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.065f, 1.00f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.065f, 1.00f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.setDuration(100);
                animatorSet.start();
            }

            // Updated even when neither holder was bound, so later binds draw the new selection.
            selectedPosition = position;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView parent) {
        super.onAttachedToRecyclerView(parent);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int[] getWindowLocation() {
        return windowLocation;
    }

    /**
     * Returns the adapter's own list, not a copy, so changing it bypasses notifyDataSetChanged.
     */
    public List<TaskInfo> getTasks() {
        return tasks;
    }

    public TaskInfo getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public void onBindViewHolder(final TagViewHolder holder, final int position) {
        viewHolders.put(position, holder);
        final TaskInfo task = getTask(position);
        if (task != null)
        {
            holder.tagText.setText(task.taskName);
            final View itemView = holder.itemView;
            itemView.clearFocus();
            if (selectedPosition != position) {
                holder.tagText.setBackground(null);
                itemView.setScaleX(1);
                itemView.setScaleY(1);
            } else {
                if (highlighted) {
                    holder.tagText.setBackgroundResource(R.drawable.ic_blue_deep);
                } else {
                    holder.tagText.setBackgroundResource(R.drawable.ic_blue);
                    itemView.setFocusable(true);
                    itemView.requestFocus();
                }
                itemView.setScaleX(1.065f);
                itemView.setScaleY(1.065f);
                
                // Each bind of the selected tag publishes its taskId, whichever of the two looks
                // it gets.
                DorsazoApp.subTaskId = task.taskId;
            }
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_tag_view, parent, false);
        TagViewHolder holder = new TagViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return tasks == null ? 0 : tasks.size();
    }

    /**
     * The row is rebound later through notifyItemChanged, but the location is read at once from
     * the holder last recorded at position, without the bound-position check the other methods
     * apply.
     */
    public void restoreSelection(int position) {
        highlighted = false;
        selectedPosition = position;
        notifyItemChanged(position);
        TagViewHolder holder = viewHolders.get(position);
        if (holder != null) {
            windowLocation = new int[2];
            holder.itemView.getLocationInWindow(windowLocation);
        }
    }

    class TagViewHolder extends RecyclerView.ViewHolder {

        public TextView tagText;

        public TagViewHolder(View v) {
            super(v);
            tagText = (TextView) v.findViewById(R.id.mTextViewTag);
        }
    }
}
