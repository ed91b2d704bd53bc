/*
 * Displays text in an inflated TextView with tappable links. Each setText overload builds an HTML
 * string, renders it with Html.fromHtml and then calls restyleUrls, which swaps every URLSpan for
 * a UrlSpanBold. Free text gets '<' escaped and web URLs wrapped in anchors, plus author and
 * mention links in the app's own URI scheme for comments. Words with a '#' are linked to a search
 * URI after rendering. In the layout editor the inner TextView is not looked up.
 */
package com.oblelio.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.model.Comment;
import com.oblelio.model.Notification;
import com.oblelio.model.User;
import com.oblelio.model.UserTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps an internally inflated TextView and turns URLs, hashtags and user
 * references in its text into links.
 */
public class LinkedTextView extends LinearLayout {

    private static final String TAG = LinkedTextView.class.getSimpleName();
    /**
     * The final character class excludes '.', ',', ';', ':', '!' and '?', so trailing sentence
     * punctuation stays outside the link.
     */
    private static final Pattern httpPattern =  Pattern.compile("(http://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
    /**
     * Group 1 keeps the preceding whitespace or line start so the replacement can restore it;
     * group 2 runs to the next whitespace.
     */
    private static final Pattern wwwPattern =   Pattern.compile("(\\s|^)(www.\\S*)");

    /**
     * \x23 is '#', so this matches a hash followed by word characters.
     */
    private static final Pattern hashtagListPattern = Pattern.compile("\\x23\\w+");

    private TextView mTextView;

    public LinkedTextView(Context context) {
        super(context);
        init();
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setTypeface(Typeface tf) {
        mTextView.setTypeface(tf);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextSize(int sp) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Order matters: '<' is escaped before the anchor markup is added, so the added tags stay live
     * while typed ones show as text. Newlines become <br> because fromHtml would otherwise
     * collapse them.
     */
    public void setText(Comment comment) {
        String commentBody = comment.getBody();
        commentBody = convertHttpLinks(convertLessThan(commentBody));
        String commentText = insertUserLink(commentBody, comment.getUser());
        commentText = linkifyMentions(commentText, comment.getMentions());

        mTextView.setText(Html.fromHtml(commentText.replaceAll("\n", "<br>")));

        // Hashtags are linked on the rendered text, before restyleUrls, so their spans are
        // restyled too.
        linkifyHashtags();
        restyleUrls();
    }

    /**
     * Lists the users that thanked, each linked to their profile.
     */
    public void setText(ArrayList<UserTag> thankers) {
        // Joins the users' HTML-encoded names with ", ", each one a bold link to its profile.
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < thankers.size(); i++) {
            UserTag thanker = thankers.get(i);
            buffer.append("<b><a href=\"oblelio://users/")
                    .append(thanker.getId())
                    .append("\">")
                    .append(TextUtils.htmlEncode(thanker.getDisplayName()))
                    .append("</a></b>");
            if (i != thankers.size() - 1) {
                buffer.append(", ");
            }
        }

        mTextView.setText(Html.fromHtml(buffer.toString()));
        restyleUrls();
    }

    /**
     * Pairs are (title, list id). With no top lists but other lists present, only a "See all
     * lists" link is shown; with neither, the text ends up empty. Otherwise the titles are joined
     * with ", " and followed by " and " plus a pluralised count linking to all lists.
     */
    public void setText(Resources res, List<Pair<String, String>> topLists, int otherListCount, String discoveryId) {
        StringBuilder buffer = new StringBuilder();
        if (topLists == null || topLists.isEmpty()) {
            OblelioApplication.logError(TAG, "null set of top lists");
            if (otherListCount > 0) {
                buffer.append("<b><a href=\"oblelio://lists_for_discovery/")
                        .append(discoveryId)
                        .append("\">See all lists</a></b>");
                mTextView.setText(Html.fromHtml(buffer.toString()));
                restyleUrls();
                return;
            }
        }

        if (topLists != null) {
            for (int i = 0; i < topLists.size(); i++) {
                Pair<String, String> list = topLists.get(i);
                buffer.append("<b><a href=\"oblelio://lists/")
                        .append(list.second)
                        .append("\">")
                        .append(TextUtils.htmlEncode(list.first))
                        .append("</a></b>");
                if (i != topLists.size() - 1) {
                    buffer.append(", ");
                }
            }
        }

        if (otherListCount > 0) {
            String otherListsString =
                    res.getQuantityString(R.plurals.otherLists, otherListCount, otherListCount);
            buffer.append(" and <b><a href=\"oblelio://lists_for_discovery/")
                    .append(discoveryId)
                    .append("\">")
                    .append(otherListsString)
                    .append("</a></b>");
        }

        mTextView.setText(Html.fromHtml(buffer.toString()));
        restyleUrls();
    }

    /**
     * Same pipeline as the Comment overload, without author or mention links.
     */
    public void setText(String text) {
        String finalText = convertLessThan(text);
        finalText = convertHttpLinks(finalText);

        mTextView.setText(Html.fromHtml(finalText.replaceAll("\n", "<br>")));

        linkifyHashtags();
        restyleUrls();
    }

    /**
     * The description is rendered as HTML as given, without escaping or hashtag linking.
     */
    public void setText(Notification notification) {
        String finalText = notification.getFormattedDescription();
        mTextView.setText(Html.fromHtml(finalText));

        restyleUrls();
    }

    /**
     * Clearing the auto-link mask leaves only the links built here; LinkMovementMethod makes them
     * clickable.
     */
    private void init() {
        View.inflate(getContext(), R.layout.linked_text_view, this);

        if(!isInEditMode()) {
            mTextView = (TextView) findViewById(R.id.linked_text_view_internal);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTextView.setAutoLinkMask(0);
        }
    }

    /**
     * Add links to all hash tag style references to tags (e.g. #movie).
     */
    private void linkifyHashtags() {
        String scheme = "oblelio://search/";
        Linkify.addLinks(mTextView, hashtagListPattern, scheme);
    }

    /**
     * Prefixes the text with the author's bold, linked, HTML-encoded name and a space.
     */
    private static String insertUserLink(String text, User user) {
        StringBuilder buffer = new StringBuilder(text);

        // Add in linked display name
        buffer.insert(0, "<b><a href=\"oblelio://users/" + user.getId() + "\">" + TextUtils.htmlEncode(user.getDisplayName()) + "</a></b> ");

        return buffer.toString();
    }

    /**
     * Applies linkMentionsForUser once per mentioned user, each pass working on the previous
     * result.
     */
    private static String linkifyMentions(String text, ArrayList<User> mentions) {
        String finalText = text;
        for (User user : mentions) {
            finalText = linkMentionsForUser(finalText, user);
        }

        return finalText;
    }

    // Convert the '<' char first so that it doesn't get
    // processed by the url linker
    private static String convertLessThan(String text) {
        return text.replaceAll("<", "&lt;");
    }

    private static String convertHttpLinks(String text) {
        String result = httpPattern.matcher(text).replaceAll("<a href=\"$1\">$1</a>");
        return wwwPattern.matcher(result).replaceAll("$1<a href=\"http://$2\">$2</a>");
    }

    /**
     * Every exact occurrence of '@' plus the display name becomes a bold link to that user, with
     * the visible text HTML-encoded.
     */
    private static String linkMentionsForUser(String text, User user) {
        String userMention = "@" + user.getDisplayName();

        String userLink = "<b><a href=\"oblelio://users/" + user.getId() + "\">" + TextUtils.htmlEncode(userMention) + "</a></b>";

        // Needed to make replaceAll escape "special" characters
        return text.replaceAll(Pattern.quote(userMention), Matcher.quoteReplacement(userLink));
    }

    /**
     * Replaces each URLSpan with a UrlSpanBold carrying the same URL over the same range; the
     * Spannable returned is the TextView's own text.
     */
    private Spannable restyleUrls() {
        Spannable spannableText = (Spannable) mTextView.getText();
        URLSpan[] spans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);

        for (URLSpan span: spans) {
            int start = spannableText.getSpanStart(span);
            int end = spannableText.getSpanEnd(span);
            spannableText.removeSpan(span);
            URLSpan finalSpan = new UrlSpanBold(span.getURL());
            spannableText.setSpan(finalSpan, start, end, 0);
        }

        return spannableText;
    }
}
