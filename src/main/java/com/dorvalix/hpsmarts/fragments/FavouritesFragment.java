/*
 * Shows the current profile's favourite modules as an expandable list, with one group per module
 * and one child row per section. onCreateView reads the stored favourites JSON through DataSource.
 * It turns each entry into a FavouriteModule with jsonToFavouriteModule and
 * jsonSectionsToArrayList, then builds parallel module and title lists plus a title-to-sections
 * map that the inner adapter reads. Quiz sections are written into the local quiz store while
 * parsing, and again after a fresh download when the user taps the quiz button. Each child row
 * inflates a layout chosen by section type and wires favourite-star toggles, YouTube thumbnails
 * and quiz downloads back to the fragment.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HtmlTagHandler;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.FavouritesActivity;
import com.dorvalix.hpsmarts.data.ContentSection;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.FavouriteModule;
import com.dorvalix.hpsmarts.data.QuizSection;
import com.dorvalix.hpsmarts.data.Section;
import com.dorvalix.hpsmarts.data.VideoSection;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener with an empty onClick; every clickable view in the list gets its
 * own listener from the adapter instead.
 */
public class FavouritesFragment extends HPFragment implements View.OnClickListener{

    /**
     * Returned by getFragmentType and also used as the fragment-manager tag for the spinner and
     * alert dialogs shown from downloadQuiz.
     */
    private static final String TAG = "favourite_fragment";

    /**
     * Parsed favourites array; each element is read for ModuleTitle, ModuleID and Sections.
     */
    private JSONArray favourites;
    /**
     * Parallel to favouriteModulesTitleList: index i in both refers to the same module, and
     * getChildView relies on this when it looks up the module by group position.
     */
    private ArrayList<FavouriteModule> favouriteModulesList;
    private ArrayList<String> favouriteModulesTitleList;
    /**
     * Opened and closed around each use rather than held open, and reused from the quiz download
     * callbacks.
     */
    private DataSource dataSource;

    private LinearLayout favsSection;
    private TextView noFavsText;

