/*
 * Renders the flattened weekly texts as cards in a staggered grid from two parallel lists, where
 * each category names the JSON key of the text at the same index. Position 0 and each later
 * "intro" entry start a week and span the full width, while other entries are content cards titled
 * by their key. The week number on an intro is not stored per item. It is recovered at bind time
 * by counting the intros before it, down from the week passed in.
 */
package com.priviza.pregnancy.myPlan;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.Utilities;
import com.priviza.pregnancy.R;

import java.util.ArrayList;
import java.util.List;

public class WeeklyContentsAdapter extends RecyclerView.Adapter<WeeklyContentsAdapter.ViewHolder> {

    public interface AdapterClickListener {
        void onButtonClick(Data data, String typeOfClick, View itemView);
    }
    private List<String> categories = new ArrayList<>();
    private List<String> data = new ArrayList<>();
    private int lastPosition = -1;
    private int currentWeek;
    /**
     * data and categories must match in length and order, and currentWeek is the week of the first
     * intro, from which every week number shown is derived.
     */
    public WeeklyContentsAdapter(List<String> data,List<String> categories,int currentWeek) {
        this.categories = categories;
        this.data = data;
        this.currentWeek=currentWeek;
    }


    /**
     * Rebinds every item from the current lists, with no item-level change notifications.
     */
    public void updateAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
            // The count comes from data alone, so categories must be at least as long.
            return data.size();
    }

    @Override
    public WeeklyContentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewHolder holder=null;
        switch (viewType){
            case 0:
                View introView1 = inflater.inflate(R.layout.adapter_weekly_intros_1, parent, false);
                holder=new ViewHolder(introView1,viewType);
                break;
            case 1:
                View introView2 = inflater.inflate(R.layout.adapter_weekly_intros_2, parent, false);
                holder=new ViewHolder(introView2,viewType);
                break;
            case 2:
                View contentView=inflater.inflate(R.layout.adapter_weekly_contents, parent, false);
                holder=new ViewHolder(contentView,viewType);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the first item whatever its key and gets the extra intro text; type 1 is any
        // later intro; type 2 is everything else.
        return position == 0 ? 0 : "intro".equals(categories.get(position)) ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // every intro before this position marks an earlier week
        int localCurrentWeek=currentWeek;
        // Scans from the start on each bind, so cost grows with position; with currentWeek 28 and
        // intros at positions 0 and 4, position 4 counts one earlier intro and shows week 27.
        for(int i=0;i<position;++i){
            if("intro".equals(categories.get(i))){
                localCurrentWeek--;
            }
        }
        int viewType=getItemViewType(position);

        if(viewType==0 || viewType==1){
            if(viewType==0) {
                holder.title.setText(Utilities.getNumber(localCurrentWeek));
                holder.content.setText(R.string.content_weekly_intro);
            }
            if(viewType==1) {
                holder.title.setText(Utilities.getNumber(localCurrentWeek));
            }
            // Intro cards take the full row so each week's header sits above its cards; the check
            // skips params that are not the staggered kind.
            ViewGroup.LayoutParams lp=holder.itemView.getLayoutParams();
            if(lp instanceof StaggeredGridLayoutManager.LayoutParams){
                StaggeredGridLayoutManager.LayoutParams sglp=(StaggeredGridLayoutManager.LayoutParams) lp;
                sglp.setFullSpan(true);
            }
        }
        else {
            String category=categories.get(position);
            holder.content.setText(data.get(position));
            // The body text is already set from data for every key, and only these four keys set a
            // title.
            switch (category){
                case "healthyTips":
                    holder.title.setText(R.string.healthy_tips);
                    break;
                case "myBaby":
                    holder.title.setText(R.string.my_baby);
                    break;
                case "myBody":
                    holder.title.setText(R.string.my_body);
                    break;
                case "twins":
                    holder.title.setText(R.string.twins);
                    break;
            }
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation animation = new TranslateAnimation(0, 0, 50, 0);
            animation.setDuration(400);
            animationSet.addAnimation(animation);
            animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(700);
            animationSet.addAnimation(animation);
            viewToAnimate.startAnimation(animationSet);
            lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    /**
     * Looks up title, content and icon by the same ids in whichever layout was inflated; an id
     * absent from that layout leaves its field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout holder;
        LinearLayout baseLayer;
        ViewHolder(View itemView,int viewType) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.content = itemView.findViewById(R.id.content);
            this.icon=itemView.findViewById(R.id.icon);
        }
        ImageView icon;

        TextView date;
        TextView title;
        TextView content;
    }
}
