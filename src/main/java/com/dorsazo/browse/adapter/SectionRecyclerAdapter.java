/*
 * Shows SectionInfo items as thumbnail cards in a 16:9 or 9:16 frame and marks the card at
 * selectedPosition with a focus background, focus and a 1.035 scale. onBindViewHolder loads the
 * thumbnail with Glide, writes the duration and draws the selected or normal look from
 * selectedPosition, recording each holder in viewHolders. updateSelection and resetItem then
 * animate the looks of bound cards in place through those holders. A drawn selection writes the
 * card's sectionId to DorsazoApp.sectionId.
 */
package com.dorsazo.browse.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsazo.browse.DorsazoApp;
import com.dorsazo.browse.R;
import com.dorsazo.browse.view.RatioWidthLayout;
import com.dorsazo.player.showpad.SectionInfo;

import java.util.ArrayList;
import java.util.List;

public class SectionRecyclerAdapter extends RecyclerView.Adapter<SectionRecyclerAdapter.SectionViewHolder> {

    private List<SectionInfo> sections = new ArrayList<>();
    private SparseArray<SectionViewHolder> viewHolders = new SparseArray<>();
    private final LayoutInflater inflater;
    /**
     * -1 means no card is selected. No adapter position equals it, so every card binds in the
     * normal look.
     */
    private int selectedPosition = -1;
    /**
     * Fixed at construction. It picks both the card's frame ratio and the error drawable.
     */
    private boolean horizontal;
    private Context context;

    public SectionRecyclerAdapter(Context context, boolean horizontal) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.horizontal = horizontal;
    }

    public void setSections(ArrayList<SectionInfo> sections) {
        this.sections.clear();
        if (sections != null) {
            this.sections.addAll(sections);
        }
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Swaps the look of the two affected cards in place. The new card grows from 1.00 to 1.035
     * over 100 ms with the focus background and takes focus, and the old one shrinks back. With
     * selectedPosition at -1, no holder is stored under that key, so only the new card changes.
     */
    public void updateSelection(int position) {
        if (selectedPosition != position) {
            SectionViewHolder holder = viewHolders.get(position);
            if (holder != null && holder.getBindingAdapterPosition() == position) {
                // sectionId is published here only when the new card's holder is found bound.
                // Otherwise it is set when that card is next bound.
                DorsazoApp.sectionId = getSection(position).sectionId;
                holder.frontLayout.setBackgroundResource(R.drawable.img_item_focues);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.00f, 1.035f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.00f, 1.035f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(100);
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.start();

                holder.itemView.clearFocus();
                holder.itemView.setFocusable(true);
                holder.itemView.requestFocus();
            }
            holder = viewHolders.get(selectedPosition);
            if (holder != null && holder.getBindingAdapterPosition() == selectedPosition) {
                holder.frontLayout.setBackgroundResource(R.drawable.img_item_normal);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.035f, 1.00f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.035f, 1.00f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.setDuration(100);
                animatorSet.start();
            }

            // Set even when no holder was found, so later binds use the new selection.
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

    public SectionInfo getSection(int position) {
        return sections.get(position);
    }

    @Override
    public void onBindViewHolder(final SectionViewHolder holder, final int position) {
        viewHolders.put(position, holder);
        holder.itemView.setTag(position);
        SectionInfo section = getSection(position);
        if (section != null)
        {
            // With no thumb, clearing the request stops a recycled ImageView from showing an
            // earlier card's image.
            if (!TextUtils.isEmpty(section.thumb))
            {
                int w = 640;
                int h = 480;
                Drawable error = horizontal ?
                    context.getResources().getDrawable(R.drawable.ic_none_thumb_h) :
                    context.getResources().getDrawable(R.drawable.ic_none_thumb_v) ;
                // Loading through the application instance ties the request to the app's lifecycle
                // rather than an activity's. Every thumbnail is decoded at 640 by 480 pixels
                // whatever the frame ratio, and the ratio-matched error drawable shows if loading
                // fails.
                Glide
                    .with(DorsazoApp.getInstance())
                    .load(section.thumb)
                    .error(error)
                    .override(w, h)
                    .into(holder.thumbnail);
            } else {
                Glide.with(DorsazoApp.getInstance()).clear(holder.thumbnail);
            }

            if (section.duration > 0) {
                // The duration is divided by 1000 as a float: 12500 shows as 12.5 and 60000 as
                // 60.0.
                holder.durationText.setText("" + (float)(section.duration) / 1000.f);
            } else {
                holder.durationText.setText("");
            }

            View itemView = holder.itemView;
            itemView.clearFocus();
            // Scale and background are reset because a recycled view may still carry the enlarged
            // look of an earlier selection.
            if (selectedPosition != position) {
                holder.frontLayout.setBackgroundResource(R.drawable.img_item_normal);
                itemView.setScaleX(1);
                itemView.setScaleY(1);
            } else {
                DorsazoApp.sectionId = section.sectionId;
                holder.frontLayout.setBackgroundResource(R.drawable.img_item_focues);
                // 1.035 matches the end value of updateSelection's grow animation, so a rebound
                // selected card looks the same as an animated one.
                itemView.setScaleX(1.035f);
                itemView.setScaleY(1.035f);
                itemView.setFocusable(true);
                itemView.requestFocus();
            }
        }
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_section_layout, parent, false);
        SectionViewHolder holder = new SectionViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // sections is never null here, so this is simply its size.
        return sections == null ? 0 : sections.size();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {

        public android.widget.RelativeLayout frontLayout;

        public ImageView thumbnail;

        public TextView durationText;

        public SectionViewHolder(View view) {
            super(view);
            frontLayout = (RelativeLayout) view.findViewById(R.id.relativelayout_front_layout);
            thumbnail = (ImageView) view.findViewById(R.id.iv_maintab_item);
            durationText = (TextView) view.findViewById(R.id.tv_player_duration);
            // Landscape thumbnails are 16:9, portrait ones 9:16
            ((RatioWidthLayout)view.findViewById(R.id.thumbnails_layout)).setRatio(horizontal ? 16.0f/9.0f : 9.0f/16.f);
        }
    }

    /**
     * Resets only the field, with no rebind or animation. A card already enlarged keeps that look
     * until it is bound again or resetItem runs.
     */
    public void clearSelection() {
        selectedPosition = -1;
    }

    /**
     * Shrinks the card at position and gives it the normal background. selectedPosition becomes -1
     * only when that card's holder is found bound there.
     */
    public void resetItem(int position) {
        SectionViewHolder holder = viewHolders.get(position);
        if (holder != null && holder.getBindingAdapterPosition() == position) {
            holder.frontLayout.setBackgroundResource(R.drawable.img_item_normal);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.035f, 1.00f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.035f, 1.00f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.setDuration(100);
            animatorSet.start();

            selectedPosition = -1;
        }

    }
}
