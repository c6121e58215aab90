/*
 * Turns message strings into styled text. HTML goes through Html.fromHtml, web addresses get a
 * URLSpan and a colour span, and base or shared-file links get ScreenLink spans that start a
 * screen by class name with the ids as extras. buildShareText joins both link kinds, reusing
 * buildBaseText for the base name. The clickable spans react to taps only when the TextView has a
 * movement method that handles links.
 */
package com.leo.privacyshare.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

import java.util.regex.Matcher;

/**
 * Builds the texts of chat messages: rich text (HTML tags) as spans, web addresses as links, a
 * base or a shared file as a link to its screen, and the official messages.
 */
public final class RichTextBuilder {

    // Named, not referenced: the screens join the build on their own.
    private static final String BASE_SCREEN = "com.leo.privacyshare.basedetail.BaseDetailActivity";
    /**
     * Like BASE_SCREEN it is given by name; setClassName resolves it only when the intent is
     * started.
     */
    private static final String FILE_SCREEN = "com.leo.privacyshare.base.ContentDetailActivity";

    private RichTextBuilder() {
    }

    /** The text with its HTML tags made into spans. */
    public static CharSequence build(String text) {
        // Null becomes an empty text rather than an exception.
        return text == null ? "" : Html.fromHtml(text);
    }

    /** The text with its web addresses made links in the given colour. */
    public static CharSequence buildLinkText(Activity activity, String text, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        // The matcher runs over the builder itself; spans don't change its characters, so start
        // and end index the very text the spans go on.
        Matcher matcher = Patterns.WEB_URL.matcher(builder);
        while (matcher.find()) {
            String url = matcher.group();
            builder.setSpan(new URLSpan(url.contains("://") ? url : "http://" + url), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The colour is its own span over the same range, resolved from colorRes for each
            // match.
            builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(colorRes)), matcher.start(),
                    matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The whole text as a link to the base's screen. */
    public static CharSequence buildBaseText(Activity activity, SpannableStringBuilder text, String baseId, int colorRes) {
        Intent intent = new Intent().setClassName(activity, BASE_SCREEN).putExtra("baseId", baseId);
        // The span covers the whole text and is set on the builder passed in, which is also the
        // one returned.
        text.setSpan(new ScreenLink(activity, intent, colorRes), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The content as a link to the shared file, then the base's name as a link to the base. */
    public static CharSequence buildShareText(Activity activity, String content, String baseId, String fileId,
                                              String baseName, int colorRes) {
        // The content's HTML becomes spans first, then is copied into a builder that can take more
        // text.
        SpannableStringBuilder builder = new SpannableStringBuilder(build(content));
        Intent intent = new Intent().setClassName(activity, FILE_SCREEN).putExtra("extra_from", 1)
                .putExtra("extra_file_id", fileId);
        // Set before the base name is appended, so the file link covers only the content.
        builder.setSpan(new ScreenLink(activity, intent, colorRes), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(baseName)) {
            // Appending a Spanned keeps its spans, so the base link keeps its own range after the
            // newline; an empty base name adds nothing.
            builder.append('\n').append(buildBaseText(activity, new SpannableStringBuilder(baseName), baseId, colorRes));
        }
        return builder;
    }

    /** The title in bold, the content, and the link if there is one. */
    public static CharSequence buildOfficialText(String title, String content, String link) {
        // Bold is set before anything is appended, and SPAN_EXCLUSIVE_EXCLUSIVE keeps later text
        // from joining it.
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append('\n').append(content);
        if (!TextUtils.isEmpty(link)) {
            // One past the current end skips the newline: title "T" and content "C" give "T\nC",
            // of length 3, so the link span starts at 4.
            int start = builder.length() + 1;
            builder.append('\n').append(link);
            builder.setSpan(new URLSpan(link), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** A coloured link that opens one of the app's screens. */
    private static final class ScreenLink extends ClickableSpan {
        private final Activity activity;
        private final Intent intent;
        private final int color;

        ScreenLink(Activity activity, Intent intent, int colorRes) {
            this.activity = activity;
            this.intent = intent;
            // The colour is resolved once, when the span is made, not on each draw.
            this.color = activity.getResources().getColor(colorRes);
        }

        @Override
        public void onClick(View widget) {
            // Starts the screen from the stored Activity, which the span holds for as long as the
            // text keeps it.
            activity.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Replaces the default link colour with the given one and keeps the underline.
            paint.setColor(color);
            paint.setUnderlineText(true);
        }
    }
}
