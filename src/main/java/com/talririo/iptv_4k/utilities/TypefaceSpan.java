package com.talririo.iptv_4k.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// Sets a font from the assets on the text it spans (the screens' titles).
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public TypefaceSpan(Context context, String assetPath) {
        typeface = Utilities.getTypeface(context, assetPath);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
