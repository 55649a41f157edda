package com.priviza.core.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.priviza.R;

public class Toaster
{
   public static int LENGTH_LONG = 1;
   public static int LENGTH_SHORT = 0;
   public static String GREEN_STATE = "#F054ada3";
   public static String ORANGE_STATE = "#f0ffad42";


   public static void complain(Context context, String message)
   {
      makeToast(context, message, ORANGE_STATE, LENGTH_LONG);
   }

   public static void complain(Context context, int stringResId)
   {
      makeToast(context, stringResId, ORANGE_STATE, LENGTH_LONG);
   }

   public static void makeToast(Context context, String message, int LENGTH)
   {
      View toast = View.inflate(context, R.layout.toaster_customized, null);
      toast.setBackgroundResource(R.drawable.rounded_rectangle);
      toast.findViewById(R.id.Holder).getBackground().setColorFilter(Color.parseColor(GREEN_STATE), PorterDuff.Mode.SRC_IN);

      TextView textView = toast.findViewById(R.id.Message);
      textView.setText(message);

      Toast t = new Toast(context);
      t.setDuration(LENGTH);
      t.setView(toast);
      t.show();
   }

   public static void makeToast(Context context, @StringRes int stringResId, int LENGTH)
   {
      View toast = View.inflate(context, R.layout.toaster_customized, null);
      toast.setBackgroundResource(R.drawable.rounded_rectangle);
      toast.findViewById(R.id.Holder).getBackground().setColorFilter(Color.parseColor(GREEN_STATE), PorterDuff.Mode.SRC_IN);

      TextView textView = toast.findViewById(R.id.Message);
      textView.setText(stringResId);

      Toast t = new Toast(context);
      t.setDuration(LENGTH);
      t.setView(toast);
      t.show();
   }

   public static void makeToast(Context context, String message, String STATE_COLOR, int LENGTH)
   {
      View toast = View.inflate(context, R.layout.toaster_customized, null);
      toast.setBackgroundResource(R.drawable.rounded_rectangle);
      toast.findViewById(R.id.Holder).getBackground().setColorFilter(Color.parseColor(STATE_COLOR), PorterDuff.Mode.SRC_IN);

      TextView textView = toast.findViewById(R.id.Message);
      textView.setText(message);

      Toast t = new Toast(context);
      t.setDuration(LENGTH);
      t.setView(toast);
      t.show();
   }

   public static void makeToast(Context context, int stringResId, String STATE_COLOR, int LENGTH)
   {
      View toast = View.inflate(context, R.layout.toaster_customized, null);
      toast.setBackgroundResource(R.drawable.rounded_rectangle);
      toast.findViewById(R.id.Holder).getBackground().setColorFilter(Color.parseColor(STATE_COLOR), PorterDuff.Mode.SRC_IN);

      TextView textView = toast.findViewById(R.id.Message);
      textView.setText(stringResId);

      Toast t = new Toast(context);
      t.setDuration(LENGTH);
      t.setView(toast);
      t.show();
   }

   public static void positionToast(Toast toast, View view, Window window, int offsetX, int offsetY)
   {
      //Global visible rect
      Rect visibleWindowFrame = new Rect();
      window.getDecorView().getWindowVisibleDisplayFrame(visibleWindowFrame);

      //Get the view's location in its window
      int[] viewLocationOnScreen = new int[2];
      view.getLocationInWindow(viewLocationOnScreen);

      int screenX = viewLocationOnScreen[0] - visibleWindowFrame.left;
      int screenY = viewLocationOnScreen[1] - visibleWindowFrame.top;

      DisplayMetrics metrics = new DisplayMetrics();

      window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int measureWidthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
      int measureHeightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);

      toast.getView().measure(measureWidthSpec, measureHeightSpec);

      int toastMeasureWidth = toast.getView().getMeasuredWidth();

      //Centre the toast horizontally under the view
      int toastOffsetX = (view.getWidth() - toastMeasureWidth) / 2 + screenX + offsetX;
      int toastOffsetY = view.getHeight() + screenY + offsetY;

      toast.setGravity(Gravity.TOP|Gravity.LEFT, toastOffsetX, toastOffsetY);
   }

   public static void makeToastAboveButton(Context context, View anchorView, String message, int LENGTH)
   {
      View toast = View.inflate(context, R.layout.toaster_thinking, null);

      TextView textView = toast.findViewById(R.id.Message);
      textView.setText(message);

      Toast t = new Toast(context);
      t.setDuration(LENGTH);
      t.setView(toast);
      t.setGravity(Gravity.TOP|Gravity.LEFT, (int) anchorView.getX(), (int) anchorView.getY() - anchorView.getHeight() - AppConfiguration.getStatusBarHeight(context));
      t.show();
   }
}
