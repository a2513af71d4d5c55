/*
 * Lazily created singleton that loads seven Proxima Nova font files from the app's assets once, in
 * its constructor. It hands out the same Typeface objects through one getter per face. Callers
 * such as FittingSlidingTabLayout fetch it with getInstance(context), so the font files are not
 * read again for each view.
 */
package com.fenrato.metric.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceManager {

    private Context mContext;

    private static TypefaceManager mTypefaceManagerSingleton;

    private Typeface mProximaNovaBoldTypeface;
    private Typeface mProximaNovaLightTypeface;
    private Typeface mProximaNovaLightItalicTypeface;
    private Typeface mProximaNovaRegularTypeface;
    private Typeface mProximaNovaRegularItalicTypeface;
    private Typeface mProximaNovaSemiBoldTypeface;
    private Typeface mProximaNovaSemiBoldItalicTypeface;

    /**
     * Only the first call's Context is used and kept; later calls return the existing instance
     * whatever Context they pass.
     */
    public static TypefaceManager getInstance(Context context) {
        if (mTypefaceManagerSingleton == null) {
            mTypefaceManagerSingleton = new TypefaceManager(context);
        }
        return mTypefaceManagerSingleton;
    }

    /**
     * Protected, so instances come only through getInstance or a subclass. Each path is relative
     * to the assets folder, so renaming a font file means changing its string here.
     */
    protected TypefaceManager(Context context) {
        mContext = context;
        mProximaNovaBoldTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Bold.otf");
        mProximaNovaLightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Light.otf");
        mProximaNovaLightItalicTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-LightItalic.otf");
        mProximaNovaRegularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Regular.otf");
        mProximaNovaRegularItalicTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-RegularItalic.otf");
        mProximaNovaSemiBoldTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Semibold.otf");
        mProximaNovaSemiBoldItalicTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-SemiboldItalic.otf");

    }

    public Typeface getProximaNovaBold() {
        return mProximaNovaBoldTypeface;
    }

    public Typeface getProximaNovaLight() {
        return mProximaNovaLightTypeface;
    }

    public Typeface getProximaNovaLightItalic() {
        return mProximaNovaLightItalicTypeface;
    }

    public Typeface getProximaNovaRegular() {
        return mProximaNovaRegularTypeface;
    }

    public Typeface getProximaNovaRegularItalic() {
        return mProximaNovaRegularItalicTypeface;
    }

    public Typeface getProximaNovaSemibold() {
        return mProximaNovaSemiBoldTypeface;
    }

    public Typeface getProximaNovaSemiboldItalic() {
        return mProximaNovaSemiBoldItalicTypeface;
    }

}
