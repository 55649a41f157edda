/*
 * Feeds a RecyclerView with article rows and keeps a placeholder Data as the final item, which is
 * drawn as a loading spinner. The constructor appends that placeholder to the caller's own list
 * and keeps the list, so later additions are inserted just before it. Each real row shows the
 * converted Iranian date, the title and the joined names of the mapped categories. Taps on the row
 * or its more icon are sent to a ClickListener with an action label. New positions slide and fade
 * in once.
 */
package com.priviza.core.healthyLife;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ViewHolder> {

    interface ClickListener {
        /**
         * actionTitle is "MORE" for the more icon and "LAYOUT" for the row body.
         */
        void onButtonClick(Data data, String actionTitle, View view);
    }

    private List<Data> articlesList = new ArrayList<>();
    private Context context;
    private ClickListener listener;
    private Map<Long, String> categoriesMapping = new HashMap<>();
    /**
     * Highest position animated so far; it is never reset, so rows only animate the first time
     * they are bound.
     */
    private int lastPosition = -1;

    ArticlesAdapter(Context context, List<Data> articles, Map<Long, String> categoriesMapping, ClickListener listener) {
        this.context = context;
        // Mutates the caller's list, so the caller sees the trailing placeholder too.
        articles.add(new Data());
        articlesList = articles;
        this.categoriesMapping = categoriesMapping;
        this.listener = listener;
    }

    public void addData(Data data) {
        // Inserts before the placeholder: with 3 articles plus the placeholder (size 4), the new
        // item goes to index 3 and the placeholder moves to index 4.
        articlesList.add(articlesList.size() - 1, data);
        updateAdapter();
    }

    void addCollection(List<Data> collection) {
        // Keeps the same rule for a batch: every item lands ahead of the trailing placeholder, in
        // the collection's order.
        articlesList.addAll(articlesList.size() - 1, collection);
        updateAdapter();
    }

    private void updateAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articlesList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_articles, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return articlesList.get(position).articleID;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The last position is always the placeholder, so its row hides the article layout and
        // shows the progress bar instead.
        if (position == articlesList.size() - 1) {
            holder.holder.findViewById(R.id.BaseLayer).setVisibility(View.GONE);
            holder.holder.findViewById(R.id.LoaderProgressBar).setVisibility(View.VISIBLE);
        } else {

            Data article = articlesList.get(position);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(article.articlePublishDate);
            CalendarTools persianCalendar = new CalendarTools(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            // The day is shown together with the month name from getMonthName; the month is
            // shifted by one because Calendar.MONTH starts at zero.
            holder.date.setText(persianCalendar.getIranianDay() + " " + getMonthName(persianCalendar.getIranianMonth()));

            holder.title.setText(article.articleTitle);

            boolean commaNeeded = false;
            String categoryName = "";

            // Category IDs missing from the mapping are skipped without a separator; for example,
            // IDs [5, 9, 7] where only 9 is unmapped give "name5" + comma + " " + "name7".
            for (long categoryID : article.articleCategories) {
                String category = categoriesMapping.get(categoryID);
                if (category != null) {
                    if (commaNeeded)
                        categoryName = categoryName + context.getString(R.string.Comma) + " ";
                    categoryName = categoryName + category;
                    commaNeeded = true;
                }
            }

            holder.category.setText(categoryName);

            // The click handlers capture the position at bind time and look up the item when
            // tapped.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onButtonClick(articlesList.get(position), "MORE", view);
                }
            });

            holder.baseLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onButtonClick(articlesList.get(position), "LAYOUT", view);
                }
            });

            setAnimation(holder.holder, position);
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // The true argument makes both child animations share one interpolator; the row slides
            // up 50 pixels over 400 ms while fading from 0.3 to full opacity over 700 ms.
            AnimationSet s = new AnimationSet(true);

            Animation animation = new TranslateAnimation(0, 0, 50, 0);
            animation.setDuration(400);
            s.addAnimation(animation);

            animation = new AlphaAnimation(0.3f, 1);
            animation.setDuration(700);
            s.addAnimation(animation);

            viewToAnimate.startAnimation(s);
            lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running entry animation so that a view reused for another row does not
        // continue it.
        holder.holder.clearAnimation();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Undoes the placeholder state set in onBindViewHolder, so a recycled spinner view can
        // show an article again.
        holder.holder.findViewById(R.id.BaseLayer).setVisibility(View.VISIBLE);
        holder.holder.findViewById(R.id.LoaderProgressBar).setVisibility(View.GONE);
        super.onViewRecycled(holder);
    }

    private String getMonthName(int iranianMonth) {
        // Values outside 1 to 12 match no case and return an empty string.
        String month = "";
        switch (iranianMonth) {
            case 1:
                month = context.getString(R.string.farvardin);
                break;
            case 2:
                month = context.getString(R.string.ordibehesht);
                break;
            case 3:
                month = context.getString(R.string.khordad);
                break;
            case 4:
                month = context.getString(R.string.tir);
                break;
            case 5:
                month = context.getString(R.string.mordad);
                break;
            case 6:
                month = context.getString(R.string.shahrivar);
                break;
            case 7:
                month = context.getString(R.string.mehr);
                break;
            case 8:
                month = context.getString(R.string.aban);
                break;
            case 9:
                month = context.getString(R.string.azar);
                break;
            case 10:
                month = context.getString(R.string.dey);
                break;
            case 11:
                month = context.getString(R.string.bahman);
                break;
            case 12:
                month = context.getString(R.string.esfand);
                break;
        }
        return month;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root container of the row; it is animated, and both child layouts are toggled from it.
         */
        FrameLayout holder;
        LinearLayout baseLayer;
        TextView title, date, category;
        ImageView more;

        ViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.Holder);
            baseLayer = itemView.findViewById(R.id.BaseLayer);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.Date);
            category = itemView.findViewById(R.id.category);
            more = itemView.findViewById(R.id.more);
        }
    }
}
