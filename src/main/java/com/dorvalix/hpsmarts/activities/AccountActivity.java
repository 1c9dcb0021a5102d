/*
 * Hosts the account screens in one container, starting with the account view pager and swapping to
 * the registration, store, password and confirmation screens by name. It also holds state that the
 * screens share while they are swapped: the country list, towns, stores and the chosen country. It
 * runs the profile picture flow as well. A captured or picked image comes back through
 * onActivityResult and is written as a JPEG named from the profile's md5 value. That file goes to
 * UCrop for a square crop. The cropped result returns through onActivityResult and is saved over
 * the same file.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Country;
import com.dorvalix.hpsmarts.data.PossibleStore;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.fragments.AccountDetailsChangedFragment;
import com.dorvalix.hpsmarts.fragments.AccountNewPasswordFragment;
import com.dorvalix.hpsmarts.fragments.AccountViewPagerFragment;
import com.dorvalix.hpsmarts.fragments.RegisterCountryFragment;
import com.dorvalix.hpsmarts.fragments.RegisterNewStoreFragment;
import com.dorvalix.hpsmarts.fragments.RegisterStoreFragment;
import com.dorvalix.hpsmarts.fragments.RegisteredFragment;
import com.dorvalix.hpsmarts.fragments.RegisteredNewStoreFragment;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AccountActivity extends HPActivity {

    protected String TAG = "AccountActivity";
    /**
     * Directory for the profile image and the crop output. handleImage creates it with mkdir,
     * which makes only the last level of the path.
     */
    public String fileDirectory = Environment.getExternalStorageDirectory().toString() + "/hpSmarts";

    /**
     * Shared data set by one account fragment and read by another; kept on the activity so it
     * survives fragment swaps, and null until some fragment sets it.
     */
    private JSONArray jsonCountries;
    private List<String> towns;
    private ArrayList<PossibleStore> stores;
    private Country countryForChangeOfStore;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // after a recreation (rotation) the fragment manager has restored the account screen
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment viewPagerFragment = new AccountViewPagerFragment();
            ft.add(R.id.fragmentToSwap, viewPagerFragment);
            ft.commit();
        }

    }

    @Override
    void onProfileRefreshedSuccessfully() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a profile view each time the screen comes to the foreground, including returns from
        // the camera, the gallery or the cropper.
        getReporter().createEvent(profile, ReportingEvent.Event.PROFILEVIEW, null);
    }

    /**
     * Replaces the current screen with the one matching the given name; an unknown name does
     * nothing. The country and new password screens are swapped in without a back stack entry, so
     * Back does not undo that swap. Every other screen is added to the back stack, so Back returns
     * to the screen before it.
     */
    public void launchFragment(String fragmentName) {
        Fragment frag;
        FragmentTransaction ft;

        if (fragmentName.equals("register_country_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new RegisterCountryFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.commit();
        } else if (fragmentName.equals("register_store_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new RegisterStoreFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentName.equals("register_new_store_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new RegisterNewStoreFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentName.equals("registered_new_store_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new RegisteredNewStoreFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentName.equals("registered_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new RegisteredFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentName.equals("new_password_fragment")) {
            ft = getSupportFragmentManager().beginTransaction();
            frag = new AccountNewPasswordFragment();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.commit();
        } else if (fragmentName.equals("details_changed_fragment")) {
            // The details and password confirmations share one fragment class and differ only in
            // the "Type" argument: "details" here, "password" below.
            Bundle bundle = new Bundle();
            bundle.putString("Type", "details");
            frag = new AccountDetailsChangedFragment();
            frag.setArguments(bundle);

            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentName.equals("password_changed_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putString("Type", "password");
            frag = new AccountDetailsChangedFragment();
            frag.setArguments(bundle);

            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentToSwap, frag, fragmentName);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    public JSONArray getJsonCountries() {
        return jsonCountries;
    }

    public void setJsonCountries(JSONArray jsonCountries) {
        this.jsonCountries = jsonCountries;
    }

    public void setTowns(List<String> towns) {
        this.towns = towns;
    }

    public void setStores(ArrayList<PossibleStore> stores) {
        this.stores = stores;
    }

    public List<String> getTowns() {
        return towns;
    }

    public ArrayList<PossibleStore> getStores() {
        return stores;
    }

    public void setCountryForChangeOfStore(Country country) {
        countryForChangeOfStore = country;
    }

    public Country getCountryForChangeOfStore() {
        return countryForChangeOfStore;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 carries a raw picture to store and then crop. Code 1 or UCrop's crop
        // request carries the cropped output, which is decoded and written over the profile image
        // file. Results that are not OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0)
                handleImage(data);
            else if (requestCode == 1 || requestCode == UCrop.REQUEST_CROP) {
                // UCrop.getOutput returns the destination Uri set in cropImage, which is the
                // "cropped" file.
                final Uri resultUri = UCrop.getOutput(data);
                String resultPath = resultUri.getPath();
                if (resultPath != null) {
                    Bitmap photo = BitmapFactory.decodeFile(resultPath);
                    saveImage(photo);
                }
            }
        }
    }

    private void handleImage(Intent data) {
        if (data == null) {
            return; // no picture came back: the camera was given no file to write it to
        }
        // An intent with an action is treated as a camera result, whose small bitmap sits in the
        // "data" extra. One without an action is treated as a gallery pick, whose content Uri is
        // read through MediaStore.
        boolean isFromCamera = (data == null) || (data.getAction() != null);

        // The file name is the profile's md5 value plus ".jpg", so each profile has a single image
        // file that later writes overwrite.
        String fileName = profile.getMd5() + ".jpg";
        File directory = new File(fileDirectory);
        directory.mkdir();
        File imageFile = new File(fileDirectory, fileName);

        Bitmap bitmap = null;

        if (isFromCamera) {
            bitmap = data.getExtras().getParcelable("data");
        } else {
            Uri selectedImage = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // saveImage writes the same bitmap to the same path and returns its absolute path, which
        // becomes the crop source.
        cropImage(saveImage(bitmap));
    }

    /**
     * Writes the bitmap as a JPEG to the profile's image file and returns the file's absolute
     * path, or null if opening, compressing or writing throws.
     */
    private String saveImage(Bitmap image) {
        String savedImagePath;
        File file = new File(fileDirectory, profile.getMd5() + ".jpg");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            savedImagePath = file.getAbsolutePath();
        } catch (Exception e) {
            savedImagePath = null;
            e.printStackTrace();
        }

        return savedImagePath;
    }

    public void cropImage(String imagePath) {
        Uri sourceUri = Uri.parse("file://" + imagePath);
        Log.d(getLocalClassName(), "ImagePath: " + sourceUri);

        // The crop always writes to the same "cropped" file, so each crop replaces the last one.
        Uri destinationUri = Uri.fromFile(new File(fileDirectory, "cropped"));
        Log.d(getLocalClassName(), "Destination: " + destinationUri);

        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);

        options.setToolbarColor(getResources().getColor(R.color.blue));

        // Forces a square crop scaled to at most 200 by 200 pixels. Starting the crop from this
        // activity delivers its result to onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(200, 200)
                .withOptions(options)
                .start(this);
    }

    /**
     * Returns the first non-null fragment in the manager's list whose user-visible hint is set, or
     * null if there is none; when several qualify, list order decides.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.getUserVisibleHint())
                return fragment;
        }
        return null;
    }
}
