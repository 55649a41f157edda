/*
 * RecyclerView adapter that shows one banner per article category, with ids taken from the Mapping
 * list given to the constructor. When a row is bound, the banner bytes come from an in-memory map,
 * then from a cached JPEG named by id and language code. Failing both, the adapter asks its
 * resource-needs listener for them and shows a spinner meanwhile. Row sizing and bitmap decoding
 * are posted to the main looper, so they run on a later main-thread turn when the view's width is
 * more likely known. A tap on a banner reports the category id to the click listener.
 */
package com.priviza.core.healthyLife;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.dataClasses.Mapping;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ArticleCategoriesAdapter extends RecyclerView.Adapter<ArticleCategoriesAdapter.ViewHolder> {

    /**
     * Category ids in display order; position n shows articleCategories.get(n).
     */
    private List<Integer> articleCategories = new ArrayList<>();
    private String languageCode;
    /**
     * Banner bytes by category id, filled from the cache file on first bind and reused by later
     * binds of the same id; nothing here removes entries.
     */
    private Map<Integer, byte[]> resources = new HashMap<>();
    /**
     * Called for a category that has neither bytes in memory nor a cache file; stays null until
     * set.
     */
    private OnResourceNeedsListener onResourceNeedsListener;
    private ClickListener clickListener;

    /**
     * Each Mapping id is narrowed from long to int, so an id above Integer.MAX_VALUE wraps, e.g.
     * 4294967297 becomes 1; a null list throws NullPointerException in the loop.
     */
    ArticleCategoriesAdapter(List<Mapping> articleCategories,
                             String languageCode,
                             ClickListener clickListener) {
        for (Mapping mapping : articleCategories) {
            this.articleCategories.add((int) mapping.id);
        }
        this.languageCode = languageCode;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate with attachToRoot false, because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_article_categories, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // Every UI change below goes through this main-looper handler rather than being applied
        // inline.
        Handler handler = new Handler(Looper.getMainLooper());
        final int id = articleCategories.get(position);
        // Keep the banner at a 16:9 aspect ratio
        handler.post(() -> {
            int width = holder.itemView.getWidth();
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // A 1080-pixel-wide row gets 1080*9/16 = 607 pixels, with integer division dropping
            // the fraction; a row not yet laid out has width 0 and so height 0.
            params.height = (width * 9) / 16;
            holder.itemView.setLayoutParams(params);
        });
        // Disk is checked only when this id has no bytes in memory yet.
        if (resources.get(id) == null) {
            // The path joins id and language code, e.g. id 3 with code en gives
            // Article/Categories/3_en.jpg under the app cache directory.
            File file = new File(context.getCacheDir(), "Article/Categories/" + id + "_" + languageCode + ".jpg");
            if (file.exists()) {
                try {
                    int bytesRead = 0;
                    int totalBytesRead = 0;
                    int size = (int) file.length();
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] bytes = new byte[(int) file.length()];
                    // read may return fewer bytes than asked, so it keeps reading at the next
                    // offset until size bytes are in or read returns -1.
                    while (bytesRead != -1 && size > totalBytesRead) {
                        bytesRead = fileInputStream.read(bytes, totalBytesRead, size - totalBytesRead);
                        totalBytesRead += bytesRead;
                    }
                    fileInputStream.close();
                    // Kept in memory so the next bind of this id skips the disk.
                    resources.put(id, bytes);
                } catch (Exception e) {
                    // Nothing is stored on error, so the row falls through to the spinner branch
                    // below.
                    Events.error(e);
                }
            } else {
                // No cache file: the listener, if set, gets both position and id; without one the
                // spinner stays.
                if (onResourceNeedsListener != null)
                    onResourceNeedsListener.onNeedResource(position, id);
            }
        }
        // Second lookup so bytes just read from disk are shown in this same bind.
        if (resources.get(id) != null) {
            byte[] bytes = resources.get(id);
            if (bytes == null) return;
            // Decodes to the banner's size as measured when the post runs, then hides the spinner.
            handler.post(() -> {
                Bitmap bitmap = ImageTools.createBitmap(bytes, holder.banner.getWidth(), holder.banner.getHeight());
                holder.banner.setImageBitmap(bitmap);
                holder.progressBar.setVisibility(View.GONE);
            });
        } else {
            // Clears any bitmap left from a recycled row so a stale banner never shows beside the
            // spinner.
            handler.post(() -> {
                holder.banner.setImageBitmap(null);
                holder.progressBar.setVisibility(View.VISIBLE);
            });
        }
        // Set on every bind so a recycled holder reports the id it shows now, captured as final
        // above.
        holder.banner.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(id);
        });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return articleCategories.size();
    }

    /**
     * Null is ignored, so once a listener is set this method cannot clear it.
     */
    public void setOnResourceNeedsListener(OnResourceNeedsListener onResourceNeedsListener) {
        if (onResourceNeedsListener == null) return;
        this.onResourceNeedsListener = onResourceNeedsListener;
    }

    /**
     * Receives the category id of a tapped banner.
     */
    public interface ClickListener {
        void onButtonClick(int categoryId);
    }

    /**
     * Receives the position and category id of a row that has no banner bytes yet.
     */
    public interface OnResourceNeedsListener {
        void onNeedResource(int position, int id);
    }

    /**
     * Only holder, banner and progressBar are looked up; the other fields stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout holder;
        ImageView banner;
        ProgressBar progressBar;
        TextView name;
        FrameLayout viewProfileButton;
        FrameLayout askMeButton;
        TextView speciality;
        ImageView profileStatus;
        LinearLayout statusBackgroundColor;
        ProgressBar progressBar2;

        ViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            banner = itemView.findViewById(R.id.banner);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
