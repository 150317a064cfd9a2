/*
 * The WebView features the app asks for.
 */
package app.webview;

public final class WebFeatures {
    /**
     * Declared first so that it is initialised before the features. Each WebFeature constructor
     * adds itself to ApiFeature.values, so loading this class registers all five.
     */
    public static final FeatureReport REPORT = new FeatureReport();
    public static final WebFeature WEB_MESSAGE_LISTENER = new WebFeature("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final WebFeature PROVIDER_CACHE = new WebFeature("PROVIDER_CACHE", "PROVIDER_CACHE");
    /**
     * The field name differs from the string names; lookups by name must use the array-buffer
     * name, not the field's.
     */
    public static final WebFeature MESSAGE_PAYLOAD = new WebFeature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
    public static final WebFeature MULTI_PROCESS = new WebFeature("MULTI_PROCESS", "MULTI_PROCESS");
    public static final WebFeature MULTI_PROFILE = new WebFeature("MULTI_PROFILE", "MULTI_PROFILE");
}
