/*
 * Shows gifts as cards in a RecyclerView, each with its name, formatted value and a cover image,
 * and lets the user reorder them by dragging. Cover bytes are looked up first in an in-memory map
 * keyed by gift id, then in a per-language JPEG under the cache directory, and if neither is found
 * the OnResourceNeedsListener is asked for that position and id. When bytes are present, the cover
 * bitmap is decoded on the main thread and the card is tinted from the image's palette. Drag moves
 * swap entries in the backing list and report the whole list to the change listener before the
 * view is notified.
 */
package com.priviza.core.healthyLife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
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
import com.priviza.core.dataClasses.Gift;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> implements ItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Called from binding when a gift has no bytes in memory and its cache file is missing or
     * could not be read; receives the adapter position and the gift id used as the file id.
     */
    public interface OnResourceNeedsListener {
        void onNeedResource(int index, int fileid);
    }

    public interface ClickListener {
        public void onButtonClick(Gift gift);
    }

    private List<Gift> giftsList = new ArrayList<>();
    /**
     * Cover bytes keyed by gift id, filled only from cache files read during binding; once stored,
     * an entry is reused by every later bind of that gift and never removed here.
     */
    private Map<Integer, byte[]> resources = new HashMap<>();

    private ItemTouchHelperCallback.OnStartDragListener mDragStartListener;
    private ItemTouchHelperCallback.OnGiftListChangedListener mListChangedListener;
    private OnResourceNeedsListener onResourceNeedsListener;
    private ClickListener clickListener;
    private String languageCode;

    GiftsAdapter(String languageCode, ClickListener clickListener, ItemTouchHelperCallback.OnStartDragListener dragStartListener, ItemTouchHelperCallback.OnGiftListChangedListener mListChangedListener) {

        mDragStartListener = dragStartListener;
        this.mListChangedListener = mListChangedListener;

        this.languageCode = languageCode;
        this.clickListener = clickListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gifts, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Context context = holder.itemView.getContext();
        // Size-dependent work is posted to this main-thread handler so it runs after the current
        // bind rather than during it, giving layout a chance to give the views their real size
        // first.
        final Handler runOnUI = new Handler(Looper.getMainLooper());

        final Gift gift = giftsList.get(position);

        final int fileId = gift.id;

        holder.title.setText(gift.name);
        holder.value.setText(Utilities.getNumber(gift.value));

        // Keep the logo area square once its width is known
        runOnUI.post(() -> {
            int newHeight = holder.logoHolder.getWidth();
            ViewGroup.LayoutParams layoutParams = holder.logoHolder.getLayoutParams();
            layoutParams.height = newHeight;
            holder.logoHolder.setLayoutParams(layoutParams);
        });

        if (resources.get(fileId) == null) {
            File cachePath = context.getCacheDir();
            // For example, gift id 12 with language code "en" maps to
            // cacheDir/GiftHouse/12_en.jpg, so each language keeps its own cached cover.
            File file = new File(cachePath, "GiftHouse/" + fileId + "_" + languageCode + ".jpg");

            if (file.exists()) {
                try {
                    byte[] data;
                    int bytesRead, bytesOffset, bytesRemaining;

                    // The file length sizes the buffer; the loop below keeps reading because one
                    // read may return fewer bytes than asked, and stops when the buffer is full or
                    // read returns -1 at end of stream.
                    bytesRemaining = (int) file.length();

                    FileInputStream fileInputStream = new FileInputStream(file);

                    data = new byte[bytesRemaining];

                    bytesOffset = 0;

                    do {
                        bytesRead = fileInputStream.read(data, bytesOffset, bytesRemaining - bytesOffset);
                        bytesOffset += bytesRead;
                    } while (!(bytesRead == -1 || bytesOffset >= bytesRemaining));

                    fileInputStream.close();

                    // The bytes are cached only after the read completes without an exception. On
                    // failure the error is logged, nothing is stored and the image is fetched
                    // again.
                    resources.put(fileId, data);
                } catch (Exception e) {
                    Events.error(e);
                    if (onResourceNeedsListener != null)
                        onResourceNeedsListener.onNeedResource(position, fileId);
                }
            } else if (onResourceNeedsListener != null)
                onResourceNeedsListener.onNeedResource(position, fileId);
        }

        // Rechecked after the load attempt so that bytes read from the cache file just above are
        // shown in this same bind.
        if (resources.get(fileId) != null) {
            byte[] resource = resources.get(fileId);

            if (resource == null)
                return;

            runOnUI.post(() -> {
                final Bitmap bitmap = ImageTools.createBitmap(resource, holder.cover.getWidth(), holder.cover.getHeight());

                holder.cover.setImageBitmap(bitmap);
                holder.progressBar.setVisibility(View.GONE);

                final Palette palette = Palette.from(bitmap).generate();
                // The light muted swatch tints the card; the fixed color is used when the palette
                // has no such swatch.
                int backgroundColor = palette.getLightMutedColor(Color.parseColor("#57a6ba"));
                holder.card.setCardBackgroundColor(backgroundColor);
            });
        } else
            runOnUI.post(() -> {
                holder.cover.setImageBitmap(null);
                holder.progressBar.setVisibility(View.VISIBLE);
            });

        // Rebound on every bind so a click reports the gift now at this position; nothing happens
        // while clickListener is null.
        holder.holder.setOnClickListener(v -> {
            if (clickListener != null)
                clickListener.onButtonClick(gift);
        });
    }

    @Override
    public int getItemCount() {
        return giftsList.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // A swap, not a remove-and-insert: moving 2 to 3 exchanges the gifts at indexes 2 and 3,
        // which matches drag callbacks that move one step at a time. The change listener is called
        // without a null check, so the constructor must receive a non-null one.
        Collections.swap(giftsList, fromPosition, toPosition);

        mListChangedListener.onGiftListChanged(giftsList);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Appends to the gifts already held rather than replacing them, then refreshes every row.
     */
    void addCollection(List<Gift> collection) {
        giftsList.addAll(collection);
        updateAdapter();
    }

    private void updateAdapter() {
        notifyDataSetChanged();
    }

    public void setOnResourceNeedsListener(OnResourceNeedsListener onResourceNeedsListener) {
        // Passing null keeps whatever listener was set before.
        if (onResourceNeedsListener != null)
            this.onResourceNeedsListener = onResourceNeedsListener;
    }

    static public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperCallback.ItemTouchHelperViewHolder {

        LinearLayout holder, statusBackgroundColor;
        ImageView cover;
        CardView card;
        TextView title, value;
        ProgressBar progressBar, progressBar2;
        FrameLayout logoHolder, askMeButton;

        ViewHolder(View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);

            cover = itemView.findViewById(R.id.cover);
            card = itemView.findViewById(R.id.card);
            title = itemView.findViewById(R.id.title);
            value = itemView.findViewById(R.id.value);

            progressBar = itemView.findViewById(R.id.progress_bar);

            logoHolder = itemView.findViewById(R.id.logo_holder);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }
}
