/*
 * Holds a user's account data: identity and auth string, point and reward counts, store details
 * and location, voucher terms, tags, and flags for specialist status, rewards, points and Twitter
 * prompts. The long constructor fills most fields through their setters. The specialist texts and
 * flags, Twitter fields, password prompt flag, modulesID, and offline and tainted flags keep their
 * defaults until their own setters are called. The two Twitter prompt dates are passed in as
 * yyyy-MM-dd strings and stored as epoch milliseconds, staying -1 until a parse succeeds.
 */
package com.dorvalix.hpsmarts.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Profile {

    /**
     * id and auth have no setters; they are fixed once the constructor has run.
     */
    private int id;
    private String auth;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Boxed Integer, so these counts may be null. Callers unboxing them into int must check for
     * null first, or they will get a NullPointerException.
     */
    private Integer points;
    private Integer redeemablePoints;
    private Integer pendingRewards;
    private String qrCode;
    private String profileImageUrl;
    private String md5;
    /**
     * Not set by the constructor, so it reads 0 until setModulesID is called.
     */
    private int modulesID;
    private int storeBrandID;
    private String userType;
    private String voucherDescription;
    private String voucherDescriptionPlural;
    /**
     * Boxed here, but the constructor takes a primitive int and double, so values set there are
     * never null; only the setters can store null.
     */
    private Integer voucherRequiredPoints;
    private Double voucherValue;
    private String voucherStoreName;
    private String voucherStoreURL;
    private String voucherTerms;
    private String voucherTermsLink;
    /**
     * The constructor passes a primitive int, so storeID is non-null after construction;
     * setStoreID(null) can still clear it.
     */
    private Integer storeID;
    private boolean isInstructor;
    private boolean rewardsEnabled;
    /**
     * Produced only by setTags, which splits one space-separated string.
     */
    private String[] tags;
    private String storeType;
    private String specialistSuccessTitle;
    private String specialistSuccess;
    private String specialistTooltip;
    private boolean specialistEnabled = false;
    private boolean isSpecialist = false;
    private boolean specialistNotified = false;
    private boolean showChangePasswordPrompt;
    private boolean noTwitter;
    private boolean usePoints;
    private boolean canRedeem;
    private String storeTitle;
    private String storeAddress;
    private String storeTown;
    private String storePostcode;
    private String storeCountryCode;
    private String storeFullCountryName;
    private String storeBrandName;
    private String twitterUsername;
    private String twitterPrompt1;
    private String twitterPrompt2;
    private double storeLat;
    private double storeLng;

    /**
     * Neither flag is a constructor parameter; both start false and change only through setOffline
     * and setTainted.
     */
    private boolean isOffline = false;
    private boolean isTainted = false;

    /**
     * -1 means no date has been parsed yet. A successful setTwitterLastPrompted or
     * setTwitterNextPrompt call replaces it with epoch milliseconds.
     */
    private long twitterLastPrompted = -1;
    private long twitterNextPrompt = -1;

    /**
     * id and auth are assigned directly because they have no setters. Everything else goes through
     * its setter, so any logic added to a setter also runs here. tagsString must not be null,
     * because setTags splits it without a check and would throw a NullPointerException.
     */
    public Profile(int id, String auth, String firstName, String lastName, String email, Integer points, Integer redeemablePoints, Integer pendingRewards, String qrCode, String profileImageUrl, String md5, String userType, boolean isInstructor, boolean rewardsEnabled, int storeID, double storeLat, double storeLng, String storeType, String storeTitle, String storeAddress, String storeTown, String storePostcode, String storeCountryCode, String storeFullCountryName, String storeBrandName, int storeBrandID, String voucherDescription, String voucherDescriptionPlural, int voucherRequiredPoints, double voucherValue, String voucherStoreName, String voucherStoreURL, String voucherTerms, String voucherTermsLink, String tagsString, boolean usePoints, boolean canRedeem) {
        this.id = id;
        this.auth = auth;
        setFirstName(firstName);
        setLastName(lastName);
        setEmail(email);
        setPoints(points);
        setRedeemablePoints(redeemablePoints);
        setPendingRewards(pendingRewards);
        setQrCode(qrCode);
        setProfileImageUrl(profileImageUrl);
        setMd5(md5);
        setUserType(userType);
        setInstructor(isInstructor);
        setRewardsEnabled(rewardsEnabled);
        setUsePoints(usePoints);
        setCanRedeem(canRedeem);
        setStoreID(storeID);
        setStoreLat(storeLat);
        setStoreLng(storeLng);
        setStoreType(storeType);
        setStoreTitle(storeTitle);
        setStoreAddress(storeAddress);
        setStoreTown(storeTown);
        setStorePostcode(storePostcode);
        setStoreCountryCode(storeCountryCode);
        setStoreFullCountryName(storeFullCountryName);
        setStoreBrandName(storeBrandName);
        setStoreBrandID(storeBrandID);
        setVoucherDescription(voucherDescription);
        setVoucherDescriptionPlural(voucherDescriptionPlural);
        setVoucherRequiredPoints(voucherRequiredPoints);
        setVoucherValue(voucherValue);
        setVoucherStoreName(voucherStoreName);
        setVoucherStoreURL(voucherStoreURL);
        setVoucherTerms(voucherTerms);
        setVoucherTermsLink(voucherTermsLink);
        setTags(tagsString);
    }

    public int getID() {
        return id;
    }

    public String getAuth() {
        return auth;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getModulesID() {
        return modulesID;
    }

    public void setModulesID(int modulesID) {
        this.modulesID = modulesID;
    }

    public double getStoreLng() {
        return storeLng;
    }

    public void setStoreLng(double storeLng) {
        this.storeLng = storeLng;
    }

    public double getStoreLat() {
        return storeLat;
    }

    public void setStoreLat(double storeLat) {
        this.storeLat = storeLat;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public void setStoreTitle(String storeTitle) {
        this.storeTitle = storeTitle;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public String getStoreTown() {
        return storeTown;
    }

    public void setStoreTown(String storeTown) {
        this.storeTown = storeTown;
    }

    public String getStorePostcode() {
        return storePostcode;
    }

    public void setStorePostcode(String storePostcode) {
        this.storePostcode = storePostcode;
    }

    public String getStoreCountryCode() {
        return storeCountryCode;
    }

    public void setStoreCountryCode(String storeCountryCode) {
        this.storeCountryCode = storeCountryCode;
    }

    public String getStoreFullCountryName() {
        return storeFullCountryName;
    }

    public void setStoreFullCountryName(String storeFullCountryName) {
        this.storeFullCountryName = storeFullCountryName;
    }

    public String getStoreBrandName() {
        return storeBrandName;
    }

    public void setStoreBrandName(String storeBrandName) {
        this.storeBrandName = storeBrandName;
    }

    public int getStoreBrandID() {
        return storeBrandID;
    }

    public void setStoreBrandID(int storeBrandID) {
        this.storeBrandID = storeBrandID;
    }

    public Integer getStoreID() {
        return storeID;
    }

    /**
     * Accepts null, unlike the primitive int the constructor passes in.
     */
    public void setStoreID(Integer storeID) {
        this.storeID = storeID;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getVoucherDescription() {
        return voucherDescription;
    }

    public void setVoucherDescription(String voucherDescription) {
        this.voucherDescription = voucherDescription;
    }

    public String getVoucherDescriptionPlural() {
        return voucherDescriptionPlural;
    }

    public void setVoucherDescriptionPlural(String voucherDescriptionPlural) {
        this.voucherDescriptionPlural = voucherDescriptionPlural;
    }

    public Integer getVoucherRequiredPoints() {
        return voucherRequiredPoints;
    }

    public void setVoucherRequiredPoints(Integer voucherRequiredPoints) {
        this.voucherRequiredPoints = voucherRequiredPoints;
    }

    public Double getVoucherValue() {
        return voucherValue;
    }

    public void setVoucherValue(Double voucherValue) {
        this.voucherValue = voucherValue;
    }

    public String getVoucherStoreName() {
        return voucherStoreName;
    }

    public void setVoucherStoreName(String voucherStoreName) {
        this.voucherStoreName = voucherStoreName;
    }

    public String getVoucherStoreURL() {
        return voucherStoreURL;
    }

    public void setVoucherStoreURL(String voucherStoreURL) {
        this.voucherStoreURL = voucherStoreURL;
    }

    public String getVoucherTerms() {
        return voucherTerms;
    }

    public void setVoucherTerms(String voucherTerms) {
        this.voucherTerms = voucherTerms;
    }

    public String getVoucherTermsLink() {
        return voucherTermsLink;
    }

    public void setVoucherTermsLink(String voucherTermsLink) {
        this.voucherTermsLink = voucherTermsLink;
    }

    public Integer getPendingRewards() {
        return pendingRewards;
    }

    public void setPendingRewards(Integer pendingRewards) {
        this.pendingRewards = pendingRewards;
    }

    public Integer getRedeemablePoints() {
        return redeemablePoints;
    }

    public void setRedeemablePoints(Integer redeemablePoints) {
        this.redeemablePoints = redeemablePoints;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public boolean isTainted() {
        return isTainted;
    }

    public void setTainted(boolean isTainted) {
        this.isTainted = isTainted;
    }

    public boolean isInstructor() {
        return isInstructor;
    }

    public void setInstructor(boolean isInstructor) {
        this.isInstructor = isInstructor;
    }

    /**
     * Named differently from the other boolean getters; it returns the rewardsEnabled field.
     */
    public boolean rewardsAreEnabled() {
        return rewardsEnabled;
    }

    public void setRewardsEnabled(boolean rewardsEnabled) {
        this.rewardsEnabled = rewardsEnabled;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * split treats the single space as a pattern. "red blue" gives ["red","blue"], and "red  blue"
     * gives ["red","","blue"] because the two spaces leave an empty piece between them. Trailing
     * empty pieces are dropped, so "red " gives ["red"]. A null argument throws a
     * NullPointerException.
     */
    public void setTags(String tagsString) {
        this.tags = tagsString.split(" ");
    }

    public String getSpecialistSuccessTitle() {
        return specialistSuccessTitle;
    }

    public void setSpecialistSuccessTitle(String specialistSuccessTitle) {
        this.specialistSuccessTitle = specialistSuccessTitle;
    }

    public String getSpecialistSuccess() {
        return specialistSuccess;
    }

    public void setSpecialistSuccess(String specialistSuccess) {
        this.specialistSuccess = specialistSuccess;
    }

    public String getSpecialistTooltip() {
        return specialistTooltip;
    }

    public void setSpecialistTooltip(String specialistTooltip) {
        this.specialistTooltip = specialistTooltip;
    }

    public boolean isSpecialistEnabled() {
        return specialistEnabled;
    }

    public void setSpecialistEnabled(boolean specialistEnabled) {
        this.specialistEnabled = specialistEnabled;
    }

    public boolean isSpecialist() {
        return isSpecialist;
    }

    /**
     * Setter named setIsSpecialist rather than setSpecialist; it writes the isSpecialist field
     * read by isSpecialist().
     */
    public void setIsSpecialist(boolean isSpecialist) {
        this.isSpecialist = isSpecialist;
    }

    public boolean isSpecialistNotified() {
        return specialistNotified;
    }

    public void setSpecialistNotified(boolean specialistNotified) {
        this.specialistNotified = specialistNotified;
    }

    public void setShowChangePasswordPrompt(boolean showChangePasswordPrompt) {
        this.showChangePasswordPrompt = showChangePasswordPrompt;
    }

    /**
     * Getter for showChangePasswordPrompt; it shares the field's name rather than using an is or
     * get prefix.
     */
    public boolean showChangePasswordPrompt() {
        return showChangePasswordPrompt;
    }

    /**
     * The only getter here that replaces null: it returns an empty string, so callers can use the
     * result without a null check.
     */
    public String getTwitterUsername() {
        return twitterUsername != null ? twitterUsername : "";
    }

    public void setTwitterUsername(String twitterUsername) {
        this.twitterUsername = twitterUsername;
    }

    public String getTwitterPrompt1() {
        return twitterPrompt1;
    }

    public void setTwitterPrompt1(String twitterPrompt1) {
        this.twitterPrompt1 = twitterPrompt1;
    }

    public String getTwitterPrompt2() {
        return twitterPrompt2;
    }

    public void setTwitterPrompt2(String twitterPrompt2) {
        this.twitterPrompt2 = twitterPrompt2;
    }

    public long getTwitterLastPrompted() {
        return twitterLastPrompted;
    }

    /**
     * A null or empty argument is ignored, and the previous value (initially -1) is kept. The text
     * is read as yyyy-MM-dd in the default time zone, so the stored millis mark that zone's
     * midnight. On a ParseException the stack trace is printed and the old value remains. A new
     * formatter is built on every call, so no SimpleDateFormat instance, which holds mutable
     * state, is shared between calls.
     */
    public void setTwitterLastPrompted(String twitterLastPrompted) {
        if (twitterLastPrompted != null && twitterLastPrompted.length() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(twitterLastPrompted);
                this.twitterLastPrompted = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public long getTwitterNextPrompt() {
        return twitterNextPrompt;
    }

    /**
     * Same steps as setTwitterLastPrompted, but for the next-prompt time: empty or null input and
     * failed parses leave the existing value, initially -1, in place.
     */
    public void setTwitterNextPrompt(String twitterNextPrompt) {
        if (twitterNextPrompt != null && twitterNextPrompt.length() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(twitterNextPrompt);
                this.twitterNextPrompt = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNoTwitter() {
        return noTwitter;
    }

    public void setNoTwitter(boolean noTwitter) {
        this.noTwitter = noTwitter;
    }

    /**
     * Getter for usePoints under a can-prefixed name.
     */
    public boolean canUsePoints() {
        return usePoints;
    }

    public void setUsePoints(boolean usePoints) {
        this.usePoints = usePoints;
    }

    /**
     * Getter for the canRedeem field; it shares the field's name.
     */
    public boolean canRedeem() {
        return canRedeem;
    }

    public void setCanRedeem(boolean canRedeem) {
        this.canRedeem = canRedeem;
    }
}
