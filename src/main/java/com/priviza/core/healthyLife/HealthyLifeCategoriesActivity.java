/*
 * Shows one article category of the healthy-life section: a pager of up to five cached cover
 * articles that advances on its own, above a list of cached articles that grows as the user
 * scrolls to its end. Everything is read first from ArticleCacheManager. When the cache lacks list
 * rows, covers, titles or images, a background thread asks the manager to fetch them and then
 * re-reads the cache on the UI thread. The category ID comes in as an intent extra and filters the
 * pager, the list and the heading. Lifecycle callbacks set canSlide and destroyed, and the slider
 * thread reads both to pause and to stop.
 */
package com.priviza.core.healthyLife;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Article;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ArticleCacheManager;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.MappingManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HealthyLifeCategoriesActivity extends AppCompatActivity {

    private Toolbar toolbar;
    RecyclerView articlesRecycler;
    ArticlesAdapter recyclerAdapter;
    /**
     * Guards lazyLoadArticles so only one page load runs at a time; it is cleared when a load
     * starts and set again when cached rows are added or the fetch thread ends.
     */
    boolean canLoadArticles = true;
    SharedPreferences preferences;

    /**
     * Filters the pager, the list and the heading; it stays 0 when the ArticleCategory extra is
     * absent.
     */
    private int categoryID;

    ViewPager viewPager;
    CustomPagerAdapter adapter;
    Thread sliderThread;
    /**
     * Read by the slider on the UI thread. It is false while the screen is paused or while the
     * user drags the pager, so an automatic step never fights a drag.
     */
    boolean canSlide;
    /**
     * Together with isFinishing, this ends the slider loop.
     */
    boolean destroyed;

    ArticleCacheManager articleCacheManager;
    MappingManager mappingManager;
    TextView selectedCategoriesTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_article_category);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.healthy_life));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppConfiguration.setToolbarFont(this, toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            categoryID = intent.getIntExtra("ArticleCategory", 0);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        viewPager = findViewById(R.id.viewPager);
        selectedCategoriesTitle = findViewById(R.id.selected_category);

        mappingManager = new MappingManager(this);
        articleCacheManager = new ArticleCacheManager(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        articlesRecycler = findViewById(R.id.ArticlesRecycler);
        articlesRecycler.setLayoutManager(layoutManager);
        articlesRecycler.setHasFixedSize(true);
        articlesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last row is on screen once the child count plus the first visible position
                // reaches the item count. With 5 rows shown from position 15 of 20, 5 + 15 >= 20
                // triggers a load. The check fires on every scroll event, so lazyLoadArticles
                // relies on canLoadArticles to drop repeats.
                if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount())
                    lazyLoadArticles();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) {}
            @Override public void onPageScrollStateChanged(int state) {
                // pause auto-sliding while the user drags, resume when idle
                if (state == ViewPager.SCROLL_STATE_DRAGGING) canSlide = false;
                if (state == ViewPager.SCROLL_STATE_IDLE) canSlide = true;
            }
        });

        // recyclerAdapter must exist before lazyLoadArticles runs, because that method reads the
        // adapter's item count.
        loadRecyclerCachedArticles();

        setCachedHome();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Opening a category clears the new-article notification.
        notificationManager.cancel(Codes.NOTIFICATION_ID_NEW_ARTICLE);
        setNoConnectionBarNotification();

        String language = AppConfiguration.getLanguageCode(this);
        Map<Long, String> articleCategories = mappingManager.getArticleCategoriesMap(language);
        // The heading joins the localized prefix with the category name in the current language.
        // The ID is widened to long because the map keys are Long.
        selectedCategoriesTitle.setText(getString(R.string.contents_of) + " " + articleCategories.get((long)categoryID));

        Bundle bundle = new Bundle();
        bundle.putLong("category_id", categoryID);
        Events.log(this, "open_healthy_life_categories", bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        canSlide = true;
        // The toolbar background is fully opaque while the screen is visible and made transparent
        // in onPause.
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    public void onPause() {
        toolbar.getBackground().setAlpha(0);
        canSlide = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the slider also when a configuration change destroys the screen without
        // finishing it.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource string this screen loads, including the title
        // and heading, comes in the language saved in AppConfiguration.
        Locale currentLocale = new Locale(AppConfiguration.getLanguageCode(base));
        Context ctx = ContextWrapper.wrap(base, currentLocale);
        super.attachBaseContext(ctx);
    }


    /**
     * Appends the next page of up to 15 articles of this category, taken from the cache when
     * possible and otherwise fetched on a worker thread.
     */
    void lazyLoadArticles(){
        if (!canLoadArticles) return;
        canLoadArticles = false;

        final Data data = new Data(this);
        // The range starts one before the current row count, so with 20 rows shown the next
        // request starts at 19.
        data.startWith = recyclerAdapter.getItemCount()-1;
        data.limitBy = 15;
        data.article = new Article();
        data.article.categories = new ArrayList<>();
        data.articleCategories = new ArrayList<>();
        data.articleCategories.add((long)categoryID);

        // When the cache already holds rows for that range, they are added at once and the flag is
        // freed. The range is read twice, once to test it and once to add it.
        if (articleCacheManager.getCachedArticlesWithinRange(data).size() > 0) {
            recyclerAdapter.addCollection(articleCacheManager.getCachedArticlesWithinRange(data));
            canLoadArticles = true;
        } else {
            // Otherwise the fetch runs off the UI thread, and on success the freshly cached range
            // is added on the UI thread. On failure the recursive call returns at once because the
            // flag is still false, so no retry happens until a later scroll after the flag resets.
            new Thread(() -> {
                if (articleCacheManager.cacheArticlesWithinRange(data, true))
                    runOnUiThread(() -> recyclerAdapter.addCollection(articleCacheManager.getCachedArticlesWithinRange(data)));
                else
                    lazyLoadArticles();
                // Set on the UI thread after the page is added, so no scroll meanwhile loads the
                // same page again.
                runOnUiThread(() -> canLoadArticles = true);
            }).start();
        }
    }

    /**
     * Fills the pager from up to five cached articles of the category. With none cached, it
     * fetches the latest articles and, on success, runs again to read them.
     */
    private void setCachedHome() {
        List<Data> preview = articleCacheManager.getCachedArticles(categoryID, 5);

        if (preview.size() == 0){
            cacheHome();
        } else {

            adapter = new CustomPagerAdapter(this);
            for (Data item : preview) {
                adapter.resources.add(item);
                // Each cover is added before its details are checked, because setCachedArticle and
                // the fetches it starts look the cover up by its index in adapter.resources.
                setCachedArticle(adapter.resources.size()-1);
            }
            // The adapter is attached after all covers are in, so the page count is final when the
            // pager first asks for it. The invalidateCover calls made before this find no page
            // views and return, and instantiateItem draws the stored values instead.
            viewPager.setAdapter(adapter);

            if (sliderThread == null || sliderThread.isAlive())
                startSlider();
        }
    }

    /**
     * Copies the cached title and cover image of the article at coverIndex into its pager entry
     * and redraws that page. A missing title or cover starts a fetch, and if both are missing, two
     * fetches run side by side. Each successful fetch calls this method again, which re-reads the
     * cache for both values.
     */
    void setCachedArticle(final int coverIndex){

        Data cover = adapter.resources.get(coverIndex);
        Data data = articleCacheManager.getCachedArticle(cover.articleID);

        if (data.articleTitle != null) {
            cover.articleTitle = data.articleTitle;
            adapter.resources.set(coverIndex, cover);
            adapter.invalidateCover(coverIndex);
        } else cacheHomeContents(coverIndex);

        if (data.articleCover != null) {
            cover.articleCover = data.articleCover;
            adapter.resources.set(coverIndex, cover);
            adapter.invalidateCover(coverIndex);
        } else cacheHomeCover(coverIndex);

    }

    private void cacheHome(){
        new Thread(() -> {
            boolean opStatus = false;
            // Makes up to three attempts and stops at the first success; the result goes through a
            // final copy so the UI lambda can capture it.
            for (int retryCounter=0; retryCounter<3; retryCounter++) {
                opStatus = articleCacheManager.cacheLatestArticles();
                if (opStatus) break;
            }
            final boolean succeeded = opStatus;

            runOnUiThread(() -> {
                if (succeeded) setCachedHome();
                else setNoConnectionBarNotification();
            });

        }).start();
    }

    /**
     * Fetches the article content for the cover at coverIndex. The Data is read before the thread
     * starts, so the worker never reads adapter.resources.
     */
    private void cacheHomeContents(final int coverIndex){
        final Data cover = adapter.resources.get(coverIndex);
        new Thread(() -> {
            boolean opStatus = false;
            for (int retryCounter=0; retryCounter<3; retryCounter++) {
                opStatus = articleCacheManager.cacheArticleContent(cover.articleID);
                if (opStatus) break;
            }
            final boolean succeeded = opStatus;

            runOnUiThread(() -> {
                if (succeeded) setCachedArticle(coverIndex);
                else setNoConnectionBarNotification();
            });

        }).start();
    }

    /**
     * Follows the same retry pattern as cacheHomeContents, but for the cover image. Either fetch's
     * success re-enters setCachedArticle, which redraws whatever the cache then holds.
     */
    private void cacheHomeCover(final int coverIndex){
        final Data cover = adapter.resources.get(coverIndex);
        new Thread(() -> {
            boolean opStatus = false;
            for (int retryCounter=0; retryCounter<3; retryCounter++) {
                opStatus = articleCacheManager.cacheArticleCover(cover.articleID);
                if (opStatus) break;
            }
            final boolean succeeded = opStatus;

            runOnUiThread(() -> {
                if (succeeded) setCachedArticle(coverIndex);
                else setNoConnectionBarNotification();
            });
        }).start();
    }

    void setNoConnectionBarNotification(){
    }

    /**
     * Holds the cover Data in resources, indexed by page position. The activity adds and replaces
     * entries in that list and then asks for a redraw by position.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        List<Data> resources = new ArrayList<>();

        CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return resources.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View mainView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            // The tag lets invalidateCover(int) find this page later by position through
            // findViewWithTag.
            mainView.setTag("PagerItem" + position);

            invalidateCover(mainView, position);
            mainView.findViewById(R.id.Holder).setOnClickListener(v -> {
                Intent intent = new Intent(HealthyLifeCategoriesActivity.this, ArticleViewerActivity.class);
                // The Data is read when the page is clicked, so it carries any title or cover
                // filled in after the page was built.
                intent.putExtra("Data", resources.get(position));
                startActivity(intent);
            });

            container.addView(mainView);

            return mainView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((FrameLayout) object);
        }

        /**
         * Draws the title and cover from the stored Data onto a newly inflated page. Fields that
         * are still null are left as the layout has them, and the progress bar stays until a cover
         * exists.
         */
        public void invalidateCover(View mainView, int position){
            final Data data = resources.get(position);
            if (data.articleTitle != null) ((TextView) mainView.findViewById(R.id.title)).setText(data.articleTitle);
            if (data.articleCover != null) {
                final ImageView coverImage = mainView.findViewById(R.id.Cover);
                coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Posted so it runs after layout, when the image has a measured size.
                coverImage.post(() -> {
                    int width = coverImage.getMeasuredWidth();
                    int height = coverImage.getMeasuredHeight();
                    // A view that is not yet measured falls back to a width of 1280 and a 16:9
                    // height: 1280 * 9 / 16 = 720. A real width of 400 with a zero height gives
                    // 400 * 9 / 16 = 225.
                    if (width < 10) width = 1280;
                    if (height <= 10) height = (width * 9) / 16;
                    coverImage.setImageBitmap(ImageTools.createBitmap(data.articleCover, width, height));
                });
                mainView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }

        /**
         * Redraws an already built page after its Data changed. ViewPager keeps only the pages
         * near the current one, so the lookup can return null; that page is then drawn from
         * resources when it is next instantiated.
         */
        public void invalidateCover(int position){
            View mainView = viewPager.findViewWithTag("PagerItem" + position);
            if (mainView == null)
                return;
            final Data data = resources.get(position);
            if (data.articleTitle != null) ((TextView) mainView.findViewById(R.id.title)).setText(data.articleTitle);
            if (data.articleCover != null) {
                final ImageView coverImage = mainView.findViewById(R.id.Cover);
                coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                coverImage.post(() -> {
                    int width = coverImage.getMeasuredWidth();
                    int height = coverImage.getMeasuredHeight();
                    if (width < 10) width = 1280;
                    if (height <= 10) height = (width * 9) / 16;
                    coverImage.setImageBitmap(ImageTools.createBitmap(data.articleCover, width, height));
                });
                mainView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders a drawable resource at its intrinsic size into PNG bytes, optionally tinted with a
     * color string parsed by Color.parseColor. SRC_IN keeps the drawable's alpha and replaces its
     * colors. Returns null when the resource yields no drawable.
     */
    private byte[] GetResourceDrawableBytes(@DrawableRes int resourceId, String hexColor){
        byte[] output = null;
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resourceId, null);

        if (drawable != null){
            if (hexColor != null) drawable.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_IN);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            output = stream.toByteArray();
        }

        return output;
    }

    /**
     * Builds the list from the first 20 cached articles of the category and installs the adapter
     * that lazyLoadArticles later extends.
     */
    public void loadRecyclerCachedArticles() {

        Data data = new Data(this);
        data.startWith = 0;
        data.limitBy = 20;
        data.articleCategories = new ArrayList<>();
        data.articleCategories.add((long)categoryID);

        String language = AppConfiguration.getLanguageCode(this);
        Map<Long, String> articleCategories = mappingManager.getArticleCategoriesMap(language);

        List<Data> articles = articleCacheManager.getCachedArticlesWithinRange(data);
        recyclerAdapter = new ArticlesAdapter(HealthyLifeCategoriesActivity.this, articles, articleCategories, (article, tag, view) -> {
            // Only clicks tagged LAYOUT open the article; other tags the adapter reports are
            // ignored here.
            if (tag.equals("LAYOUT")) {
                Intent intent = new Intent(HealthyLifeCategoriesActivity.this, ArticleViewerActivity.class);
                intent.putExtra("Data", article);
                startActivity(intent);
            }
        });
        articlesRecycler.setAdapter(recyclerAdapter);

        // The loader is hidden even when the cache had no rows.
        findViewById(R.id.ContentLoaderProgressBar).setVisibility(View.GONE);
    }

    void startSlider(){
        // advance the cover pager every 4-8 seconds until the activity finishes or is destroyed
        new Thread(() -> {
            while (!isFinishing() && !destroyed){
                try {
                    // The sleep lasts 4000 to 7999 ms. The loop only checks isFinishing and
                    // destroyed after waking, so the thread can outlive the activity by up to one
                    // interval.
                    Thread.sleep(new Random().nextInt(4000)+4000);
                } catch (Exception e){ }

                // The worker thread changes the pager only through posts to the main looper,
                // because views may be changed only on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {

                    // Skips the step while the screen is paused or the user is dragging. The pager
                    // may also have no adapter yet when the slider starts.
                    if (viewPager != null && canSlide) {
                        if (viewPager.getAdapter() != null){

                            int coversCount = viewPager.getAdapter().getCount();
                            if (coversCount > 1){
                                int currentPosition = viewPager.getCurrentItem();
                                // Steps forward and wraps around: with 5 covers, position 4 goes
                                // back to 0, and a single cover never moves.
                                if (currentPosition < coversCount-1) currentPosition++;
                                else currentPosition = 0;
                                viewPager.setCurrentItem(currentPosition, true);
                            }
                        }
                    }
                });

            }
        }).start();

    }

}
