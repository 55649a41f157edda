/*
 * Feeds a RecyclerView with talk sessions. While more pages can be loaded, the list always ends in
 * one blank Data placeholder, and that last row is drawn as a progress loader. Sessions added
 * through addData or addCollection are inserted just before the placeholder. updateAdapter drops
 * the placeholder and stops paging once the number of loaded sessions equals the total given to
 * setSessionsCount. Each real row shows the message, the category name looked up in the supplied
 * map, and the creation date turned into an Iranian day and month name. Taps are passed to the
 * ClickListener with a "MORE" or "LAYOUT" tag.
 */
package com.priviza.core.beautyTalks;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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

import com.priviza.R;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.core.utilities.CodeConverter;
import com.priviza.core.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BeautyTalksAdapter extends RecyclerView.Adapter<BeautyTalksAdapter.ViewHolder> {
    private List<Data> sessionsList = new ArrayList<>();
    private Map<Integer, String> categoriesMap = new HashMap<>();

    private ClickListener clickListener;

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Total number of sessions on offer; 0 means not yet known, which is what lets
     * setSessionsCount accept a value.
     */
    private int sessionsCount = 0;
    private boolean canLoadMoreSessions = true;

    BeautyTalksAdapter(Map<Integer, String> categoriesMap, ClickListener clickListener) {
        this.categoriesMap = categoriesMap;
        this.clickListener = clickListener;
        sessionsList.add(new Data());
    }

    public void addData(Data data) {
        // Inserting at size-1 keeps the placeholder last; if the list is empty the item goes to
        // index 0 instead of index -1.
        sessionsList.add(sessionsList.size() > 0 ? sessionsList.size() - 1 : 0, data);
        updateAdapter();
    }


    //Add a list of items
    void addCollection(List<Data> collection) {
        sessionsList.addAll(sessionsList.size() > 0 ? sessionsList.size() - 1 : 0, collection);
        updateAdapter();
    }

    void resetSessions() {
        //Reset the collection
        sessionsCount = 0;
        sessionsList.clear();
        sessionsList.add(new Data());
        canLoadMoreSessions = true;
        notifyDataSetChanged();
    }

    void setSessionsCount(int sessionsCount) {
        // Only the first total after construction or resetSessions is kept, so later calls cannot
        // move the end-of-paging point.
        if (this.sessionsCount == 0) {
            this.sessionsCount = sessionsCount;
        }
    }

    private void updateAdapter() {
        // Example: with a total of 3, the list [P] grows by three sessions to size 4, so 4-1 == 3
        // and the placeholder P is removed. With the total still 0, adding an empty collection
        // also ends paging, since 1-1 == 0.
        if (sessionsList.size() - 1 == sessionsCount) {
            sessionsList.remove(sessionsList.size() - 1);
            canLoadMoreSessions = false;
        }
        notifyDataSetChanged();
    }

    boolean canLoadMoreData() {
        return canLoadMoreSessions;
    }

    @Override
    public int getItemCount() {
        return sessionsList.size();
    }

    @Override
    public long getItemId(int position) {
        return sessionsList.get(position).sessionID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_beauty_talks, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Context context = holder.mainLayout.getContext();
        // Only the first row gets 110 dp of top padding, converted to pixels; onViewRecycled
        // clears it again.
        if (position == 0)
            holder.holder.setPadding(0, Utilities.GetPx(context, 110), 0, 0);

        // The last row is treated as the loader only while paging is open; once the placeholder is
        // removed, the last row is a real session and is bound normally.
        if (canLoadMoreSessions && position == sessionsList.size() - 1) {
            holder.holder.findViewById(R.id.main_layout).setVisibility(View.GONE);
            holder.holder.findViewById(R.id.loader_progress).setVisibility(View.VISIBLE);
        } else {

            final Data data = sessionsList.get(position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(data.sessionCreationTime);

            // Calendar.MONTH is zero-based, hence the +1 before the Gregorian date is handed to
            // CalendarTools.
            CalendarTools persianCalendar = new CalendarTools(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

            holder.message.setText(data.message);
            holder.category.setText(categoriesMap.get(data.sessionCategory));
            holder.date.setText(persianCalendar.getIranianDay() + " " + CodeConverter.getPersianMonthName(context, persianCalendar.getIranianMonth()));


            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onButtonClick(data, "MORE");
                }
            });

            holder.holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onButtonClick(data, "LAYOUT");
                }
            });
            setAnimation(holder.holder, position);
        }
    }


    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing on detach stops a half-finished slide or fade from still running when the view
        // is attached again.
        holder.holder.clearAnimation();
    }

    @Override
    public void onViewRecycled(BeautyTalksAdapter.ViewHolder holder) {
        // Holders are reused across positions, so the loader visibility and first-row padding set
        // during binding are undone here before reuse.
        holder.holder.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        holder.holder.findViewById(R.id.loader_progress).setVisibility(View.GONE);
        holder.holder.setPadding(0, 0, 0, 0);
        super.onViewRecycled(holder);
    }


    //set animation to show the view
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // The row slides up 50 px over 400 ms while fading from 30% to full opacity over 700
            // ms. Because lastPosition only grows, scrolling back to earlier rows does not replay
            // it.
            AnimationSet animation = new AnimationSet(true);
            Animation translateAnimation = new TranslateAnimation(0f, 0f, 50f, 0f);
            translateAnimation.setDuration(400);
            animation.addAnimation(translateAnimation);


            Animation alphaAnimation = new AlphaAnimation(0.3f, 1f);
            alphaAnimation.setDuration(700);
            animation.addAnimation(alphaAnimation);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    interface ClickListener {
        /**
         * buttonState is "MORE" for the more icon and "LAYOUT" for a tap anywhere on the row.
         */
        void onButtonClick(Data data, String buttonState);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        FrameLayout holder;

        TextView category;
        TextView date;
        TextView message;
        ImageView more;

        ViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            holder = itemView.findViewById(R.id.holder);
            category = itemView.findViewById(R.id.category);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
            more = itemView.findViewById(R.id.more);
        }
    }
}