    /**
     * Assigned in downloadQuiz before the request starts so the download callbacks can dismiss it.
     */
    private SpinnerDialogFragment spinnerDialog;
    /**
     * Holds each thumbnail view's loader after a successful initialisation; entries are only ever
     * added here.
     */
    private Map<View, YouTubeThumbnailLoader> loaders;

    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Keyed by module title, so if two modules share a title the later one's sections replace the
     * earlier ones and both groups then show those sections.
     */
    HashMap<String,ArrayList<Section>> listDataChild;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourites, container, false);
        dataSource = new DataSource(getActivity());
        dataSource.open();
        // profile is inherited from the base fragment, and its ID selects whose favourites are
        // read.
        String rawData = dataSource.getFavourites(profile.getID());
        favourites = parseJSONFavouritesString(rawData);
        // The store is closed before parsing because jsonSectionsToArrayList opens and closes it
        // itself for each quiz section it meets.
        dataSource.close();
        loaders = new HashMap<>();

        favouriteModulesList = new ArrayList<>();
        favouriteModulesTitleList = new ArrayList<>();

        try{
            // A JSONException from getJSONObject ends the whole loop, so entries after a malformed
            // one are dropped. An entry that is only missing a key yields null from
            // jsonToFavouriteModule and is skipped.
            for(int i = 0; i < favourites.length(); i++){
                JSONObject jsonFav = favourites.getJSONObject(i);
                FavouriteModule module = jsonToFavouriteModule(jsonFav);
                if(module != null){
                    favouriteModulesList.add(module);
                    // Titles are added in the same step as modules so both lists keep the same
                    // length and order.
                    favouriteModulesTitleList.add(module.getTitle());
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        favsSection = (LinearLayout) v.findViewById(R.id.favs_list);
        noFavsText = (TextView) v.findViewById(R.id.no_favs_textview);

        // Only the non-empty case changes visibility; with no favourites the layout's own initial
        // visibility is kept.
        if(favouriteModulesList.size() > 0){
            favsSection.setVisibility(View.VISIBLE);
            noFavsText.setVisibility(View.GONE);
        }
        expListView = (ExpandableListView) v.findViewById(R.id.favourite_modules_list);

        // preparing list data
        listDataChild = new HashMap<String, ArrayList<Section>>();

        // Adding child data
        for(int i = 0; i < favouriteModulesTitleList.size(); i++){
            // For modules A with three sections and B with one, the map becomes A to three
            // sections and B to one, which getChildrenCount then reports per group.
            listDataChild.put(favouriteModulesTitleList.get(i), favouriteModulesList.get(i).getSections());
        }

        // The adapter keeps these same list and map instances, so it renders whatever they hold
        // when the list asks.
        listAdapter = new ExpandableListAdapter(getActivity(),
                favouriteModulesTitleList,
                listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        return v;
    }


    /**
     * Builds a module from one favourites entry and returns null instead of throwing when
     * ModuleTitle, ModuleID or Sections is missing or of the wrong type. ModuleID is read twice,
     * once for the module and once for its sections.
     */
    public FavouriteModule jsonToFavouriteModule(JSONObject json){

        FavouriteModule module = null;

        try{
            module =
                    new FavouriteModule(
                            json.getString("ModuleTitle"),
                            json.getInt("ModuleID"),
                            jsonSectionsToArrayList(
                                    json.getJSONArray("Sections"),
                                    json.getInt("ModuleID")));

        }catch(JSONException  e){

            e.printStackTrace();

        }

        return module;
    }

    /**
     * Converts a Sections array into the module's sections, sorted by sort order. It never returns
     * null: an empty array gives an empty list, and any JSONException during parsing also gives an
     * empty list, discarding sections parsed before the failure.
     */
    private ArrayList<Section> jsonSectionsToArrayList(JSONArray json, int moduleID){

        ArrayList<Section> sections = null;

        try{
            sections = new ArrayList<Section>();
            if(json.length() > 0){

                for(int i = 0; i < json.length(); i++){
                    JSONObject jsonSection = json.getJSONObject(i);
                    // Type is matched by lower-cased substring, tested in the order quiz, video,
                    // content. A type containing both quiz and video is therefore treated as a
                    // quiz, and a type containing none of the three words is skipped.
                    if(jsonSection.getString("Type").toLowerCase(Locale.getDefault()).contains("quiz")){

                        // Each quiz section's JSON is stored under its ID and module ID before
                        // conversion, inserted the first time and updated after that.
                        dataSource.open();
                        if(!dataSource.quizIsInDatabase(jsonSection.getInt("ID"), moduleID)){
                            dataSource.createQuizzesEntry(
                                    jsonSection.getInt("ID"),
                                    jsonSection.toString(),
                                    moduleID);
                        }
                        else{
                            dataSource.updateQuizzesEntry(
                                    jsonSection.getInt("ID"),
                                    jsonSection.toString(),
                                    moduleID);
                        }
                        dataSource.close();

                        // The null checks leave out any section a converter could not build.
                        QuizSection section = jsonToQuizSection(jsonSection);


                        if(section != null){
                            sections.add(section);
                        }

                    }else if(jsonSection.getString("Type").toLowerCase(Locale.getDefault()).contains("video")){

                        VideoSection section = jsonToVideoSection(jsonSection);

                        if(section != null){
                            sections.add(section);
                        }

                    }else if(jsonSection.getString("Type").toLowerCase(Locale.getDefault()).contains("content")){
                        ContentSection section = jsonToContentSection(jsonSection);

                        if(section != null){
                            sections.add(section);
                        }
                    }
                }

                // Order the sections by their sort order
                Collections.sort(sections, new Comparator<Section>() {
                    // getSortOrder returns a Comparable object, so the order is ascending by its
                    // natural order: sort orders 3, 1, 2 end up as 1, 2, 3. Collections.sort is
                    // stable, so equal sort orders keep their JSON order.
                    public int compare(Section section1, Section section2) {
                        return section1.getSortOrder().compareTo(section2.getSortOrder());
                    }
                });

            }else{
                sections = new ArrayList<Section>();
            }

        }catch(JSONException e){
            e.printStackTrace();
            sections = new ArrayList<Section>();
        }

        return sections;
    }
    /**
     * Left empty because the adapter attaches separate listeners to stars, thumbnails and quiz
     * buttons.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    /**
     * Turns the title list and the title-to-sections map into groups and children. A group
     * position indexes listDataHeader and the fragment's module list alike.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> listDataHeader; // header titles
        // child data in format of header title, sections
        private HashMap<String, ArrayList<Section>> sections;

        /**
         * Stores references to the caller's list and map without copying them.
         */
        public ExpandableListAdapter(Context context, ArrayList<String> listDataHeader,
                                     HashMap<String,ArrayList<Section>> sections) {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.sections = sections;
        }

        @Override
        public Section getChild(int groupPosition, int childPosition) {
            // Requires every header title to have a map entry; the section list is found by title,
            // not by position.
            return this.sections.get(this.listDataHeader.get(groupPosition))
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, and hasStableIds reports them as not stable.
            return childPosition;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, since the layout
         * depends on the section type. A section whose type matches none of the four branches gets
         * the recycled convertView back unchanged.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            View v = convertView;

            // Same index as the group because the module and title lists were filled together.
            final FavouriteModule module = favouriteModulesList.get(groupPosition);
            final Section section = getChild(groupPosition, childPosition);

            // Module intro rows show an optional title and description; a null value leaves the
            // layout's own text in place.
            if(section.getType() == Section.TYPE_MODULE_INTRO){

                LayoutInflater vi = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.module_intro_list_item, null);

                TextView contentTitle = (TextView)v.findViewById(R.id.module_intro_title);
                TextView contentDescription = (TextView)v.findViewById(R.id.module_intro_description);
                ImageView imageView = (ImageView)v.findViewById(R.id.module_intro_image);

                if(section.getTitle() != null){
                    contentTitle.setText(Html.fromHtml(section.getTitle()));
                }
                if(section.getDescription() != null){
                    contentDescription.setText(Html.fromHtml(section.getDescription()));
                }
                // The literal string "false" counts as no image, just like null, and the image
                // view is then hidden rather than left blank.
                if(section.getImageURL() != null && !section.getImageURL().equals("false")){
                    Glide.with(context)
                            .load(section.getImageURL())
                            .into(imageView);
                }else{
                    imageView.setVisibility(View.GONE);
                }


            }else if(section.getType() == Section.TYPE_VIDEO){

                final VideoSection videoSection = (VideoSection)section;
                LayoutInflater vi = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.module_video_list_item, null);

                final YouTubeThumbnailView thumbnail =
                        (YouTubeThumbnailView)v.findViewById(R.id.you_tube_fragment_container);
                // The video ID travels on the view's tag so the asynchronous initialisation
                // callback, which receives only the view, can read it back.
                thumbnail.setTag(videoSection.getVideoID());
                thumbnail.initialize(videoSection.getApiKey(),
                        new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(final YouTubeThumbnailView view,
                                                                YouTubeThumbnailLoader loader) {
                                final String videoId = (String) view.getTag();
                                // Keeps the loader against its view in the shared loaders map,
                                // then asks it to load the thumbnail for the tagged video.
                                loaders.put(view, loader);
                                loader.setVideo(videoId);
                                // The click handler is attached only after a successful
                                // initialisation; the failure callback below does nothing, so a
                                // failed thumbnail never gets a click handler.
                                view.setOnClickListener(new View.OnClickListener() {
                                    // Builds an embed URL from the tagged video ID, with start and
                                    // end taken from the section. For example, ID abc with start
                                    // 10 and end 40 gives embed/abc?start=10&end=40 followed by
                                    // fixed player options. The host activity must be a
                                    // FavouritesActivity for the cast.
                                    @Override
                                    public void onClick(View v) {
                                        ((FavouritesActivity) getActivity()).launchVideoPlaybackActivity(
                                                "http://www.youtube.com/embed/" + view.getTag()
                                                        + "?start=" + videoSection.getStartAt()
                                                        + "&end=" + videoSection.getEndAt()
                                                        + "&rel=0&showinfo=0&autoplay=1&modestbranding=1");
                                    }
                                });
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }

                        });
                TextView title = (TextView)v.findViewById(R.id.video_title);
                TextView description = (TextView)v.findViewById(R.id.video_description);

                // The null checks test videoSection while the text is read from section, but both
                // names refer to the same object.
                if(videoSection.getTitle() != null){
                    title.setText(Html.fromHtml(section.getTitle()));
                }
                if(videoSection.getDescription() != null){
                    description.setText(Html.fromHtml(section.getDescription()));
                }

                final ImageView favouriteStar = (ImageView) v.findViewById(R.id.video_favourite_star);

                // The star starts filled only for favourites; otherwise the layout's default
                // drawable is shown.
                if(videoSection.isFavourite()){
                    favouriteStar.setImageResource(R.drawable.star);
                }

                favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == favouriteStar){
                            // Flips the in-memory flag and swaps the drawable, then passes the
                            // module ID, section ID, type and new state to setFavourites. Content
                            // and quiz rows repeat the same pattern.
                            if(videoSection.isFavourite()){
                                favouriteStar.setImageResource(R.drawable.white_star);
                                videoSection.setFavourite(false);
                                setFavourites(section.getModuleID(),
                                        videoSection.getID(),
                                        videoSection.getType(),
                                        false);

                            }else{

                                favouriteStar.setImageResource(R.drawable.star);
                                videoSection.setFavourite(true);
                                setFavourites(section.getModuleID(),
                                        videoSection.getID(),
                                        videoSection.getType(),
                                        true);
                            }
                        }
                    }
                });

            }else if(section.getType() == Section.TYPE_CONTENT){

                LayoutInflater vi = (LayoutInflater) this.context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.module_content_list_item, null);

                TextView contentTitle = (TextView)v.findViewById(R.id.module_content_title);
                TextView contentDescription = (TextView)v.findViewById(R.id.module_content_description);
                // Content rows read the title, strap line and description without null checks, so
                // all three must be present for the row to render.
                contentTitle.setText(Html.fromHtml(section.getTitle()));

                TextView contentStrapLine = (TextView)v.findViewById(R.id.module_content_strap_line);
                Spanned strapLine =  Html.fromHtml(section.getStrapLine());
                contentStrapLine.setText(strapLine);

                String body = section.getDescription();

                // Every occurrence of /assets/ in the body is rewritten to an absolute address on
                // the portal host, so asset references in the HTML can load from the app.
                Pattern p = Pattern.compile("/assets/");
                Matcher m = p.matcher(body);

                while (m.find()) {
                    body = m.replaceAll("https://www.learning-portal.example/assets/");
                }

                // Disclaimer paragraphs become small text, and the text inside subscript and
                // superscript elements is wrapped in small as well, so a subscript 2 keeps its
                // subscript but renders smaller. Because the dot does not match line breaks, a
                // disclaimer paragraph spanning lines is left as it is.
                String updated = body.replaceAll("<p class=\\\"disclaimer\\\">(.+)</p>", "<small>$1</small>");
                updated = updated.replaceAll("<sub>([^<]+)</sub>", "<sub><small>$1</small></sub>");
                updated = updated.replaceAll("<sup>([^<]+)</sup>", "<sup><small>$1</small></sup>");

                String imagePath = null;

                // Only the first src attribute is used. The search for the closing quote starts
                // five characters past src, which skips src= and the opening quote, and the
                // substring keeps that closing quote. Both quotes and src= are then stripped, so a
                // quoted img/a.png becomes img/a.png prefixed with the portal host. Paragraphs
                // wrapping an img are removed from the body so the picture shows only in its own
                // view.
                if(updated.contains("<img")){
                    int src = updated.indexOf("src=");
                    imagePath = updated.substring(src, updated.indexOf("\"", src + 5) + 1);
                    updated = updated.replaceAll("<p><img(.+)</p>", "");
                    imagePath = imagePath.replace("src=","").replace("\"","");
                    imagePath = ("https://www.learning-portal.example/" + imagePath).trim();
                }

                // HtmlTagHandler is called for tags that Html.fromHtml does not handle itself; if
                // rendering with it throws anything, the body is rendered again with the default
                // handling.
                try{

                    Spanned text = Html.fromHtml(updated, null, new HtmlTagHandler());
                    contentDescription.setText(text);

                }catch(Exception e){

                    Spanned text = Html.fromHtml(updated);
                    contentDescription.setText(text);

                }

                ImageView imageView = (ImageView)v.findViewById(R.id.content_image);

                // Image precedence is the section's own image URL, then the image taken from the
                // HTML, shown in a separate view with the normal image container hidden, and
                // otherwise no image at all.
                if(section.getImageURL() != null && !section.getImageURL().equals("false")){

                    Glide.with(context)
                            .load(section.getImageURL())
                            .into(imageView);
                }else{

                    if(imagePath != null){
                        ImageView htmlImageView = (ImageView)v.findViewById(R.id.html_image_view);
                        htmlImageView.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(imagePath)
                                .into(htmlImageView);
                        v.findViewById(R.id.content_image_container).setVisibility(View.GONE);
                    }else{
                        v.findViewById(R.id.content_image_container).setVisibility(View.GONE);
                    }
                }

                final ImageView favouriteStar = (ImageView) v.findViewById(R.id.content_favourite_star);
                if(section.isFavourite()){
                    favouriteStar.setImageResource(R.drawable.star);
                }

                favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == favouriteStar){
                            if(section.isFavourite()){
                                favouriteStar.setImageResource(R.drawable.white_star);
                                section.setFavourite(false);
                                setFavourites(section.getModuleID(),
                                        section.getID(),
                                        section.getType(),
                                        false);

                            }else{

                                favouriteStar.setImageResource(R.drawable.star);
                                section.setFavourite(true);
                                setFavourites(section.getModuleID(),
                                        section.getID(),
                                        section.getType(),
                                        true);
                            }
                        }
                    }
                });

            }else if(section.getType() == Section.TYPE_QUIZ){

                LayoutInflater vi = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.module_quiz_list_item, null);
                TextView contentTitle = (TextView)v.findViewById(R.id.module_quiz_title);
                TextView contentDescription = (TextView)v.findViewById(R.id.module_quiz_description);
                final Button takeQuiz = (Button) v.findViewById(R.id.take_quiz_button);

                // Quiz rows also read title and description without null checks.
                contentTitle.setText(Html.fromHtml(section.getTitle()));
                contentDescription.setText(Html.fromHtml(section.getDescription()));

                final ImageView favouriteStar = (ImageView) v.findViewById(R.id.quiz_favourite_star);

                if(section.isFavourite()){
                    favouriteStar.setImageResource(R.drawable.star);
                }

                ImageView imageView = (ImageView)v.findViewById(R.id.quiz_image);

                // A missing or "false" image URL hides the whole image container rather than only
                // the image view.
                if(section.getImageURL() != null && !section.getImageURL().equals("false")){

                    Glide.with(context)
                            .load(section.getImageURL())
                            .into(imageView);
                }else{
                    v.findViewById(R.id.quiz_image_container).setVisibility(View.GONE);
                }

                // One listener serves both the star and the quiz button and tells them apart by
                // view identity; the button starts downloadQuiz for this row's module and section
                // ID.
                View.OnClickListener onClickListener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == favouriteStar){
                            if(section.isFavourite()){
                                favouriteStar.setImageResource(R.drawable.white_star);
                                section.setFavourite(false);
                                setFavourites(section.getModuleID(),
                                        section.getID(),
                                        section.getType(),
                                        false);

                            }else{

                                favouriteStar.setImageResource(R.drawable.star);
                                section.setFavourite(true);
                                setFavourites(section.getModuleID(),
                                        section.getID(),
                                        section.getType(),
                                        true);
                            }
                        }else{
                            if(v == takeQuiz){
                                downloadQuiz(module, section.getID());
                            }
                        }
                    }
                };

                favouriteStar.setOnClickListener(onClickListener);
                takeQuiz.setOnClickListener(onClickListener);
            }

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Counts children through the title lookup, so groups sharing a title also share a
            // count.
            return this.sections.get(this.listDataHeader.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {

            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("NewApi")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            // All group rows share one layout, so a recycled view is reused and only rebound.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.favourite_module_list_item, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.expand_list_icon);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // close_fav is set as the background on expanded groups and open_fav on collapsed
                // ones. It is set on every bind so a recycled row does not keep an earlier group's
                // icon.
                if(isExpanded){
                    icon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.close_fav));
                }else{
                    icon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.open_fav));
                }
            }else{
                if(isExpanded){
                    icon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.close_fav));
                }else{
                    icon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.open_fav));
                }
            }

            TextView title = (TextView) convertView.findViewById(R.id.module_title);
            title.setText(headerTitle);
            // Text appearance is reapplied on every bind, including on recycled rows.
            title.setTextAppearance(getActivity(), R.style.TitleFont);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        /**
         * Fetches the latest JSON for one quiz, caches it and opens it. The spinner is shown
         * before the request and dismissed by each callback path that runs while the fragment is
         * attached. Callbacks return early when getActivity is null, before any dialog or storage
         * work.
         */
        public void downloadQuiz(final FavouriteModule module,final int quizID){

            GetTask getQuizTask = new GetTask(getContext(), null);
            getQuizTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(String data) {
                    if(getActivity() == null){
                        return;
                    }
                    // A null or empty body is treated like a failed download and gets the same
                    // error alert.
                    if(data != null && data.length() > 0){

                        spinnerDialog.dismiss();

                        try{
                            // Only the top-level data object is stored, inserted or updated by
                            // quiz ID and module ID in the same way jsonSectionsToArrayList does.
                            JSONObject json = (new JSONObject(data)).getJSONObject("data");

                            dataSource.open();

                            if(!dataSource.quizIsInDatabase(quizID, module.getId())){
                                dataSource.createQuizzesEntry(quizID, json.toString(), module.getId());
                            }else{
                                dataSource.updateQuizzesEntry(quizID, json.toString(), module.getId());
                            }

                            dataSource.close();

                            // The quiz ID is set first so the module passed to
                            // launchFavouriteQuizFragment carries it.
                            module.setQuizID(quizID);

                            launchFavouriteQuizFragment(module);

                        }catch (JSONException e){
                            // Parsing happens before the store is opened, so a malformed body, or
                            // one lacking data, writes nothing and shows the error alert.
                            e.printStackTrace();

                            Bundle args = new Bundle();
                            args.putString("title",getActivity().getResources().getString(
                                    R.string.error_retrieving_module_content));
                            args.putString("message", getActivity().getResources().getString(
                                    R.string.error_downloading_module_content));
                            AlertDialogFragment frag = new AlertDialogFragment();
                            frag.setArguments(args);
                            frag.show(getActivity().getSupportFragmentManager(), TAG);
                        }

                    }else{
                        spinnerDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString("title",getActivity().getResources().getString(
                                R.string.error_retrieving_module_content));
                        args.putString("message", getActivity().getResources().getString(
                                R.string.error_downloading_module_content));
                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                }

                @Override
                public void dataDownloadFailed() {
                    // A failed download shows the same title and message as an empty or
                    // unparseable response.
                    if(getActivity() == null){
                        return;
                    }

                    spinnerDialog.dismiss();
                    Bundle args = new Bundle();
                    args.putString("title",getActivity().getResources().getString(
                            R.string.error_retrieving_module_content));
                    args.putString("message", getActivity().getResources().getString(
                            R.string.error_downloading_module_content));
                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            });

            // The spinner is created and shown before makeRequest so spinnerDialog is set before
            // the request starts.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            spinnerDialog = new SpinnerDialogFragment();
            spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_countries));
            spinnerDialog.setMessage(getActivity().getResources().getString(R.string.downloading_possible_countries));
            spinnerDialog.show(fm, TAG);

            // The request URL is built from the module and quiz IDs and sent with the profile's
            // auth value.
            getQuizTask.makeRequest(Config.getQuizURL(module.getId(), quizID),
                    profile.getAuth());

        }
    }

}
