/*
 * Binds a list of doctor records to rows that show a round profile picture, a name, a specialty
 * and a colored status strip, and reports taps back through AdapterClickListener. Each bind tags
 * the picture view with its record and posts the picture decode to that view, so the view's
 * laid-out width sizes the bitmap. While a record has no picture bytes, two progress bars show in
 * its place. Recycling resets the picture to a plain white circle. Taps are reported with a label:
 * "Layout" for the row and the profile button, and "ASK_ME" for the ask button.
 */
package com.priviza.core.clinics;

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
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.RoundImageView;

import java.util.ArrayList;

public class ClinicDoctorsListAdapter extends RecyclerView.Adapter<ClinicDoctorsListAdapter.ViewHolder> {

    /**
     * Replaced by the constructor with the caller's own list, so getItemCount and the click
     * handlers read whatever that list holds at the time; changes to it reach the screen only
     * after the adapter is notified.
     */
    ArrayList<Data> data = new ArrayList<>();
    /**
     * May be null; every click handler checks it first, so with a null listener the rows ignore
     * taps.
     */
    AdapterClickListener Listener;

    public ClinicDoctorsListAdapter(ArrayList<Data> data, AdapterClickListener Listener) {
        this.data = data;
        this.Listener = Listener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are inflated.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_doctors_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        final Data doctor = data.get(position);
        // The picture remembers its doctor, so a decode posted for an earlier bind draws nothing.
        holder.ProfilePicture.setTag(doctor);

        // Only records that carry picture bytes get a decode; without bytes, the progress bars
        // stand in for the picture until a later bind supplies them.
        if (doctor.blob != null) {
            // The decode runs on a later UI pass rather than inline, after layout has had a chance
            // to give the picture view a width; that one width is used for both bitmap dimensions
            // and is passed to getRoundedBitmap.
            holder.ProfilePicture.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.ProfilePicture.getTag() != doctor)
                        return;
                    Bitmap bitmap = ImageTools.createBitmap(doctor.blob, holder.ProfilePicture.getWidth(), holder.ProfilePicture.getWidth());
                    bitmap = RoundImageView.getRoundedBitmap(bitmap, holder.ProfilePicture.getWidth());

                    holder.ProfilePicture.setImageBitmap(bitmap);
                }
            });
            // The bars are hidden at once, even though the decode has not run yet.
            holder.progressBar1.setVisibility(View.GONE);
            holder.progressBar2.setVisibility(View.GONE);
        } else {
            holder.progressBar1.setVisibility(View.VISIBLE);
            holder.progressBar2.setVisibility(View.VISIBLE);
        }

        // Color.parseColor throws on a string it cannot parse, so a record with a malformed strip
        // color fails during bind; the same color tints the status icon and fills the strip behind
        // it.
        holder.ProfileStatus.setColorFilter(Color.parseColor(doctor.profileStripColor));
        holder.StatusBackgroundColor.setBackgroundColor(Color.parseColor(doctor.profileStripColor));

        // Builds the localized title, then the first name, then the last name, separated by
        // spaces; a null name field shows as the text "null".
        holder.Name.setText(holder.Name.getContext().getString(R.string.Doctor) + " " + doctor.doctorFirstName + " " + doctor.doctorLastName);
        // Concatenating with "" turns any specialty value into a String, so a null specialty shows
        // as "null" rather than throwing.
        holder.speciality.setText(doctor.doctorSpecialty + "");

        holder.ViewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The row is looked up at click time rather than captured at bind time, so the
                    // tap reports the item currently at this holder's position. A row with no
                    // position (being removed, or before a pending layout) reports no tap.
                    Listener.onButtonClick(data.get(holder.getAdapterPosition()), "Layout", view);
                }
            }
        });
        // The whole row reports the same "Layout" label as the profile button, so the listener can
        // tell them apart only by the View it receives.
        holder.Holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Listener.onButtonClick(data.get(holder.getAdapterPosition()), "Layout", view);
                }
            }
        });
        // The only tap that reports "ASK_ME".
        holder.AskMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Listener.onButtonClick(data.get(holder.getAdapterPosition()), "ASK_ME", view);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Without this reset, a reused row would keep showing the previous doctor's picture until
        // a new decode replaced it, or indefinitely for a record with no bytes.
        holder.ProfilePicture.setImageResource(R.drawable.circle_white);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * tappedDoctor is the record at the holder's position when the tap happens, onView is the
     * label string, and v is the view that was tapped.
     */
    public interface AdapterClickListener {
        void onButtonClick(Data tappedDoctor, String onView, View v);
    }

    /**
     * Maps 1 through 12, in order, to month names from string resources, so 7 gives R.string.mehr;
     * any other value, including 0 or 13, returns an empty string.
     */
    String GetPersianMonth(int month, Context c) {
        String monthToReturn = "";
        switch (month) {
            case 1:
                monthToReturn = c.getString(R.string.farvardin);
                break;
            case 2:
                monthToReturn = c.getString(R.string.ordibehesht);
                break;
            case 3:
                monthToReturn = c.getString(R.string.khordad);
                break;
            case 4:
                monthToReturn = c.getString(R.string.tir);
                break;
            case 5:
                monthToReturn = c.getString(R.string.mordad);
                break;
            case 6:
                monthToReturn = c.getString(R.string.shahrivar);
                break;
            case 7:
                monthToReturn = c.getString(R.string.mehr);
                break;
            case 8:
                monthToReturn = c.getString(R.string.aban);
                break;
            case 9:
                monthToReturn = c.getString(R.string.azar);
                break;
            case 10:
                monthToReturn = c.getString(R.string.dey);
                break;
            case 11:
                monthToReturn = c.getString(R.string.bahman);
                break;
            case 12:
                monthToReturn = c.getString(R.string.esfand);
                break;

        }
        return monthToReturn;
    }

    /**
     * Looks up every child view once when the row is created, so each bind only assigns values.
     * Some fields differ from their ids: Name is doctor_name, ViewProfileButton is ViewProfile and
     * AskMeButton is AskMe.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        FrameLayout Holder, ViewProfileButton, AskMeButton;
        TextView Name, speciality;
        LinearLayout StatusBackgroundColor;
        ImageView ProfilePicture, ProfileStatus;
        ProgressBar progressBar1, progressBar2;


        ViewHolder(final View itemView) {
            super(itemView);

            Holder = itemView.findViewById(R.id.Holder);
            StatusBackgroundColor = itemView.findViewById(R.id.StatusBackgroundColor);
            Name = itemView.findViewById(R.id.doctor_name);
            speciality = itemView.findViewById(R.id.speciality);
            ProfilePicture = itemView.findViewById(R.id.ProfilePicture);
            ProfileStatus = itemView.findViewById(R.id.ProfileStatus);
            ViewProfileButton = itemView.findViewById(R.id.ViewProfile);
            AskMeButton = itemView.findViewById(R.id.AskMe);
            progressBar1 = itemView.findViewById(R.id.progressBar1);
            progressBar2 = itemView.findViewById(R.id.progressBar2);

        }
    }


}
