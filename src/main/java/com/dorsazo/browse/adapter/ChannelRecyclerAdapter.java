/*
 * Shows each TaskInfo as a numbered channel row with a selected and an unselected layout, only one
 * of them visible, and tracks a single selected position. onBindViewHolder draws each row from
 * selectedPosition and records its holder in viewHolders. updateSelection later swaps the two
 * affected rows in place through those holders, scaling the new row's number in and moving focus
 * to it. Whichever path draws the selected row writes its taskId to DorsazoApp.channelTaskId.
 * getTask indexes the list directly, so positions outside it throw.
 */
package com.dorsazo.browse.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.browse.DorsazoApp;
import com.dorsazo.browse.R;
import com.dorsazo.browse.util.AppLog;
import com.dorsazo.browse.util.ScaleAnimationHelper;
import com.dorsazo.player.showpad.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class ChannelRecyclerAdapter extends RecyclerView.Adapter<ChannelRecyclerAdapter.ChannelViewHolder> {

    /**
     * Owned by the adapter: setTasks copies the caller's entries into it, so later changes to the
     * caller's list do not show up here.
     */
    private List<TaskInfo> tasks = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Starts at 0, so the first row is drawn selected on the first bind.
     */
    private int selectedPosition = 0;
    /**
     * Maps an adapter position to the holder last bound there. It is filled only in
     * onBindViewHolder, so positions that were never bound have no entry, and a holder since
     * recycled or bound to another position is skipped where it is read.
     */
    private SparseArray<ChannelViewHolder> viewHolders = new SparseArray<>();
    private ScaleAnimationHelper animHelper;

    public ChannelRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        animHelper = new ScaleAnimationHelper();
    }

    public void setTasks(ArrayList<TaskInfo> tasks) {
        this.tasks.clear();
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
        // A selection past the end of a shorter list goes back to the first row.
        if (selectedPosition >= this.tasks.size()) {
            selectedPosition = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * No bounds check is made. Only the new position is rebound, and the row selected before keeps
     * its selected look until it is bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Redraws only the two affected rows in place, without a rebind. The new row gets the selected
     * layout and focus, and the old one gets the unselected layout. Calling it with the current
     * position does nothing.
     */
    public void updateSelection(int position) {
        if (selectedPosition != position) {
            ChannelViewHolder holder = viewHolders.get(position);
            // The position check skips a holder that has since been recycled or bound elsewhere.
            // That row then gets its look from selectedPosition on its next bind.
            if (holder != null && holder.getBindingAdapterPosition() == position) {
                TaskInfo task = getTask(position);
                DorsazoApp.channelTaskId = task.taskId;
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.unselectLayout.setVisibility(View.GONE);
                // Row number with a leading zero: position 0 shows 01, position 8 shows 09 and
                // position 9 shows 010.
                holder.selectArrow.setText("0"+ (position + 1));
                holder.selectCategory.setText(task.taskName);

                animHelper.prepare(0.68f,1.0f,0.68f,1.0f,100);
                Animation animation = animHelper.create();
                holder.selectArrow.startAnimation(animation);

                // Focus is cleared, the view made focusable, then focus requested, in that order,
                // so the newly selected row takes focus.
                holder.itemView.clearFocus();
                holder.itemView.setFocusable(true);
                holder.itemView.requestFocus();

                AppLog.log("demand"," ChannelRecyclerAdapter setSelectViewUpdate  channelTaskId= [" + task.taskId + "]");

            }
            holder = viewHolders.get(selectedPosition);
            if (holder != null && holder.getBindingAdapterPosition() == selectedPosition) {
                TaskInfo task = getTask(selectedPosition);
                holder.selectLayout.setVisibility(View.GONE);
                holder.unselectLayout.setVisibility(View.VISIBLE);
                holder.unselectArrow.setText("0"+ (selectedPosition + 1));
                holder.unselectCategory.setText(task.taskName);

            }
            // Set even when neither holder was found, so rows bound later still draw the new
            // selection.
            selectedPosition = position;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public TaskInfo getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {
        // Recorded first so that updateSelection can reach this holder by position.
        viewHolders.put(position, holder);
        final View itemView = holder.itemView;
        itemView.setTag(position);
        itemView.clearFocus();
        final TaskInfo task = getTask(position);
        // Only a null entry in the list skips drawing, and the holder then keeps whatever it
        // showed before.
        if (task != null)
        {
            if (selectedPosition == position) {
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.unselectLayout.setVisibility(View.GONE);
                holder.selectArrow.setText("0"+ (position + 1));
                holder.selectCategory.setText(task.taskName.trim());

                itemView.setFocusable(true);
                itemView.requestFocus();

                AppLog.log("demand"," ChannelRecyclerAdapter onBindViewHolder  channelTaskId= [" + task.taskId + "]");

                // Binding the selected row publishes its taskId, so every rebind of that row
                // writes channelTaskId again.
                DorsazoApp.channelTaskId = task.taskId;

            } else {
                itemView.setSelected(false);
                holder.selectLayout.setVisibility(View.GONE);
                holder.unselectLayout.setVisibility(View.VISIBLE);
                holder.unselectArrow.setText("0"+ (position + 1));
                holder.unselectCategory.setText(task.taskName.trim());

            }

        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_channel_view, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout selectLayout;

        public TextView selectArrow;

        public TextView selectCategory;

        public RelativeLayout unselectLayout;

        public TextView unselectArrow;

        public TextView unselectCategory;

        public ChannelViewHolder(View v) {
            super(v);
            selectLayout = (RelativeLayout) v.findViewById(R.id.item_channel_select);
            selectArrow = (TextView) v.findViewById(R.id.mArrowSelectTextView);
            selectCategory = (TextView) v.findViewById(R.id.mCategorySelectTextView);

            unselectLayout = (RelativeLayout) v.findViewById(R.id.item_channel_unselect);
            unselectArrow = (TextView) v.findViewById(R.id.mArrowUnSelectTextView);
            unselectCategory = (TextView) v.findViewById(R.id.mCategoryUnSelectTextView);
        }

    }
}
