/*
 * Builds the home screen: four navigation tiles that hand off to the host HomeActivity, and an
 * image carousel of up to four training modules taken from the locally stored module list for the
 * signed-in profile. onCreateView loads the modules and starts an asynchronous image load for each
 * carousel module. Each completed or failed load calls checkAllImagesloaded, which reveals the
 * carousel once every remaining module has a bitmap. modulesList and moduleImages are shared by
 * the load callbacks, the arrow handlers and showModule, and currentIndex points into modulesList.
 * Tapping the carousel opens the current module, from local storage when the profile is offline,
 * or after fetchModule downloads its content otherwise.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.HomeActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Module;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends HPFragment implements View.OnClickListener
{
    private static final String         TAG = "home_fragment";
    
    private HomeActivity                activity;

    private ImageButton                 nextButton;
    private ImageButton                 previousButton;
    private ImageSwitcher               imageSwitcher;
    private ImageView                   trainingButton;
    private ImageView                   rewardsButton;
    private ImageView                   newsButton;
    private ImageView                   profileButton;

    private TextView                    moduleTitle;
    private TextView                    newTextView;

    private Animation                   inLeft;
    private Animation                   outRight;
    private Animation                   inRight;
    private Animation                   outLeft;

    /**
     * Carousel bitmaps keyed by module ID rather than by position, since loads can finish in any
     * order; its size is compared with modulesList to tell when loading is done.
     */
    private HashMap<Integer, Bitmap>    moduleImages;
    
    /**
     * Position in modulesList of the module on screen; nextImage and previousImage wrap it around
     * the number of loaded images.
     */
    private int                         currentIndex = 0;

    private DataSource                  dataSource;
    /**
     * Raw module array for the profile; a null value makes onCreateView log the user out.
     */
    private JSONArray                   modules;
    /**
     * Carousel modules in display order, capped at four; a module is removed when its image fails
     * to load.
     */
    private ArrayList<Module>           modulesList;
    private Module                      firstModule;

    /**
     * Created in onClick just before fetchModule runs, because every fetchModule callback
     * dismisses it and so needs it set before any result arrives.
     */
    private SpinnerDialogFragment       spinnerDialog;

    @SuppressLint("UseSparseArrays")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        
        activity = (HomeActivity) getActivity();

        trainingButton  = (ImageView) v.findViewById(R.id.home_training_button);
        rewardsButton   = (ImageView) v.findViewById(R.id.home_rewards_button);
        newsButton      = (ImageView) v.findViewById(R.id.home_news_button);
        profileButton   = (ImageView) v.findViewById(R.id.home_profile_button);

        trainingButton.setOnClickListener(this);
        rewardsButton.setOnClickListener(this);
        newsButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        
        dataSource = new DataSource(getActivity());

        // The profile inherited from HPFragment may be unset; it is then rebuilt from the stored
        // "ID" preference, and a missing ID (default -1) finishes the activity and returns no
        // view.
        if (profile == null)
        {
            int id = activity.getPrefs().getInt("ID", -1);
            if (id == -1)
            {
                activity.finish();
                return null;
            }
            else
            {
                profile = dataSource.getProfile(id);
            }
        }

        // Modules are read from local storage for this profile's ID rather than fetched here.
        modules = parseJSONModulesString(dataSource.getModules(profile.getID()));

        //if we cant get the modules for any reason log them out
        if (modules == null)
        {
            activity.logout(HPActivity.CODE_CONNECTION_ISSUE);
            return null;
        }

        imageSwitcher = (ImageSwitcher) v.findViewById(R.id.image_switcher_home);
        // Each view the switcher creates fills the frame and scales the bitmap so it fits whole.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                return imageView;
            }
        });

        // Carousel taps are listened for only when the profile has at least one module.
        if (modules.length() > 0)
        {
            imageSwitcher.setOnClickListener(this);
        }
        nextButton      = (ImageButton) v.findViewById(R.id.next_button_home);
        previousButton  = (ImageButton) v.findViewById(R.id.previous_button_home);

        moduleTitle     = (TextView)    v.findViewById(R.id.module_name);
        newTextView     = (TextView)    v.findViewById(R.id.new_text_view);

        // The arrows stay hidden until checkAllImagesloaded finds more than one image.
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        // Previous uses slide-in-left with slide-out-right and next uses in-right with out-left,
        // so the content moves the way the arrow points.
        inLeft   = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        outRight = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        inRight  = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        outLeft  = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

        modulesList = new ArrayList<>();
        moduleImages = new HashMap<>();

        if (getActivity() instanceof HomeActivity)
        {
            JSONObject      jsonModule;
            Module          module;
            try
            {
                for (int i = 0; i < modules.length(); i ++)
                {
                    jsonModule = modules.getJSONObject(i);
                    module = jsonToModule(jsonModule);
                    // Modules whose carousel URL is the literal string "false" have no carousel
                    // picture and are skipped. For example, with six modules where the second is
                    // "false", the first, third, fourth and fifth are kept and the loop stops.
                    if (module != null && !module.getCarouselImageURL().equals("false"))
                    {
                        modulesList.add(module);

                        // the carousel shows at most four modules
                        if (modulesList.size() == 4)
                        {
                            break;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        for (final Module module : modulesList)
        {
            if (firstModule != null)
            {
                firstModule = module;
            }

            if (!module.getCarouselImageURL().equals("false"))
            {
                final int moduleID = module.getID();
                Log.d("IMAGE URL", module.getCarouselImageURL());
                
                // Loads run asynchronously, and each callback reports back into
                // checkAllImagesloaded so the carousel appears only after the last load settles.
                ImageLoader.getInstance().loadImage(module.getCarouselImageURL(), new ImageLoadingListener()
                {
                    @Override
                    public void     onLoadingStarted(String imageUri, View view)
                    {
                        Log.d("IMAGE URL", imageUri);
                    }
                    @Override
                    public void     onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        // the carousel goes on without the module whose picture could not be had
                        modulesList.remove(module);
                        // Removing the failed module shrinks modulesList so the size check can
                        // still match; when nothing is left, the check is skipped and the carousel
                        // stays empty.
                        if (modulesList.size() > 0)
                        {
                            checkAllImagesloaded();
                        }
                    }
                    
                    @Override
                    public void     onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // A zero-byte bitmap is not recorded and does not trigger the check.
                        if (loadedImage.getByteCount() > 0)
                        {
                            // Keyed by ID so showModule finds the right bitmap whatever order the
                            // loads finish in.
                            moduleImages.put(moduleID, loadedImage);

                            moduleTitle.setText(module.getTitle());

                            //once all the pictures are loaded lets show the image switcher
                            checkAllImagesloaded();
                        }
                    }
                    
                    @Override
                    public void     onLoadingCancelled(String imageUri, View view)
                    {
                        // A cancelled load is started again for the same URI with this same
                        // listener.
                        ImageLoader.getInstance().loadImage(imageUri, this);
                    }
                });
            }
            else
            {
                checkAllImagesloaded(); //doesn't matter whether it passes though here since the carousel will never be filled up
            }
        }
        
        return v;
    }
    
    /**
     * Reveals the carousel once moduleImages holds a bitmap for every module still in modulesList.
     * The arrows become visible only with two or more images, their click listeners are attached,
     * and nextImage(false) shows a module without setting slide animations. With three modules,
     * the first two completions do nothing and the third triggers the display.
     */
    public void     checkAllImagesloaded()
    {
        if (moduleImages.size() == modulesList.size())
        {
            if (moduleImages.size() > 1)
            {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            
            // Listeners are attached here rather than in onCreateView, so arrow taps cannot step
            // through modulesList before its images exist.
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);

            nextImage(false);
        }
    }

    @Override
    public void     onClick(View v)
    {
        if (v == previousButton)
        {
            previousImage();
        }
        else if (v == nextButton)
        {
            nextImage(true);
        }
        else if (v == trainingButton)
        {
            activity.getTrainingModules(-1);
        }
        else if (v == rewardsButton)
        {
            activity.getDownloads(null);
        }
        else if (v == newsButton)
        {
            activity.getNewsStories(null);
        }
        else if (v == profileButton)
        {
            activity.launchAccountActivity();
        }
        else if (v == imageSwitcher && modulesList.size() > 0)
        {
            // Offline profiles can open only modules whose content is already stored; otherwise an
            // error dialog is shown and nothing is reported.
            if (profile.isOffline())
            {
                if (dataSource.moduleContentIsInDatabase(modulesList.get(currentIndex).getID()))
                {
                    activity.launchTrainingActivity("module_fragment", modulesList.get(currentIndex).getID(), null);

                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("ObjectID", modulesList.get(currentIndex).getID());
                    // The carousel click is reported only when the module actually opens.
                    getReporter().createEvent(profile, ReportingEvent.Event.HOMECAROUSELCLICK, eventData);
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                    args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            }
            else
            {
                // When online, the spinner is shown before the request because fetchModule's
                // callbacks dismiss it.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                spinnerDialog = new SpinnerDialogFragment();
                spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_content));
                spinnerDialog.show(fm, TAG);

                fetchModule(modulesList.get(currentIndex));
            }
        }
    }
    
    /**
     * Steps back one module with left-to-right slides; from index 0 it wraps to the last loaded
     * image, e.g. 0 → -1 → 3 with four images.
     */
    public void    previousImage()
    {
        imageSwitcher.setInAnimation(inLeft);
        imageSwitcher.setOutAnimation(outRight);
        currentIndex --;

        if (currentIndex == -1)
        {
            currentIndex = moduleImages.size()-1;
        }
        showModule(modulesList.get(currentIndex));
    }
    
    /**
     * Steps forward one module, wrapping past the last loaded image back to 0, e.g. 3 → 4 → 0 with
     * four images. Passing false leaves the switcher's animations as they are, which
     * checkAllImagesloaded relies on for the first display.
     */
    public void     nextImage(boolean animate)
    {
        if (animate)
        {
            imageSwitcher.setInAnimation(inRight);
            imageSwitcher.setOutAnimation(outLeft);
        }
        
        currentIndex ++;
        if (currentIndex == moduleImages.size())
        {
            currentIndex = 0;
        }
        showModule(modulesList.get(currentIndex));
        
    }
    
    /**
     * Puts the module's bitmap, looked up by ID, into the switcher, then updates the title and the
     * new badge.
     */
    private void showModule     (Module module)
    {
        imageSwitcher.setImageDrawable(new BitmapDrawable(getResources(),moduleImages.get(module.getID())));
        moduleTitle.setText(module.getTitle());
        
        // The badge fades in over 700 ms; its text is replaced only by a non-empty label,
        // otherwise the text already in the view stays.
        if (module.canShowNewImage())
        {
            newTextView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(700).playOn(newTextView);
            
            if (module.getNewLabel() != null && module.getNewLabel().length() > 0)
            {
                newTextView.setText(module.getNewLabel());
            }
        }
        else
        {
            // Fades out over 400 ms and becomes INVISIBLE only at the end, so the fade is visible
            // and the badge keeps its layout space.
            YoYo.with(Techniques.FadeOut).duration(400).withListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                
                }
            
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    newTextView.setVisibility(View.INVISIBLE);
                }
            
                @Override
                public void onAnimationCancel(Animator animation)
                {
                
                }
            
                @Override
                public void onAnimationRepeat(Animator animation)
                {
                
                }
            }).playOn(newTextView);

        }
    }

    /**
     * Downloads the module's content with the profile's auth, stores it, then opens the module in
     * the training activity. Each of the three outcomes dismisses spinnerDialog first. A
     * successful store opens the module and reports the click. A null or empty body, or a failed
     * store, shows a module-download error. A failed request shows a connection error.
     */
    public void fetchModule     (final com.dorvalix.hpsmarts.data.Module module)
    {
        GetTask getModuleContentTask = new GetTask(getContext(), null);

        getModuleContentTask.setDownloadListener(new GetTask.GetTaskDownloadListener()
        {
            @Override
            public void dataDownloadedSuccessfully(String data)
            {
                if (data != null && data.length() > 0)
                {
                    // The store is opened only around the write and closed before the spinner is
                    // dismissed.
                    dataSource.open();
                    boolean success;

                    // An existing entry is updated rather than duplicated.
                    if (!dataSource.moduleContentIsInDatabase(module.getID()))
                    {
                        success = dataSource.createModuleContentEntry(data, module.getID());
                    } else
                    {
                        success = dataSource.updateModuleContentEntry(data, module.getID());
                    }

                    dataSource.close();
                    spinnerDialog.dismiss();

                    if (success)
                    {
                        activity.launchTrainingActivity("module_fragment", module.getID(), null);

                        HashMap<String, Object> eventData = new HashMap<>();
                        eventData.put("ObjectID", modulesList.get(currentIndex).getID());
                        getReporter().createEvent(profile, ReportingEvent.Event.HOMECAROUSELCLICK, eventData);
                    }
                    else
                    {
                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_modules));
                        args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                }
                else
                {
                    spinnerDialog.dismiss();

                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_modules));
                    args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));

                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            }
            @Override
            public void dataDownloadFailed()
            {
                spinnerDialog.dismiss();
                Bundle args = new Bundle();
                args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), TAG);
            }
        });

        // The request URL is built from the module ID.
        getModuleContentTask.makeRequest(Config.getModuleContentURL(module.getID()), profile.getAuth());
    }

    @Override
    public String getFragmentType()
    {
        return TAG;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A HOMEVIEW event is reported on every resume, not only on the first display.
        getReporter().createEvent(profile, ReportingEvent.Event.HOMEVIEW, null);
    }
}
