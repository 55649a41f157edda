/*
 * Shows one cached JPEG full screen in a zoomable TouchImageView, and closes itself when no image
 * id is given or the file does not exist.
 */
package com.priviza.core.premiumConsulting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.priviza.R;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.TouchImageView;
import com.priviza.core.utilities.crop.CropUtil;

import java.io.File;

public class ImageViewerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ViewGroup layout = findViewById(R.id.holder);
        TouchImageView touchImageView = new TouchImageView(this);
        touchImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (getIntent().getStringExtra("ImageID") != null) {
            // The "ImageID" extra names a file under the cache directory; e.g. id "42" reads
            // cacheDir/PremiumConsulting/42.jpg.
            File file = new File(getCacheDir(),"PremiumConsulting/" + getIntent().getStringExtra("ImageID") + ".jpg");
            if (file.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The EXIF rotation is applied so the picture shows upright, and the view is added
                // only after a bitmap is set.
                bitmap = ImageTools.rotateImage(bitmap, CropUtil.getExifRotation(file));
                touchImageView.setImageBitmap(bitmap);
                layout.addView(touchImageView);
            }else {
                // Finishing without adding a view, so nothing is shown.
                finish();
            }
        }else {
            finish();
        }
    }
}
