/*
 * Shows a swipe-refreshable list of app offers read from the "Orders" array of the server's
 * app_responce.php JSON, with each row's icon loaded in the background. onCreateView starts a
 * plain thread for the first load, and a pull gesture runs NewDataTask for later loads. Both paths
 * parse every row into a list of their own, then on the UI thread replace the contents of arr_apps
 * and set a fresh VehicleAdapter on the list. VehicleAdapter binds each row, starts an
 * ImageDownloaderTask for its icon and opens AppDetailScreen on a tap. Icons pass through the
 * fragment's single ImageDownloader, which downloadBitmap fills and the loads clear.
 */
package com.ixrovia;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshableListViewActivity extends Fragment  {


    /**
     * Shared by every ImageDownloaderTask through downloadBitmap, because that inner task class
     * reaches the fragment's field. It is made in onCreate rather than onCreateView, so one
     * instance serves every view this fragment builds.
     */
    private ImageDownloader idm;

    private ListView mListView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ArrayList<String> mItems;

    ArrayList<String> arr_cars = new ArrayList<>();

    /**
     * The rows the list shows. Each load changes this list in place rather than assigning a new
     * one, because VehicleAdapter.getCount reads its size through the fragment and not through the
     * adapter's own reference.
     */
    ArrayList<App> arr_apps = new ArrayList<>();

    private String deviceId;

    /**
     * Replaced by each successful load rather than updated, so a finished load always binds
     * against a fresh adapter and a reset lastPosition.
     */
    VehicleAdapter myadapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance, before any onCreateView, so idm is never null when the
        // first load or a row's icon task uses it.
        idm = new ImageDownloader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView can run again on the same fragment instance. The new view starts with no
        // rows until a load below puts its own in.
        arr_apps.clear();

         deviceId =  Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        View rootView = inflater.inflate(R.layout.main, container, false);


        ImageView likeus = (ImageView) rootView.findViewById(R.id.likeusbutton);


        likeus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    // Tries an app-specific page URI first. startActivity throws when no installed
                    // app handles that scheme, and the catch then opens the web page instead,
                    // which any browser can handle.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000"));
                    startActivity(intent);

                }

                catch (Exception e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/ExamplePage")));
                }
            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The refresh spinner cycles through these three colours in the order given.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Only allow pull-to-refresh when the list is scrolled to the top.
                int topRowVerticalPosition =
                        (mListView == null || mListView.getChildCount() == 0) ?
                                0 : mListView.getChildAt(0).getTop();

                // An empty list counts as being at the top (0). A first visible row other than the
                // list's first, or one drawn partly above the edge, for example at top -12 px,
                // disables the refresh gesture so that scrolling up does not trigger it.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });


        // The first load runs on a plain thread instead of NewDataTask, so no refresh spinner
        // shows for it. Any failure here, whether the request, a null response reaching trim(), a
        // JSON error or a missing key, is printed by the catch below, and the list keeps the empty
        // arr_apps cleared above.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    final String data =  ConnectionUtil.getData(Constants.baseUrl + "app_responce.php");


                    JSONObject parentObj = new JSONObject(data.trim());

                    // getJSONArray throws if the object has no "Orders" key or it is not an array,
                    // which ends the load in the catch.
                    JSONArray jsonArray = parentObj.getJSONArray("Orders");

                    // Rows are parsed into a list of this load's own; the UI thread puts them in
                    // arr_apps, which only that thread changes.
                    final ArrayList<App> loaded = new ArrayList<>();

                    // Every row must carry all sixteen string keys. getString throws on any
                    // missing key, and because the catch sits outside the loop, one bad row drops
                    // the whole load, not just that row.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        App app = new App(  jsonArray.getJSONObject(i).getString("app_id"),
                                jsonArray.getJSONObject(i).getString("app_name"),
                                jsonArray.getJSONObject(i).getString("app_icon"),
                                jsonArray.getJSONObject(i).getString("app_size_cat"),
                                jsonArray.getJSONObject(i).getString("app_desc"),
                                jsonArray.getJSONObject(i).getString("offer_details"),
                                jsonArray.getJSONObject(i).getString("app_url"),
                                jsonArray.getJSONObject(i).getString("platform"),
                                jsonArray.getJSONObject(i).getString("priorty"),
                                jsonArray.getJSONObject(i).getString("app_payin"),
                                jsonArray.getJSONObject(i).getString("app_payout"),
                                jsonArray.getJSONObject(i).getString("app_status"),
                                jsonArray.getJSONObject(i).getString("geo"),
                                jsonArray.getJSONObject(i).getString("api_key"),
                                jsonArray.getJSONObject(i).getString("network_id"),
                                jsonArray.getJSONObject(i).getString("pack_name")
                        );

                        loaded.add(app);

                    }

                    // Views and arr_apps may only be touched on the UI thread, so the parsed list
                    // is handed over here instead of being applied from the worker thread.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {

                            // Clearing and refilling the same list keeps the adapter's apps, which
                            // is this very list, and the count from getCount equal.
                            arr_apps.clear();
                            arr_apps.addAll(loaded);

                            myadapter = new VehicleAdapter(getActivity(), arr_apps);

                            idm.clearCache();

                            mListView.setSelector(R.drawable.list_selector);

                            mListView.setAdapter(myadapter);
                        }
                    });



                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

        // Each pull starts a new NewDataTask. Its onPostExecute stops the spinner after both
        // failed and successful refreshes.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        new NewDataTask().execute();
                    }
                }
        );


        return rootView;
    }


    /**
     * Loads one row's icon off the UI thread and puts it on that row's ImageView when done. A null
     * result, from a failed download or a cancelled task, shows the default icon instead. Holding
     * the view weakly lets a discarded row be collected while its download is still running.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {

            // Use WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);

        }

        // Load the image from the cache or download it in background.
        @Override
        protected Bitmap doInBackground(String... params) {

            // A cache hit is returned directly. On a miss, downloadBitmap fetches the image and
            // stores it under its URL, so a later row asking for the same URL can skip the
            // network.
            return   (idm.getBitmapFromCache(params[0]) == null)?downloadBitmap(params[0]):idm.getBitmapFromCache(params[0]);

        }


        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {

                // Null once the row's view has been collected; then the result is simply dropped.
                ImageView imageView = imageViewReference.get();

                if (imageView != null) {

                    if (bitmap != null) {

                        imageView.setImageBitmap(bitmap);

                    } else {

                        // Reached for a cancelled task and for any download that produced no
                        // bitmap, such as a non-200 status or data BitmapFactory could not decode.
                        Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.default_app_icon);
                        imageView.setImageDrawable(placeholder);
                    }
                }
            }
        }


    }

    /**
     * Fetches url with HttpURLConnection on the caller's background thread and decodes the body
     * into a bitmap. It returns null for a status other than 200 and for any exception. A
     * successful decode is added to idm under the same url string that doInBackground uses for its
     * cache lookups.
     */
    private Bitmap downloadBitmap(String url) {

        HttpURLConnection urlConnection = null;

        Bitmap bitmap = null;

        try {

            URL uri = new URL(url);

            urlConnection = (HttpURLConnection) uri.openConnection();

            // getResponseCode sends the request and waits for the status. For example, a 404
            // returns null here, and the finally block still disconnects.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();

            if (inputStream != null) {
                // decodeStream returns null when the body is not an image it can decode.
                bitmap = BitmapFactory.decodeStream(inputStream);
                idm.addBitmapToCache(url, bitmap);
            }

        } catch (Exception e) {
            urlConnection.disconnect();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }


    /**
     * Runs the refresh. doInBackground fetches the JSON and returns the raw text, or an empty
     * string when the request or the JSON check fails. onPostExecute, on the UI thread, parses
     * that text into rows and stops the spinner.
     */
    private class NewDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            try{

                String data =  ConnectionUtil.getData(Constants.baseUrl + "app_responce.php");

                // Parsing here only checks that the body is a JSON object. A failure falls to the
                // empty catch and leads to the empty-string return, while the parsed object is
                // discarded and the text is parsed again in onPostExecute.
                JSONObject parentObj = new JSONObject(data.trim());

                if(parentObj != null) {
                    return data;
                }

            }
            catch(Exception e)
            {}



            return "";


        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result means the fetch or check failed. The list then keeps its current
            // rows and only the spinner is stopped.
            if(!result.equalsIgnoreCase(""))
            {

                try {

                    // The cache and arr_cars are cleared before parsing. arr_apps takes the new
                    // rows only once all of them have parsed, so a bad answer keeps the old ones.
                    idm.clearCache();

                    arr_cars.clear();

                    JSONObject parentObj = new JSONObject(result.trim());

                    JSONArray jsonArray = parentObj.getJSONArray("Orders");

                    final ArrayList<App> loaded = new ArrayList<>();

                    // As in the first load, a missing key in any row throws and lands in the empty
                    // catch, so a partial answer never reaches arr_apps.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        App app = new App(  jsonArray.getJSONObject(i).getString("app_id"),
                                jsonArray.getJSONObject(i).getString("app_name"),
                                jsonArray.getJSONObject(i).getString("app_icon"),
                                jsonArray.getJSONObject(i).getString("app_size_cat"),
                                jsonArray.getJSONObject(i).getString("app_desc"),
                                jsonArray.getJSONObject(i).getString("offer_details"),
                                jsonArray.getJSONObject(i).getString("app_url"),
                                jsonArray.getJSONObject(i).getString("platform"),
                                jsonArray.getJSONObject(i).getString("priorty"),
                                jsonArray.getJSONObject(i).getString("app_payin"),
                                jsonArray.getJSONObject(i).getString("app_payout"),
                                jsonArray.getJSONObject(i).getString("app_status"),
                                jsonArray.getJSONObject(i).getString("geo"),
                                jsonArray.getJSONObject(i).getString("api_key"),
                                jsonArray.getJSONObject(i).getString("network_id"),
                                jsonArray.getJSONObject(i).getString("pack_name")
                        );

                        loaded.add(app);

                    }

                    // onPostExecute already runs on the UI thread, and runOnUiThread runs the
                    // Runnable immediately there. The new adapter is therefore set before
                    // setRefreshing below hides the spinner.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {

                            arr_apps.clear();
                            arr_apps.addAll(loaded);

                            myadapter = new VehicleAdapter(getActivity(), arr_apps);

                            mListView.setSelector(R.drawable.list_selector);

                            mListView.setAdapter(myadapter);
                        }
                    });

                }
                catch(Exception e)
                {}


            }

            // Sits outside the if and the try, so the spinner stops whether the refresh succeeded,
            // failed the check, or failed while parsing.
            mSwipeRefreshLayout.setRefreshing(false);

            super.onPostExecute(result);

        }
    }


    /**
     * Binds App rows to list_item views through a ViewHolder kept in each view's tag, and wires
     * the row's two tap targets to AppDetailScreen. It reads row data from apps but takes its
     * count from the fragment's arr_apps.
     */
    public class VehicleAdapter  extends BaseAdapter {


        /**
         * The position bound most recently. It starts at -1, so the first bind counts as moving
         * down the list. For example, binding 5 after 4 plays push_up_in, while binding 3 after 8
         * plays push_down.
         */
        private int lastPosition = -1;
        ArrayList<App> apps;
        public Activity context;
        public LayoutInflater inflater;
        public String[] title;
        public String[] description;

        public ImageDownloader idm;


        public VehicleAdapter(Activity context,ArrayList<App> apps)
        {
            this.apps =apps;
            this.context = context;

            inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            idm = new ImageDownloader();

        }

        public ArrayList<App> getApps() {
            return apps;
        }

        public void setApps(ArrayList<App> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            // The count comes from the fragment's arr_apps, not from this.apps. Both load paths pass
            // arr_apps in, which keeps the two equal.
            return RefreshableListViewActivity.this.arr_apps.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null and 0 below, so callers must read rows from this.apps by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            VehicleAdapter.ViewHolder holder ;

            // Views are inflated and looked up only for a new row. A recycled view reuses the
            // holder from its tag, so every field below must be set on each bind, or the view
            // keeps the previous app's value.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imageView);
                holder.priority = (ImageView) convertView.findViewById(R.id.imageView2);
                holder.txtName = (TextView) convertView.findViewById(R.id.textView);
                holder.txtSize = (TextView) convertView.findViewById(R.id.textView1);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.textView2);
                holder.app_incent = (TextView) convertView.findViewById(R.id.textView3);

                holder.btn = (Button)convertView.findViewById(R.id.button);
                holder.row = (RelativeLayout) convertView.findViewById(R.id.lineItem);
                holder.install = (LinearLayout) convertView.findViewById(R.id.installurl);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // R.drawable.default_app_icon is a placeholder until the icon is loaded.
            holder.image.setImageResource(R.drawable.default_app_icon);


            // The icon URL is baseUrl followed by the app's icon path. Each bind cancels the row's
            // previous task, which would set another app's icon, and starts a new one.
            if (holder.task != null) {
                holder.task.cancel(true);
            }
            holder.task = new ImageDownloaderTask(holder.image);
            holder.task.execute(Constants.baseUrl  + apps.get(position).getIcon());

            // position runs from 0 to getCount() - 1, which is valid in apps because apps and
            // arr_apps are the same list.
            holder.txtName.setText(apps.get(position).getApp_name());
            holder.txtSize.setText(apps.get(position).getApp_size());
            holder.txtDesc.setText(apps.get(position).getOffer_desc());
            // The button shows the bare payout, while the text view below shows it after the
            // R.string.Rs prefix.
            holder.btn.setText( apps.get(position).getApp_payout());

            holder.app_incent.setText(getResources().getString(R.string.Rs) + apps.get(position).getApp_payout());


            // "1" (hot) and "2" (new1) set a badge, and "3" clears the one a recycled row may
            // still show. Any other value leaves the badge image as it is.
            if(apps.get(position).getPriority().equalsIgnoreCase("1"))
            {
                holder.priority.setImageResource(R.drawable.hot);
            }
            else if(apps.get(position).getPriority().equalsIgnoreCase("2"))
            {
                holder.priority.setImageResource(R.drawable.new1);
            }
            else if(apps.get(position).getPriority().equalsIgnoreCase("3"))
            {
                holder.priority.setImageDrawable(null);
            }


            // Each bind sets a new listener that captures this position, replacing the one a
            // recycled view carried. This path also copies "account" and "mobile" from the hosting
            // activity's intent extras into the bundle, while the whole-row tap below sends only
            // the app.
            holder.install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    App app = apps.get(position);

                    Intent intent = new Intent(  getActivity().getApplicationContext(),AppDetailScreen.class);

                    Bundle bundle = new Bundle();

                    // App goes through putSerializable, so AppDetailScreen receives a serialized
                    // copy rather than this list's object.
                    bundle.putSerializable("app",app);

                    bundle.putString("account",getActivity().getIntent().getExtras().getString("account"));
                    bundle.putString("mobile",getActivity().getIntent().getExtras().getString("mobile"));


                    intent.putExtras(bundle);


                    // The fade_in and fade_out animations run as the transition when
                    // AppDetailScreen opens.
                    Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.fade_in, R.anim.fade_out).toBundle();
                    getActivity().startActivity(intent, bndlanimation);

                }
            });


            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    App app = apps.get(position);

                    Intent intent = new Intent(  getActivity().getApplicationContext(),AppDetailScreen.class);

                    Bundle bundle = new Bundle();

                    bundle.putSerializable("app",app);
                    intent.putExtras(bundle);


                    Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.fade_in, R.anim.fade_out).toBundle();
                    getActivity().startActivity(intent, bndlanimation);

                }
            });


            // Every bind, whether of a new or a recycled view, restarts the slide animation in the
            // direction chosen from lastPosition.
            Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), (position > lastPosition) ? R.anim.push_up_in : R.anim.push_down);
            convertView.startAnimation(animation);
            lastPosition = position;
            return convertView;
        }


        /**
         * Holds one row's views and the icon task last started for them, so the next bind of the
         * same recycled view can cancel that task.
         */
        public class ViewHolder{
            ImageView image;
            ImageView priority;
            TextView txtName;
            TextView txtSize;
            TextView txtDesc;

            TextView app_incent;
            Button btn;

            RelativeLayout row;

            LinearLayout install;

            ImageDownloaderTask task;
        }

    }


    /**
     * Walks the view tree depth first and sets mFont on every TextView it finds, which includes
     * subclasses such as Button. A null container or font returns without changing anything. Views
     * that are neither TextView nor ViewGroup are skipped.
     */
    public static final void setAppFont(ViewGroup mContainer, Typeface mFont)
    {

        if (mContainer == null || mFont == null) return;

        final int mCount = mContainer.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < mCount; ++i)
        {
            final View mChild = mContainer.getChildAt(i);


            if (mChild instanceof TextView)
            {
                // Set the font if it is a TextView.
                ((TextView) mChild).setTypeface(mFont);
            }


            else if (mChild instanceof ViewGroup)
            {
                // Recursively attempt another ViewGroup.
                setAppFont((ViewGroup) mChild, mFont);
            }
        }
    }


}
