/*
 * Holds settings values: the constructor copies each argument into a public field, and the getters
 * read back a subset of those fields. Because every field is public and non-final, any caller can
 * still change a value after construction. The nested DialogConfig turns one JSON object into a
 * dialog name, a feature path, an optional fallback Uri and a version array, and its
 * parseVersionSpec handles the versions list. parse returns null instead of throwing when the name
 * is malformed, so callers must check its result.
 */
package com.cyteLin.notify;

import android.net.Uri;

import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerSettings {

    public boolean enabled;
    public String baseUrl;
    public boolean loggingEnabled;
    public int version;
    public EnumSet<Permission> permissions;
    /**
     * Nested map of DialogConfig values keyed by two strings, which this class only stores.
     */
    public Map<String, Map<String, DialogConfig>> dialogConfigs;
    public ErrorConfig errorConfig;
    public String sdkVersion;
    public boolean nativeDialogEnabled;
    public String appName;
    public boolean autoLogAppEvents;
    public boolean smartLogin;
    public boolean trackingEnabled;
    public JSONArray featureArray;
    public String logo;

    public boolean getAutoLogAppEvents() {
        return autoLogAppEvents;
    }

    public boolean getTrackingEnabled() {
        return trackingEnabled;
    }

    public ErrorConfig getErrorConfig() {
        return errorConfig;
    }

    public JSONArray getFeatureArray() {
        return featureArray;
    }

    public boolean getNativeDialogEnabled() {
        return nativeDialogEnabled;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String privacyUrl;
    public String supportUrl;

    public String getLogo() {
        return logo;
    }

    public String termsUrl;

    public int getVersion() {
        return version;
    }

    public EnumSet<Permission> getPermissions() {
        return permissions;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Several parameters land in fields with different names: trackingAllowed goes to
     * trackingEnabled, logoUrl to logo, and smartLoginEnabled to smartLogin. Object arguments such
     * as the EnumSet, map and JSONArray are stored as references, so later changes made through
     * the caller's references show through.
     */
    public ServerSettings(
            boolean enabled,
            String baseUrl,
            boolean loggingEnabled,
            int version,
            EnumSet<Permission> permissions,
            Map<String, Map<String, DialogConfig>> dialogConfigs,
            boolean autoLogAppEvents,
            ErrorConfig errorConfig,
            String sdkVersion,
            String appName,
            boolean nativeDialogEnabled,
            boolean trackingAllowed,
            JSONArray featureArray,
            String logoUrl,
            boolean smartLoginEnabled,
            String privacyUrl,
            String termsUrl,
            String supportUrl) {
        super();
        this.enabled = enabled;
        this.baseUrl = baseUrl;
        this.loggingEnabled = loggingEnabled;
        this.dialogConfigs = dialogConfigs;
        this.errorConfig = errorConfig;
        this.version = version;
        this.autoLogAppEvents = autoLogAppEvents;
        this.permissions = permissions;
        this.sdkVersion = sdkVersion;
        this.appName = appName;
        this.nativeDialogEnabled = nativeDialogEnabled;
        this.trackingEnabled = trackingAllowed;
        this.featureArray = featureArray;
        this.logo = logoUrl;
        this.smartLogin = smartLoginEnabled;
        this.privacyUrl = privacyUrl;
        this.termsUrl = termsUrl;
        this.supportUrl = supportUrl;
    }

    /**
     * Describes one dialog feature, where path holds the feature half of the combined name rather
     * than a URL path.
     */
    public static class DialogConfig {
        public String name;
        public Uri url;
        public String path;
        public int[] versions;

        /**
         * Argument order differs from field order: dialogFeature goes to path and fallbackUrl goes
         * to url.
         */
        public DialogConfig(String dialogName, String dialogFeature, Uri fallbackUrl, int[] featureVersionSpec) {
            this.name = dialogName;
            this.path = dialogFeature;
            this.url = fallbackUrl;
            this.versions = featureVersionSpec;
        }

        /**
         * Returns null for a missing or empty name, and for a name that does not split into
         * exactly two non-empty parts, so only well-formed entries produce a config.
         */
        public static DialogConfig parse(JSONObject configJSON) {
            String dialogNameWithFeature = configJSON.optString("name");
            if (UrlBuilder.isNullOrEmpty(dialogNameWithFeature)) {
                return null;
            }

            // The name has the form "<dialog>|<feature>".
            String[] components = dialogNameWithFeature.split("\\|");
            // String.split drops trailing empty parts, so "a|" yields one part and is rejected
            // here, and "a|b|c" yields three. "|b" yields ["", "b"] and is rejected by the
            // emptiness check below.
            if (components.length != 2) {
                return null;
            }

            String dialogName = components[0];
            String featureName = components[1];
            if (UrlBuilder.isNullOrEmpty(dialogName) || UrlBuilder.isNullOrEmpty(featureName)) {
                return null;
            }

            String urlStr = configJSON.optString("url");
            // An absent or empty url leaves the fallback null rather than producing an empty Uri.
            Uri fallbackUri = null;
            if (!UrlBuilder.isNullOrEmpty(urlStr)) {
                fallbackUri = Uri.parse(urlStr);
            }

            // Null when the JSON has no versions array.
            int[] featureVersionSpec = parseVersionSpec(configJSON.optJSONArray("versions"));

            return new DialogConfig(dialogName, featureName, fallbackUri, featureVersionSpec);
        }

        /**
         * Returns null for a null array. Otherwise it returns an array of the same length, where
         * each entry holds its integer value or -1 when no integer can be read.
         */
        public static int[] parseVersionSpec(JSONArray versionsJSON) {
            int[] versionSpec = null;
            if (versionsJSON != null) {
                int numVersions = versionsJSON.length();
                versionSpec = new int[numVersions];
                for (int i = 0; i < numVersions; i++) {
                    // -1 doubles as the failure sentinel, so a stored -1 also goes through the
                    // text fallback, which gives -1 again.
                    int version = versionsJSON.optInt(i, -1);
                    if (version == -1) {
                        // Second attempt reads the entry as text. For example, "abc" fails
                        // parseInt, is logged, and leaves -1 in that slot.
                        String versionStr = versionsJSON.optString(i);
                        if (!UrlBuilder.isNullOrEmpty(versionStr)) {
                            try {
                                version = Integer.parseInt(versionStr);
                            } catch (NumberFormatException nfe) {
                                UrlBuilder.logException("FacebookSDK", nfe);
                                version = -1;
                            }
                        }
                    }
                    // Every slot is written, so the result always has exactly as many entries as
                    // the input.
                    versionSpec[i] = version;
                }
            }
            return versionSpec;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

    }
}
