/*
 * Returns text with a StyledTypefaceSpan over the first case-insensitive occurrence of one search
 * string, or of each of several strings; capitalize upper-cases the first character.
 */
package app.text;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.Locale;

public class TextHighlighter {

	public static String capitalize(String s) {
		// s must be non-empty, since charAt(0) throws on an empty string.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static SpannableStringBuilder highlightMatch(String text, String matchString, Typeface typeface) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// A blank match string returns the text with no span.
		if (matchString.length() <= 0 || matchString.trim().equals("")) {
			builder.append(text);
			return builder;
		}
		String lowercaseText = text.toLowerCase(Locale.US);
		String lowercaseFilter = matchString.toLowerCase(Locale.US);
		int startPos = lowercaseText.indexOf(lowercaseFilter);
		int endPos = startPos + lowercaseFilter.length();
		if (startPos < 0 || endPos < 0) {
			builder.append(text);
			return builder;
		}
		if (startPos >= 0 && endPos >= 0) {
			builder.append(text);
			StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan("", typeface);
			// EXCLUSIVE_INCLUSIVE lets text inserted at the span's end join the span, while text
			// inserted at its start stays outside.
			builder.setSpan(typefaceSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return builder;
	}

	public static SpannableStringBuilder highlightMatches(String text, String[] matchStrings, Typeface typeface) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(text);
		for (String tag : matchStrings) {
			// A blank tag ends the loop, so tags after it are not highlighted even when they
			// match.
			if (tag.length() <= 0 || tag.trim().equals("")) {
				break;
			}
			// Every span is set on the unchanged text, so spans from different tags may overlap.
			String lowercaseText = text.toLowerCase(Locale.US);
			String lowercaseTag = tag.toLowerCase(Locale.US);
			int startPos = lowercaseText.indexOf(lowercaseTag);
			int endPos = startPos + lowercaseTag.length();
			// An unmatched tag is skipped, and the later tags are still applied. Each matched tag
			// styles only its first occurrence.
			if (startPos < 0 || endPos < 0) {
				continue;
			}
			if (startPos >= 0 && endPos >= 0) {
				StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan("", typeface);
				builder.setSpan(typefaceSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		return builder;
	}
}
