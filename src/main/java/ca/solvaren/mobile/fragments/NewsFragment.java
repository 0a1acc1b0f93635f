/*
 * Loads the cached "news" JSON through Cache.get, parses each entry with News.parse into a sorted
 * list, and adds one inflated row per item to the news_list layout. refresh shows a progress bar
 * first. When data is missing or cannot be parsed, it posts onFail through getView() so that
 * onFail runs on the view's UI thread. Tapping a row records it as viewed via Cache.view_news,
 * restyles the row, and opens a full-screen popup that renders the item's HTML in a WebView.
 */
package ca.solvaren.mobile.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.News;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends BaseFragment {

    /**
     * Items parsed from the latest cache response, kept in the order defined by News's compareTo
     * after sorting, and rebuilt on each ready callback.
     */
    private List<News> newsObjs;

    @Override
    protected void refresh() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject jsonObject) {
                // A null object and an empty object both count as no data, and the method returns
                // before newsObjs is touched.
                if (jsonObject == null || jsonObject.length() == 0) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });

                    return;
                }

                newsObjs = new ArrayList<>();

                try {
                    // getJSONArray throws JSONException when "news" is missing or is not an array,
                    // which leads to the same failure path as empty data.
                    JSONArray newsJSON = jsonObject.getJSONArray("news");
                    for (int i = 0; i < newsJSON.length(); i++) {
                        News news = News.parse(newsJSON.getJSONObject(i));
                        // Entries for which News.parse returns null are skipped, so the list can
                        // be shorter than the JSON array.
                        if (news != null) {
                            newsObjs.add(news);
                        }
                    }
                    Collections.sort(newsObjs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error returns before setContentView, so items parsed before the
                    // error are never shown.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                    return;
                }

                // The layout is set before news_list and no_news are looked up, because both ids
                // are found through getView() in this layout.
                setContentView(R.layout.activity_news);

                dismissProgressBar();

                if (newsObjs.size() > 0) {
                    LinearLayout newsList = (LinearLayout) getView().findViewById(R.id.news_list);
                    for (int index = 0; index < newsObjs.size(); index++) {
                        final News newsItem = newsObjs.get(index);

                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                        // The row is inflated with a null parent, so it gets explicit LayoutParams
                        // further down.
                        final View view = vi.inflate(R.layout.news_item, null);

                        final TextView date = (TextView) view.findViewById(R.id.date);
                        final TextView title = (TextView) view.findViewById(R.id.title);
                        final TextView preview = (TextView) view.findViewById(R.id.preview);

                        // getTime is in seconds and is multiplied by 1000L as a long, so large
                        // values do not overflow int. For example, 2,000,000 seconds becomes
                        // 2,000,000,000 ms, which is close to the int limit. The d/M/yyyy pattern
                        // prints day and month without zero padding.
                        date.setText(new SimpleDateFormat("d/M/yyyy").format(new Date(newsItem.getTime() * 1000L)));
                        title.setText(newsItem.getTitle());

                        // Strip HTML tags for the plain-text preview
                        preview.setText(newsItem.getContent().replaceAll("<(.*?)>", ""));

                        // A nonzero viewed value marks an item as already read, and read rows are
                        // drawn with the _sel colours.
                        if (newsItem.getViewed() != 0) {
                            view.setBackgroundColor(getResources().getColor(R.color.white_sel));
                            date.setTextColor(getResources().getColor(R.color.black_sel));
                            title.setTextColor(getResources().getColor(R.color.black_sel));
                            preview.setTextColor(getResources().getColor(R.color.brown_sel));
                        }

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // This is a 10 dp bottom margin converted to pixels; at density 2.0 it
                        // gives 20 px.
                        layoutParams.setMargins(0, 0, 0, (int) (10 * getResources().getDisplayMetrics().density));
                        view.setLayoutParams(layoutParams);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the id is passed, so the check below still reads the viewed
                                // value this newsItem was built with.
                                Cache.view_news(getActivity(), newsItem.getId());
                                boolean read = newsItem.getViewed() != 0;
                                if (!read) {
                                    // These calls restyle the list row views captured from the
                                    // loop, not the dialog views declared below under the same
                                    // names.
                                    view.setBackgroundColor(getResources().getColor(R.color.white_sel));
                                    date.setTextColor(getResources().getColor(R.color.black_sel));
                                    title.setTextColor(getResources().getColor(R.color.black_sel));
                                    preview.setTextColor(getResources().getColor(R.color.brown_sel));
                                }

                                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                                final View dialogView = inflater.inflate(R.layout.dialog_newsletter, null);
                                // The popup is full-screen and focusable, and outside touches do
                                // not dismiss it, so button_pos is the close control wired up
                                // below.
                                final PopupWindow popup = new PopupWindow(getActivity());
                                popup.setContentView(dialogView);
                                popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                                popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                                popup.setFocusable(true);
                                popup.setBackgroundDrawable(new BitmapDrawable());
                                popup.setAnimationStyle(android.R.style.Animation_Dialog);
                                popup.setOutsideTouchable(false);
                                // The popup is shown centred over the fragment's root view before
                                // its date, title and content are filled in.
                                popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

                                final int newsTime = newsItem.getTime();
                                final String newsTitle = newsItem.getTitle();
                                final String newsContent = newsItem.getContent();

                                TextView date = (TextView) dialogView.findViewById(R.id.date);
                                TextView title = (TextView) dialogView.findViewById(R.id.title);
                                WebView content = (WebView) dialogView.findViewById(R.id.news_content);
                                View button = dialogView.findViewById(R.id.button_pos);

                                date.setText(new SimpleDateFormat("d/M/yyyy").format(new Date(newsTime * 1000L)));
                                title.setText(newsTitle);

                                content.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                // The full HTML is rendered here, unlike the tag-stripped preview
                                // in the list.
                                content.loadData(newsContent, "text/html", null);
                                content.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        return false;
                                    }
                                });
                                // Long clicking and haptic feedback are turned off, so pressing
                                // and holding the article triggers no long-click action or
                                // vibration.
                                content.setLongClickable(false);
                                content.setHapticFeedbackEnabled(false);

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popup.dismiss();
                                    }
                                });
                            }
                        });

                        newsList.addView(view);
                    }
                } else {
                    // A valid response whose list ends up empty shows the no_news placeholder
                    // instead of any rows.
                    getView().findViewById(R.id.no_news).setVisibility(View.VISIBLE);
                }
            }
        }, "news");
    }

    /**
     * Shared by both failure paths: it hides the progress bar, shows the given string resource,
     * and leaves through goHome.
     */
    private void onFail(int resourceId) {
        dismissProgressBar();
        displayMessage(resourceId);
        goHome();
    }
}
