package com.priviza.core.utilities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.priviza.R;

public class RippleBackground
{

    private static void initializeBackground(Context context, final FrameLayout PortalView)
    {
        if (PortalView.findViewById(R.id.background) == null)
        {
                ShapeDrawable background = new ShapeDrawable(new OvalShape());
                background.setIntrinsicHeight(Utilities.GetPx(context, 10));
                background.setIntrinsicWidth(Utilities.GetPx(context, 10));

                final ImageView backgroundImage = new ImageView(context);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                backgroundImage.setLayoutParams(layoutParams);
                backgroundImage.setId(R.id.background);
                backgroundImage.setImageDrawable(background);
                backgroundImage.setColorFilter(Color.parseColor("#B9" + PortalView.getTag()), PorterDuff.Mode.SRC_IN);
                backgroundImage.setAlpha(0f);

                PortalView.addView(backgroundImage, 0);
        }
    }

    public static void onTouch(final Context context, final FrameLayout PortalView, MotionEvent event)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if(PortalView.findViewById(R.id.background) == null)
                initializeBackground(context, PortalView);

            ImageView background = PortalView.findViewById(R.id.background);

            int Height = PortalView.getMeasuredHeight();
            int Width = PortalView.getMeasuredWidth();
            int x = (int) event.getX();
            int y = (int) event.getY();

            if (background.getTag() == null)
                background.setTag("");

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) background.getLayoutParams();
                layoutParams.topMargin = (int) (event.getY() - background.getHeight());
                layoutParams.leftMargin = (int) (event.getX() - background.getWidth());
                background.setLayoutParams(layoutParams);
                rippleBackground(background);
            }

            if (background.getTag() != null && !background.getTag().equals("hiding") && (x < 0 || x > Width || y < 0 || y > Height))
                cleanBackground(background);

            if (event.getAction() == MotionEvent.ACTION_UP)
                cleanBackground(background);
        }
    }

    static void rippleBackground(final View view)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();

        Animation zoom = new ScaleAnimation(0, 100, 0, 100, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        zoom.setDuration(700);

        zoom.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                view.setScaleX(1);
                view.setScaleY(1);
                view.setTag("not hiding");
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setScaleX(100);
                view.setScaleY(100);
            }

        });

        view.startAnimation(zoom);
    }

    private static void cleanBackground(final View view)
    {
        view.setTag("hiding");

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(300);
        animator.start();
    }
}
