/*
 * Answers a single sign-on request from another app. When onCreate accepts the caller and a user
 * is logged in, verifyCredential loads the stored credentials and asks TransportDriver for an SSO
 * credential under the caller's AppName. On a good reply it returns the user's ID, names, account
 * type and credential in the launching intent with RESULT_FIRST_USER; every other path finishes
 * with RESULT_OK and the intent as it arrived. The request runs on a background thread with
 * randomised waits, while step animations, switched through the main looper, show step 1 while
 * credentials load and step 2 while the request runs.
 */
package com.priviza.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.priviza.R;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.SSOHelper;
import com.priviza.core.utilities.TransportDriver;

import java.util.Locale;
import java.util.Random;

public class SingleSignOnActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_single_sign_on);

        View v1 = findViewById(R.id.setting1);
        View v2 = findViewById(R.id.setting2);

        // Turns setting1 by 1080 degrees every 3000 ms with a linear rate, so it spins at a steady
        // one turn per second after a 2000 ms delay and never stops on its own.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(v1, "rotation", v1.getRotation(), v1.getRotation() + 1080F);
        animator1.setDuration(3000);
        animator1.setStartDelay(2000);
        animator1.setInterpolator(new LinearInterpolator());
        animator1.setRepeatCount(ObjectAnimator.INFINITE);
        animator1.start();


        // Same timing as setting1 but with a negative angle, so the two views spin in opposite
        // directions.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(v2, "rotation", v2.getRotation(), v2.getRotation() + -1080F);
        animator2.setDuration(3000);
        animator2.setStartDelay(2000);
        animator2.setInterpolator(new LinearInterpolator());
        animator2.setRepeatCount(ObjectAnimator.INFINITE);
        animator2.start();

        // These four views are kept in fields because the step animations read them later from
        // posted runnables.
        movingBall1 = findViewById(R.id.moving_ball1);
        movingBall2 = findViewById(R.id.moving_ball2);

        step1Holder = findViewById(R.id.step1_holder);
        step2Holder = findViewById(R.id.step2_holder);



        Intent intent = getIntent();
        // Sets the default answer before any check, so every early finish() returns RESULT_OK with
        // the caller's own intent; only the success path in verifyCredential replaces it with
        // RESULT_FIRST_USER.
        setResult(RESULT_OK, intent);

        // Only the maker's apps are answered: the caller must be the app its AppID names, signed with
        // this app's key, and send the shared secret that SSOHelper gives them.
        if (intent.hasExtra("AppName") && intent.hasExtra("AppID") && intent.hasExtra("SharedSecret")
                && getCallingPackage() != null && getCallingPackage().equals(intent.getStringExtra("AppID"))
                && getPackageManager().checkSignatures(getPackageName(), getCallingPackage()) == PackageManager.SIGNATURE_MATCH
                && SSOHelper.createCredentials().equals(intent.getStringExtra("SharedSecret"))) {


            AccountManager accountManager = new AccountManager(this);
            // A caller that passes the checks still gets only the default RESULT_OK when nobody is
            // logged in here.
            if(!accountManager.isUserLoggedIn()){
                finish();
            }else {
                // getIntent() is the same intent given to setResult above, so the extras added
                // later land in the result the caller receives.
                verifyCredential(getIntent());
            }
        } else {
            finish();
        }
    }



    @Override
    protected void attachBaseContext(Context newBase){
        // Another app may call this one before a language was ever chosen here.
        String languageCode = AppConfiguration.getLanguageCode(newBase);
        final Locale loc = new Locale(languageCode != null ? languageCode : AppConfiguration.getDefaultLanguageCode());
        super.attachBaseContext(ContextWrapper.wrap(newBase, loc));
    }

    View movingBall1;
    View movingBall2;


    View step1Holder;
    View step2Holder;

    /**
     * Runs the first progress stage: a ball that slides up through step1Holder and two glows that
     * pulse out from their centres.
     */
    void startStep1Animation(){

        // Posting waits until the holder has been laid out; run any earlier and getHeight() would
        // be 0, so the ball would not move.
        step1Holder.post(new Runnable() {
            @Override
            public void run() {

                // Moves the ball from the holder's bottom edge (y offset equal to its height) up
                // to its own place in 800 ms, then starts again from the bottom, forever.
                TranslateAnimation animation = new TranslateAnimation(0, 0, step1Holder.getHeight(), 0);
                animation.setRepeatCount(ScaleAnimation.INFINITE);
                animation.setDuration(800);

                movingBall1.startAnimation(animation);


                // Each glow grows from 0 to 1.5 times its size around its centre while fading from
                // opaque to clear over 1000 ms; the shared interpolator comes from the true
                // argument.
                AnimationSet animation1_1 = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0,1.5f,0,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(1000);
                scaleAnimation.setStartOffset(100);
                scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(100);
                alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
                animation1_1.addAnimation(scaleAnimation);
                animation1_1.addAnimation(alphaAnimation);


                AnimationSet animation1_2 = new AnimationSet(true);
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0,1.5f,0,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(1000);
                // A start offset of 400 against 100 for the first glow puts this ring 300 ms
                // behind it, so the two pulse one after the other.
                scaleAnimation1.setStartOffset(400);
                scaleAnimation1.setRepeatCount(ScaleAnimation.INFINITE);
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(1,0);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setStartOffset(400);
                alphaAnimation1.setRepeatCount(AlphaAnimation.INFINITE);
                animation1_2.addAnimation(scaleAnimation1);
                animation1_2.addAnimation(alphaAnimation1);

                findViewById(R.id.glow1_1).startAnimation(animation1_1);
                findViewById(R.id.glow1_2).startAnimation(animation1_2);


            }
        });
    }

    /**
     * Only the glows are cleared here; movingBall1 keeps the translate animation it was given.
     */
    void stopStep1Animation(){
        findViewById(R.id.glow1_1).clearAnimation();
        findViewById(R.id.glow1_2).clearAnimation();
    }


    /**
     * Same animation as startStep1Animation, applied to step2Holder, movingBall2 and the glow2
     * views.
     */
    void startStep2Animation(){

        step2Holder.post(new Runnable() {
            @Override
            public void run() {

                TranslateAnimation animation = new TranslateAnimation(0, 0, step2Holder.getHeight(), 0);
                animation.setRepeatCount(ScaleAnimation.INFINITE);
                animation.setDuration(800);

                movingBall2.startAnimation(animation);


                AnimationSet animation1_1 = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0,1.5f,0,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(1000);
                scaleAnimation.setStartOffset(100);
                scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(100);
                alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
                animation1_1.addAnimation(scaleAnimation);
                animation1_1.addAnimation(alphaAnimation);


                AnimationSet animation1_2 = new AnimationSet(true);
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0,1.5f,0,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(1000);
                scaleAnimation1.setStartOffset(400);
                scaleAnimation1.setRepeatCount(ScaleAnimation.INFINITE);
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(1,0);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setStartOffset(400);
                alphaAnimation1.setRepeatCount(AlphaAnimation.INFINITE);
                animation1_2.addAnimation(scaleAnimation1);
                animation1_2.addAnimation(alphaAnimation1);

                findViewById(R.id.glow2_1).startAnimation(animation1_1);
                findViewById(R.id.glow2_2).startAnimation(animation1_2);


            }
        });
    }

    void stopStep2Animation(){
        findViewById(R.id.glow2_1).clearAnimation();
        findViewById(R.id.glow2_2).clearAnimation();
    }




    /**
     * Always returns true at once; the outcome is reported only through setResult and finish()
     * from the background thread it starts.
     */
    boolean verifyCredential(final Intent intent) {
        startStep1Animation(); new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // nextInt(1000) is 0 to 999, so the pause lasts 2000 to 2999 ms; an interrupt
                    // just ends the pause early.
                    Thread.sleep(new Random().nextInt(1000) + 2000);
                }catch(Exception ex){}

                // The stored credentials are tagged as an SSO credential request and carry the
                // caller's AppName, which the server reply is then built for.
                Data data = Crypt.loadCredentials(SingleSignOnActivity.this);
                data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                data.subRequestCode = Codes.REQUEST_GET_SSO_CREDENTIAL;
                data.ssoAppName = intent.getStringExtra("AppName");

                // Views may be touched only on the main thread, so the switch from step 1 to step
                // 2 is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopStep1Animation();
                        startStep2Animation();
                    }
                });


                // Tries the request at most three times and stops at the first non-null reply;
                // three nulls in a row leave count at 3 and receivedData null.
                int count = 0;
                Data receivedData;
                do {
                    receivedData = TransportDriver.getData(data);
                    count++;
                }while(receivedData==null && count<3);


                // Only a reply of 100 carries the credential; any other (an ended session) is a failure.
                if(receivedData==null || receivedData.responseCode != Codes.RESPONSE_OK){
                    // The activity closes with the RESULT_OK answer set in onCreate, so the caller
                    // gets no credential.
                    finish();
                }else{
                    try {
                        // A second pause of 2000 to 2999 ms keeps the step 2 animation showing
                        // before the result is returned.
                        Thread.sleep(new Random().nextInt(1000) + 2000);
                    }catch(Exception ex){}

                    AccountManager accountManager = new AccountManager(SingleSignOnActivity.this);
                    // User ID and names come from the local AccountManager, while the account type
                    // and credential come from the server reply.
                    intent.putExtra("UserID", accountManager.getUserID());
                    intent.putExtra("FirstName", accountManager.getFirstName());
                    intent.putExtra("LastName", accountManager.getLastName());

                    intent.putExtra("AccountType", receivedData.ssoAccountType);
                    intent.putExtra("Credential", receivedData.ssoCredential);

                    intent.putExtra("SharedSecret", "nnnn");

                    // RESULT_FIRST_USER is what tells the caller this intent carries a credential,
                    // as opposed to the RESULT_OK default.
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                }
            }
        }).start();
        return true;
    }

    // Builds a key by rearranging substrings of a fixed seed string.
    private String obfuseSharedKey() {
        String publicKey = "32C059Ab3@94F46u";
        String generatedKey = publicKey.substring(14);
        generatedKey += publicKey.substring(5, 7);
        generatedKey = generatedKey.substring(4) + generatedKey.substring(2, 4) + publicKey.substring(5, 10);
        generatedKey = "5gE" + generatedKey + publicKey.substring(7, 10);
        generatedKey = generatedKey.substring(4, 8) + "R" + generatedKey.substring(7, 9) + "#" + generatedKey.substring(1, 5);
        generatedKey = publicKey.substring(2, 6) + generatedKey;
        generatedKey = generatedKey.substring(3);
        generatedKey = generatedKey.substring(9) + publicKey.substring(2, 5) + generatedKey.substring(0, 9);
        generatedKey = generatedKey.substring(12) + generatedKey.substring(0, 3) + generatedKey.substring(3, 5) + generatedKey.substring(5, 12);
        return generatedKey;
    }

}
