/*
 * Binds consultation sessions to RecyclerView rows, each showing the contact's name, the date and
 * text of the latest message, who sent it, and a status color. The viewer's account type and user
 * id are read once from AccountManager in the constructor, and they decide both the name format
 * and the sender label. Dates are shown as a day number plus a month name, converted through
 * CalendarTools. Taps on the row or on its more icon reach an AdapterClickListener with a type
 * string and the tapped view.
 */
package com.priviza.core.premiumConsulting;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.MessageClass2016;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.core.utilities.SystemMessages;
import com.priviza.core.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyPremiumConsultsAdapter extends RecyclerView.Adapter<MyPremiumConsultsAdapter.ViewHolder> {
    /**
     * The signed-in user's id, read once; it is compared with each message's userID to tell my
     * messages from the other side's.
     */
    long myID;
    /**
     * Read once; a value that is neither patient nor doctor leaves the contact name unset.
     */
    int myAccountType;
    /**
     * Replaced by the caller's list in the constructor; the adapter only reads it.
     */
    List<Data> sessionsList = new ArrayList<>();
    AccountManager accountManager;
    Context context;
    AdapterClickListener clickListener;
    SystemMessages systemMessages;

    public MyPremiumConsultsAdapter(Context context, List<Data> sessionsList, AdapterClickListener clickListener) {
        this.sessionsList = sessionsList;
        accountManager = new AccountManager(context);
        systemMessages = new SystemMessages(context);
        this.context = context;
        this.clickListener = clickListener;
        myAccountType = accountManager.getAccountType();
        myID = accountManager.getUserID();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyPremiumConsultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_my_premium_consults, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Data sessionData = sessionsList.get(position);
        final MessageClass2016 messageData = sessionData.messageData;
        // Only the first row gets top padding; the else clears padding left over from view reuse.
        if (position == 0){
            holder.itemView.setPadding(0,Utilities.GetPx(context,60),0,0);
        }else {
            holder.itemView.setPadding(0,0,0,0);
        }

        String lastMessage = messageData.message;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(messageData.messageDate);
        // Calendar.MONTH is zero-based, so one is added to pass months 1..12; e.g. a date in March
        // passes 3.
        CalendarTools calendarTools = new CalendarTools(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // The month number from CalendarTools goes through getMonthName, so the row reads the day
        // and then the month name.
        holder.date.setText(calendarTools.getIranianDay() + " " + getMonthName(context, calendarTools.getIranianMonth()));
        // Patients see the name prefixed with the Doctor string, and doctors see the bare name;
        // with any other account type, the reused TextView keeps the previous row's text.
        if(myAccountType == Codes.ACCOUNT_TYPE_PATIENT){
            holder.contactName.setText(context.getString(R.string.Doctor) + " " + sessionData.firstName + " " + sessionData.lastName);
        }
        if(myAccountType == Codes.ACCOUNT_TYPE_DOCTOR){
            holder.contactName.setText(sessionData.firstName + " " + sessionData.lastName);
        }
        // For my own messages, category 0 marks a system message. Its stored text is then a key,
        // resolved from the "BeautyConsultingSystemMessages" set in the current language, and the
        // label is priviza.
        if(messageData.userID == myID) {    // Message belongs to me:
            if (messageData.messageCategory == Codes.BEAUTY_CONSULTING_MESSAGE_CATEGORY_PRIVIZA){      // SYSTEM MESSAGE
                holder.from.setText(R.string.priviza);
                lastMessage = systemMessages.getMessage("BeautyConsultingSystemMessages", messageData.message, AppConfiguration.getLanguageCode(context));
            }else {                                     // User MESSAGE
                holder.from.setText(R.string.Me);
            }
        }else{                      // Message does not belong to me
            // The other party's messages are labelled by their account type; a type matching
            // neither keeps the previous row's label.
            if(messageData.accountType == Codes.ACCOUNT_TYPE_DOCTOR){                        // : Doctor
                holder.from.setText(R.string.doctor_says);
            }
            if(messageData.accountType == Codes.ACCOUNT_TYPE_PATIENT){                        // : Patient
                holder.from.setText(R.string.patient_says);
            }
        }

        // fileType chooses the preview: text shows the message or the resolved system text, image
        // and audio show fixed labels, and any other type leaves the previous row's text.
        if (messageData.fileType == Codes.TYPE_STRING){
            holder.lastMessage.setText(lastMessage);
        }
        if (messageData.fileType == Codes.TYPE_IMAGE){
            holder.lastMessage.setText(context.getString(R.string.image));
        }
        if (messageData.fileType == Codes.TYPE_AUDIO){
            holder.lastMessage.setText(context.getString(R.string.voice));
        }

        // Color.parseColor throws IllegalArgumentException on an unparseable sessionStatusColor.
        holder.statusBackgroundColor.setBackgroundColor(Color.parseColor(sessionData.sessionStatusColor));
        // The more icon carries the doctor id as its tag, and that view is passed on to the
        // listener.
        holder.more.setTag(sessionData.doctorID);
        // Both listeners pass the clicked view with the session; the types are "MORE" and
        // "Layout".
        holder.more.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(sessionData,"MORE",view);
        });

        holder.layout.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onButtonClick(sessionData,"Layout",view);
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return sessionsList.size();
    }

    /**
     * Maps a month number 1..12 to its string resource; any other number returns an empty string.
     */
    private String getMonthName(Context context, int month) {
        String monthName = "";
        switch (month) {
            case 1:
                monthName = context.getString(R.string.farvardin);
                break;
            case 2:
                monthName = context.getString(R.string.ordibehesht);
                break;
            case 3:
                monthName = context.getString(R.string.khordad);
                break;
            case 4:
                monthName = context.getString(R.string.tir);
                break;
            case 5:
                monthName = context.getString(R.string.mordad);
                break;
            case 6:
                monthName = context.getString(R.string.shahrivar);
                break;
            case 7:
                monthName = context.getString(R.string.mehr);
                break;
            case 8:
                monthName = context.getString(R.string.aban);
                break;
            case 9:
                monthName = context.getString(R.string.azar);
                break;
            case 10:
                monthName = context.getString(R.string.dey);
                break;
            case 11:
                monthName = context.getString(R.string.bahman);
                break;
            case 12:
                monthName = context.getString(R.string.esfand);
                break;
        }
        return monthName;
    }

    /**
     * Receives the session, the type string "MORE" or "Layout" sent by this adapter, and the
     * tapped view.
     */
    public interface AdapterClickListener {
        void onButtonClick(Data data, String type, View view);
    }

    /**
     * Finds the row's views once at creation, so each bind only sets their values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView contactName;
        TextView date;
        TextView lastMessage;
        TextView from;
        ImageView more;
        LinearLayout statusBackgroundColor;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.Layout);
            contactName = itemView.findViewById(R.id.doctor_name);
            date = itemView.findViewById(R.id.Date);
            lastMessage = itemView.findViewById(R.id.Message);
            from = itemView.findViewById(R.id.From);
            more = itemView.findViewById(R.id.more);
            statusBackgroundColor = itemView.findViewById(R.id.StatusBackgroundColor);
        }
    }
}
