/*
 * Binds the chat messages of a consulting session into RecyclerView rows and fills in image
 * messages from a cache folder once their files appear. Each bind inflates a right, center or left
 * bubble, depending on the sender and the message category, and fills it with a text view or an
 * image view tagged with the image ID. An image with no cache file is stored by position in a
 * shared concurrent map and, if a listener is set, requested through it. A thread started by the
 * constructor checks that map each second and hands found files to setBitmap, which decodes off
 * the UI thread, posts the result and removes the entry. onViewRecycled drops a row's entry and
 * its views.
 */
package com.priviza.core.premiumConsulting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.MessageClass2016;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.SystemMessages;
import com.priviza.core.utilities.Utilities;
import com.priviza.core.utilities.crop.CropUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ConsultingSessionAdapter extends RecyclerView.Adapter<ConsultingSessionAdapter.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this with the caller's own list, so the two share it;
     * replaceCollection instead copies into a new list.
     */
    private List<MessageClass2016> data = new ArrayList<>();
    /**
     * Compared with each message's userID to tell the user's own messages from others.
     */
    private long myID;
    private int myAccountType;
    /**
     * Shown on every left-hand message, so all incoming messages carry this one name.
     */
    private String firstName, lastName;
    private SystemMessages systemMessages;
    ConsultingSessionAdapter(Context context, List<MessageClass2016> data, String firstName, String lastName
            , AdapterClickListener clickListener){
        this.context = context;
        final AccountManager account = new AccountManager(context);
        this.myAccountType = account.getAccountType();
        this.myID = account.getUserID();
        this.data = data;
        this.firstName = firstName;
        this.lastName = lastName;
        this.clickListener = clickListener;
        systemMessages=new SystemMessages(context);
        // polls the cache for pending images while the adapter is observed
        new Thread(()->{
            // Polling continues only while a RecyclerView observes this adapter. The check runs
            // once per second, after each pass, so the first pass waits for the adapter to be set
            // on its RecyclerView.
            do {
                try {
                    Thread.sleep(1000);
                    Set<Integer> positions = imageViews.keySet();
                    for (int position : positions){
                        // The tag set at bind time is the image ID, so this path matches the one
                        // built in onBindViewHolder.
                        File photo=new File(context.getCacheDir(), "PremiumConsulting/"+imageViews.get(position).getTag()+".jpg");
                        // An entry whose file is still missing stays queued and is checked again
                        // on the next pass.
                        if(photo.exists()){
                            setBitmap(position,photo);
                        }
                    }
                }catch (Exception e){
                    // Errors are logged and the loop goes on.
                    Events.error(e);
                }
            } while (hasObservers());
        }).start();



    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        FrameLayout holder;
        ViewHolder(View itemView){
            super(itemView);
            // Each bind builds its row inside this frame, and onViewRecycled clears it.
            holder=itemView.findViewById(R.id.holder);
        }
    }


    /**
     * Keyed by adapter position. The UI thread writes to it on bind and recycle, the polling
     * thread iterates it, and setBitmap's worker removes from it; the concurrent map allows these
     * at the same time.
     */
    private Map<Integer,ImageView> imageViews=new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer,ImageView> getPendingImageViews(){
        return imageViews;
    }

    private AdapterImageRequiresListener imageRequiresListener;
    public interface AdapterImageRequiresListener{
        /**
         * Receives the image ID, taken from the tag on the image view.
         */
        void onRequiresImage(String imageID);
    }

    public void setImageRequiresListener(AdapterImageRequiresListener listener){
        this.imageRequiresListener=listener;
    }

    public interface AdapterClickListener{
        void onButtonClick(MessageClass2016 messageData);
    }
    private AdapterClickListener clickListener;


    @Override
    public ConsultingSessionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_consulting_session, parent, false);
        return new ConsultingSessionAdapter.ViewHolder(v);

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MessageClass2016 messageData=data.get(position);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView;
        FrameLayout messageHolder;

        String message=messageData.message;
        // Own messages of the system category go in the center, with text looked up through
        // SystemMessages for the app language. Other own messages go on the right, and everyone
        // else's go on the left.
        if(messageData.userID==myID) {
            if (messageData.messageCategory==Codes.BEAUTY_CONSULTING_MESSAGE_CATEGORY_PRIVIZA) {
                mainView = inflater.inflate(R.layout.layout_consulting_session_center_chat, null);
                messageHolder = mainView.findViewById(R.id.message_layout).findViewById(R.id.message_holder);
                message=systemMessages.getMessage("BeautyConsultingSystemMessages",messageData.message,AppConfiguration.getLanguageCode(context));
            } else {
                mainView = inflater.inflate(R.layout.layout_consulting_session_right_chat, null);
                messageHolder = mainView.findViewById(R.id.chat_layout).findViewById(R.id.message_holder);
            }
        }else{
            mainView = inflater.inflate(R.layout.layout_consulting_session_left_chat, null);
            messageHolder = mainView.findViewById(R.id.chat_and_profile_layout).findViewById(R.id.chat_layout).findViewById(R.id.message_holder);
            String doctor = "";
            // account type 2 is a doctor account
            if(messageData.accountType == Codes.ACCOUNT_TYPE_DOCTOR)
                doctor = context.getString(R.string.Doctor) + " ";
            ((TextView)mainView.findViewById(R.id.contact_name)).setText(doctor + firstName + " " + lastName);
            mainView.findViewById(R.id.chat_and_profile_layout).
                    findViewById(R.id.chat_layout).
                    setOnClickListener((v)->{

                    });
        }


        // A text message replaces whatever the bubble holds with a white 17sp text view, padded by
        // 10 units converted through Utilities.GetPx.
        if (messageData.fileType==Codes.TYPE_STRING) {
            messageHolder.removeAllViews();
            int padding = Utilities.GetPx(context, 10);
            TextView textView = new TextView(context);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(17);
            textView.setText(message);
            textView.setTextColor(Color.parseColor("#ffffff"));
            messageHolder.addView(textView);
        }

        if (messageData.fileType==Codes.TYPE_IMAGE) {
            int padding = Utilities.GetPx(context, 4);
            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(padding, padding, padding, padding);
            // An image message's body is its image ID. It is kept as the tag for the cache path,
            // the listener request and the polling thread.
            imageView.setTag(messageData.message);
            messageHolder.addView(imageView);
            final File file=new File(context.getCacheDir(), "PremiumConsulting/"+messageData.message+".jpg");
            if(file.exists()) {
                // Decoding and EXIF rotation run off the UI thread, and the bitmap is handed back
                // through post so it is set on the view's UI thread.
                new Thread(() -> {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap=ImageTools.rotateImage(bitmap,CropUtil.getExifRotation(file));
                    // When rotation yields null, the file is deleted and the view is queued again,
                    // so the image is requested anew.
                    if(bitmap==null){
                        file.delete();
                        addToQueue(position, imageView);
                        return;
                    }
                    Bitmap finalBitmap = bitmap;
                    imageView.post(()->imageView.setImageBitmap(finalBitmap));
                }).start();
            }

            // A missing file queues the view by position and asks the listener for the image.
            if(!file.exists()){
                addToQueue(position, imageView);
            }
        }


        // Only row 0 gets 80 units of top padding, and only for doctor accounts.
        if(position==0 && myAccountType == Codes.ACCOUNT_TYPE_DOCTOR){
            mainView.setPadding(0, Utilities.GetPx(context, 80),0,0);
        }

        // The row frame and the bubble both report the same message to the click listener, which
        // may be null.
        holder.holder.setOnClickListener((v)->{
            if(clickListener!=null)
                clickListener.onButtonClick(messageData);
        });
        messageHolder.setOnClickListener((v)->{
          if(clickListener!=null)
              clickListener.onButtonClick(messageData);
        });
        // A new view is added on every bind, and onViewRecycled removes it.
        holder.holder.addView(mainView);
        // onViewRecycled uses this position tag to find the row's pending image entry.
        holder.holder.setTag(position);

    }

    /**
     * A later call for the same position replaces the stored view. With no listener set, the entry
     * still waits for the polling thread.
     */
    void addToQueue(final int position, ImageView imageView){
        imageViews.put(position,imageView);

        if(imageRequiresListener!=null)
            imageRequiresListener.onRequiresImage(""+imageView.getTag());
    }

    /**
     * Does nothing when no view is queued for the position. A failed decode deletes the file and
     * leaves the entry queued, so a later file with the same ID is tried again.
     */
    void setBitmap(final int position, final File file){
        final ImageView imageView=imageViews.get(position);

        if(imageView!=null){
            new Thread(()->{
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                bitmap=ImageTools.rotateImage(bitmap,CropUtil.getExifRotation(file));

                if(bitmap==null){
                    file.delete();
                    return;
                }

                Bitmap finalBitmap = bitmap;
                imageView.post(() -> {
                    imageView.setImageBitmap(finalBitmap);
                    // Rebinds the row. The file now exists, so the bind loads it directly instead
                    // of queuing it.
                    notifyItemChanged(position);

                });

                // Runs on the worker thread right after the post, possibly before the bitmap is
                // set.
                imageViews.remove(position);
            }).start();
        }


    }

    /**
     * Copies the given list, so later changes to it are not seen, then redraws every row.
     */
    public void replaceCollection(List<MessageClass2016> collection){
        data=new ArrayList<>();
        data.addAll(collection);
        updateAdapter();
    }

    public void updateAdapter(){
        notifyDataSetChanged();
    }


    @Override
    public void onViewRecycled(ConsultingSessionAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        // The tag is parsed from its string form back to the Integer key. Dropping the entry stops
        // the polling thread from loading into a view that is about to be reused.
        imageViews.remove(Integer.valueOf(""+holder.holder.getTag()));
        holder.holder.removeAllViews();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
