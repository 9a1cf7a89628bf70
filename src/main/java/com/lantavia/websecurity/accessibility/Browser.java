/*
 * Base parser that reads a browser's current address from its accessibility node tree.
 * BrowserMonitor calls init with the package manager, then collectData with the window root, then
 * getURL. Subclasses supply view ids, the stop-loading resource name and a log tag. collectData
 * logs whether a progress bar is present, may stop early while the user edits the address, and
 * otherwise takes URL-shaped text from the first URL bar id that yields any text.
 */
package com.lantavia.websecurity.accessibility;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.lantavia.websecurity.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
abstract class Browser {
    static final String ABOUT_BLANK = "about:blank";

    /**
     * Reset to null at the start of every collectData call, so it only holds what the latest pass
     * found.
     */
    private String lastURL = null;
    /**
     * Stays 0 unless init succeeds in reading the package info.
     */
    int appVersionCode;
    /**
     * Set only when canDetectLoading is false, and kept between collectData calls on the same
     * instance.
     */
    private boolean isEditing;

    protected abstract String getStopContentDescription();

    protected abstract void setStopContentDescription(String contentDescription);

    protected boolean isAppSpecificBrowser() {
        return false;
    }

    protected abstract String[] getStopButtonId();

    public abstract String getPackageName();

    protected abstract String[] getUrlBarId();

    protected abstract String[] getProgressBarId();

    protected abstract String getTag();

    protected abstract String getStopLoadingId();

    protected String[] getDeleteButtonId() {
        return new String[]{""};
    }

    /**
     * Both lookups share one try, so if the package is missing neither value is read, and the stop
     * description and version code keep their previous values.
     */
    public void init(PackageManager pm) {
        Resources resources = null;
        PackageInfo packageInfo = null;
        try {
            resources = pm.getResourcesForApplication(getPackageName());
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(getTag(), getPackageName() + " browser is not installed");
        }

        if (resources != null) {
            // The name is fully qualified as "package:type/name", so no default type or package is
            // passed. getIdentifier returns 0 when the resource is not found.
            int rStopLoading = resources.getIdentifier(getStopLoadingId(), null, null);
            if (rStopLoading != 0) {
                setStopContentDescription(resources.getString(rStopLoading));
            }
        }

        if (packageInfo != null) {
            appVersionCode = packageInfo.versionCode;
        }
    }

    void collectData(@Nullable BrowserMonitor.NodeInfo rootNode) {

        resetValues();

        if (rootNode == null) {
            /* Can not extract data from a null container. */
            return;
        }

        //Progress Bar
        boolean isProgressBarVisible = false;
        // The progress bar result is only logged and does not change how the URL is extracted
        // below.
        for (String aProgressBarId : getProgressBarId()) {
            if (safeFindElementById(rootNode, aProgressBarId)) {
                BDUtils.logDebugError(getTag(), "Progress Bar Found");
                isProgressBarVisible = true;
                break;
            }
        }

        if (!isProgressBarVisible) {
            BDUtils.logDebugError(getTag(), "Progress Bar Not Found");
        }

        // When loading cannot be detected, a visible delete button is taken to mean the address
        // bar is being edited. In that case no URL is read, and lastURL stays null after the
        // reset.
        if (!canDetectLoading()) {
            BDUtils.logDebugError(getTag(), "Cannot detect loading of pages, scanning for delete button");
            boolean deleteButtonFound = false;
            for (String aDeleteBtn : getDeleteButtonId()) {
                if (safeFindElementById(rootNode, aDeleteBtn)) {
                    BDUtils.logDebugError(getTag(), "Delete button found, user editing url");
                    isEditing = true;
                    deleteButtonFound = true;
                    break;
                }
            }

            if (!deleteButtonFound) {
                BDUtils.logDebugError(getTag(), "Delete button not found");
                isEditing = false;
            }

            if (isEditing) {
                // This early return must release the root itself, just as the end of the method
                // does.
                rootNode.recycle();
                return;
            }
        }

        boolean isUrlbarVisible = false;
        // Only the first id whose views yield any non-empty text is used. Later ids are skipped
        // even if none of that text matched a URL.
        for (String anUrlBarId : getUrlBarId()) {
            Set<String> urlBarTexts = safeTransformElementsById(rootNode, anUrlBarId);
            if (urlBarTexts.isEmpty()) {
                continue;
            }

            // Texts are visited in TreeSet sort order, and each match overwrites lastURL, so the
            // last matching text in that order wins. m.group returns only the first URL-shaped
            // substring, so "go to example.com now" gives "example.com".
            for (String urlString : urlBarTexts) {
                Matcher m = Patterns.WEB_URL.matcher(urlString);
                if (m.find()) {
                    lastURL = m.group();
                    BDUtils.logDebugError(getTag(), "find url = " + lastURL);
                } else if (urlString.equalsIgnoreCase(ABOUT_BLANK)) {
                    lastURL = ABOUT_BLANK;
                    BDUtils.logDebugError(getTag(), "find url = " + lastURL);
                }
            }
            isUrlbarVisible = true;
            break;
        }

        if (!isUrlbarVisible) {
            BDUtils.logDebugError(getTag(), "URL bar not found.");
        }

        rootNode.recycle();
    }

    private boolean safeFindElementById(@NonNull BrowserMonitor.NodeInfo rootNodeInfo, String viewId) {
        // Only the number of matches matters, so every found node is recycled immediately, and a
        // null or empty result means false.
        List<AccessibilityNodeInfo> children = rootNodeInfo.findAccessibilityNodeInfosByViewId(viewId);

        if (children == null) {
            return false;
        }

        for (AccessibilityNodeInfo child : children) {
            child.recycle();
        }

        return children.size() > 0;
    }

    /*
     * Collects the non-empty texts of the views with the given id; the found nodes are recycled.
     */
    private Set<String> safeTransformElementsById(@NonNull BrowserMonitor.NodeInfo rootNodeInfo, String viewId) {
        List<AccessibilityNodeInfo> children = rootNodeInfo.findAccessibilityNodeInfosByViewId(viewId);

        if (children == null) {
            return Collections.emptySet();
        }

        Set<String> collected = new TreeSet<>();
        for (AccessibilityNodeInfo child : children) {
            CharSequence c = child.getText();
            if (!TextUtils.isEmpty(c)) {
                collected.add(c.toString());
            }

            child.recycle();
        }

        return collected;
    }

    String getURL() {
        if (!TextUtils.isEmpty(lastURL) && !lastURL.equalsIgnoreCase(ABOUT_BLANK)) {
            if (!Utils.isValidUrl(lastURL)) {
                lastURL = "http://" + lastURL;
            }
        }

        return lastURL;
    }

    /**
     * By default loading is assumed detectable, so collectData skips the delete-button check.
     */
    protected boolean canDetectLoading() {
        return true;
    }

    private AccessibilityNodeInfo mCloseButton;

    @Deprecated
    void closeMiniBrowser() {
        /* Close smoothly if the button was passed */
        if (mCloseButton != null && mCloseButton.isClickable()) {
            mCloseButton.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }

        /* Recycle the button in any case */
        recycleCloseButton();
    }

    @Deprecated
    void recycleCloseButton() {
        if (mCloseButton != null) {
            mCloseButton.recycle();
        }
    }


    /**
     * Only lastURL is cleared, while isEditing keeps its value from the previous pass.
     */
    private void resetValues() {
        lastURL = null;
    }
}
