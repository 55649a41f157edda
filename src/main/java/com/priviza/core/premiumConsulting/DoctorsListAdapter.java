/*
 * Binds a list of doctor records to RecyclerView rows. Each row shows the name with an optional
 * title, the speciality, a status color and a round profile picture, and taps go to a
 * ClickListener along with a type string. Pictures come from two maps keyed by doctor id: raw
 * bytes supplied by the caller, and decoded bitmaps that the adapter fills itself from background
 * threads. The constructor keeps the caller's list, so setDoctor, addDoctor and removeDoctor
 * change that list and then notify the RecyclerView of the one affected position.
 */
package com.priviza.core.premiumConsulting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.priviza.core.dataClasses.DoctorClass;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.RoundImageView;
import com.priviza.core.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DoctorsListAdapter extends RecyclerView.Adapter<DoctorsListAdapter.ViewHolder> {
    /**
     * Replaced in the constructor by the caller's list, which the adapter then shares and changes.
     */
    private List<DoctorClass> doctorsList = new ArrayList<>();
    /**
     * Encoded picture bytes keyed by doctor id, supplied by the caller; a row whose id has no
     * entry keeps both spinners visible.
     */
    private Map<Long,byte[]> byteResources = new HashMap<>();
    /**
     * Round bitmaps keyed by doctor id, written from decode threads and read on the UI thread,
     * hence the synchronized wrapper; once an id is stored, later binds of that doctor skip
     * decoding.
     */
    private Map<Long,Bitmap> bitmapResources = Collections.synchronizedMap(new HashMap<>());
    private Context context;
    private ClickListener clickListener;
    /**
     * Pixel size of 150dp on this device, computed once and used both as the decode bounds and as
     * the rounding size.
     */
    private int hundredFiftyDp = 0;

    DoctorsListAdapter(Context context,List<DoctorClass> doctorsList,Map<Long,byte[]> byteResources, ClickListener clickListener) {
        this.context = context;
        this.doctorsList = doctorsList;
        this.byteResources = byteResources;
        this.clickListener = clickListener;
        hundredFiftyDp = Utilities.GetPx(context,150);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_doctors_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,final int position) {
        // Only the first row gets 60dp of top padding; the else branch clears it because a
        // recycled view may have shown the first row before.
        if (position == 0){
            holder.itemView.setPadding(0,Utilities.GetPx(context,60),0,0);
        }else {
            holder.itemView.setPadding(0,0,0,0);
        }
        final DoctorClass doctor = doctorsList.get(position);
        final long doctorId = doctor.id;
        // Color.parseColor throws IllegalArgumentException when statusColor is not a parseable
        // color string such as "#RRGGBB".
        final int statusColor = Color.parseColor(doctor.statusColor);

        String doctorName = doctor.firstName + " " + doctor.lastName ;
        // The title is prefixed only when it is non-null and non-empty; e.g. title "Dr", first
        // "A", last "B" gives "Dr A B", and an empty title leaves "A B".
        if (doctor.title != null && !doctor.title.equals("")) {
            doctorName = doctor.title + " " + doctorName;
        }

        holder.name.setText(doctorName);

        holder.speciality.setText(doctor.speciality);

        holder.profileStatus.setColorFilter(statusColor);
        holder.statusBackgroundColor.setBackgroundColor(statusColor);

        // Three picture states: a cached bitmap is shown directly; bytes with no bitmap are
        // decoded off the UI thread; no bytes leaves the placeholder with both spinners visible.
        // The tag names the doctor the row shows now, for the decode below.
        holder.profilePicture.setTag(doctorId);
        final Bitmap imageBitmap = bitmapResources.get(doctorId);
        if (imageBitmap != null){
            holder.profilePicture.setImageBitmap(imageBitmap);
            holder.progressBar1.setVisibility(View.GONE);
            holder.progressBar2.setVisibility(View.GONE);
        }else {
            final byte[] imageBytes = byteResources.get(doctorId);
            if (imageBytes != null){
                // The placeholder replaces whatever picture the recycled view last held while the
                // decode runs.
                holder.profilePicture.setImageResource(R.drawable.circle_white);
                // Each bind that reaches this branch starts its own thread; the stored result lets
                // later binds of the same doctor take the cached branch above.
                Thread thread = new Thread(() -> {
                    Bitmap tempBitmap = ImageTools.createBitmap(imageBytes,hundredFiftyDp,hundredFiftyDp);
                    final Bitmap bitmap = RoundImageView.getRoundedBitmap(tempBitmap,hundredFiftyDp);
                    // The intermediate bitmap is recycled after rounding; only the result of
                    // getRoundedBitmap is cached.
                    tempBitmap.recycle();
                    bitmapResources.put(doctorId,bitmap);
                    // View changes must run on the UI thread, so the result is posted back through
                    // the image view, and only while the row still shows this doctor.
                    holder.profilePicture.post(()->{
                        // setTag boxed the id into a Long, so equals is used rather than ==. If
                        // the row was rebound to doctor 7 while doctor 3 decoded, the tag is 7,
                        // and doctor 3's bitmap is not shown here but stays cached.
                        if (!Long.valueOf(doctorId).equals(holder.profilePicture.getTag())) return;
                        holder.profilePicture.setImageBitmap(bitmap);
                        holder.progressBar1.setVisibility(View.GONE);
                        holder.progressBar2.setVisibility(View.GONE);
                    });
                });
                thread.start();
            }else {
                // The picture appears only after the caller adds bytes for this id and the row is
                // bound again, for example through setDoctor.
                holder.profilePicture.setImageResource(R.drawable.circle_white);
                holder.progressBar1.setVisibility(View.VISIBLE);
                holder.progressBar2.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are set again on each bind so that taps report the doctor shown now; the
        // profile button and the whole row both send "Layout", and the ask button sends "ASK_ME".
        holder.viewProfileButton.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(doctor,"Layout");
        });
        holder.holder.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(doctor,"Layout");
        });
        holder.askMeButton.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(doctor,"ASK_ME");
        });

    }

    @Override
    public int getItemCount() {
        return doctorsList.size();
    }


    /**
     * Replaces the record and rebinds that row; position must be 0..size-1, or List.set throws.
     */
    public void setDoctor( int position, DoctorClass doctor){
        doctorsList.set(position,doctor);
        notifyItemChanged(position);
    }

    /**
     * Inserts at a position from 0 to size inclusive, shifting the later rows down by one.
     */
    public void addDoctor( int position,DoctorClass doctor){
        doctorsList.add(position,doctor);
        notifyItemInserted(position);
    }

    /**
     * The cached bytes and bitmap for the removed doctor stay in the maps.
     */
    public void removeDoctor( int position){
        doctorsList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Linear search returning the index of the first matching id, or -1 when the id is absent, so
     * callers must check before passing the result to setDoctor or removeDoctor.
     */
    public int getPosition( long doctorID){
        int position = -1;
        for (int i = 0; i < doctorsList.size(); i++){
            final DoctorClass tempDoctor = doctorsList.get(i);
            if (tempDoctor.id == doctorID){
                position = i;
                break;
            }
        }
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        FrameLayout holder;
        LinearLayout statusBackgroundColor;
        TextView name;
        TextView speciality;
        ImageView profilePicture;
        ImageView profileStatus;
        FrameLayout viewProfileButton;
        FrameLayout askMeButton;
        ProgressBar progressBar1;
        ProgressBar progressBar2;

        ViewHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.Holder);
            statusBackgroundColor = itemView.findViewById(R.id.StatusBackgroundColor);
            name = itemView.findViewById(R.id.doctor_name);
            speciality = itemView.findViewById(R.id.speciality);
            profilePicture = itemView.findViewById(R.id.ProfilePicture);
            profileStatus = itemView.findViewById(R.id.ProfileStatus);
            viewProfileButton = itemView.findViewById(R.id.ViewProfile);
            askMeButton = itemView.findViewById(R.id.AskMe);
            progressBar1 = itemView.findViewById(R.id.progressBar1);
            progressBar2 = itemView.findViewById(R.id.progressBar2);
        }
    }

    /**
     * Receives the tapped doctor and the type string this adapter sends, "Layout" or "ASK_ME".
     */
    public interface ClickListener {
        void onButtonClick(DoctorClass doctor,String type);
    }

}
