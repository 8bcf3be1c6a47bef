package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//-----------------------------------------------------------------------------
// Class Name: LyricString
//
//
// This class is used to parse lyric string and populate spans when displayed.
// Includes methods to create spans for both custom tags 
// and pre-defined regex.
//
// Software Tree:
//		LyricString():		Constructor with no parameter
//		LyricString():		Constructor with a lyric string input
//		setString():		Copies lyric string
//		filterString():		Processes the lyric string and generates string with spans
//-----------------------------------------------------------------------------
@SuppressLint("DefaultLocale")
public class LyricString {
	/**
	 * The buffer and span lists are static, so every LyricString instance shares one buffer and
	 * one set of spans. Constructing a new instance or calling setString discards the text and
	 * spans of all others.
	 */
	private static StringBuilder stringbuffer = new StringBuilder();
	/**
	 * The five span lists are parallel: index i in each describes one span. Every add must touch
	 * all five, or later get(i) calls read the wrong span.
	 */
	private static ArrayList<Integer> spanStart = new ArrayList<Integer>();
	private static ArrayList<Integer> spanEnd = new ArrayList<Integer>();
	private static ArrayList<Integer> spanColor = new ArrayList<Integer>();
	private static ArrayList<Integer> spanSize = new ArrayList<Integer>();
	private static ArrayList<String> spanFont = new ArrayList<String>();
	private int highlightSquare = Color.RED;
	private int highlightCurly = Color.YELLOW;
	private int highlightChevron = Color.GREEN;
	private int highlightWord = Color.YELLOW;
	private int highlightChord = Color.RED; 
	private boolean mChordHighlight = true;
	private boolean mWordHighlight = true;
	/**
	 * The match includes the trailing whitespace character, so a chord at the very end of the text
	 * with nothing after it is not highlighted.
	 */
	public static final String regexChordString = "\\b(A#|Ab|A|Bb|B|C#|C|Db|D#|D|Eb|E|F#|F|Gb|G#|G)(maj|sus|min|aug|dim|m|add|nat|M|\\+|\\-)?[1-9]?(b)?[1-9]?(\\/)?(A#|Ab|A|Bb|B|C#|C|Db|D#|D|Eb|E|F#|F|Gb|G#|G)?\\s";
	private String mTitle = "";
	private String mArtist = "";
	
	public LyricString()
	{
		
	}
	
	public LyricString(String inputstring)
	{
		// This clears the shared buffer and span lists before copying the text in.
		setString(inputstring);
	}
	
	public LyricString(String inputstring, int highlightWord, int highlightChord, int highlightCurly, int highlightSquare, int highlightChevron)
	{
		setString(inputstring);
		this.highlightSquare  = highlightSquare;
		this.highlightCurly   = highlightCurly;
		this.highlightChevron = highlightChevron;
		this.highlightWord    = highlightWord;
		this.highlightChord   = highlightChord;		
	}
	
	//-----------------------------------------------------------------------------
	// Method Name: filterString
	//
	//
	// The main method of LyricString calls all internal methods to process a lyric
	// string and generate a spannable string given a parseable input string.
	//
	// Method parameters:
	//		boolean applySpans:		Flag indicating whether to apply color spans, etc or not
	//		boolean highlightWord:	Flag indicating whether to apply pre-defined word formatting
	//		boolean highlightChord:	Flag indicating whether to apply pre-defined chord formatting
	//		String mTitle:			Title of the lyric string to apply special formatting
	//		String mArtist:			Artist of the lyric string to apply special formatting
	//
	// Internal method calls:
	//		FormatColourRegex:		Completes formatting for pre-defined regex strings
	//		tokenFormatSpanBetweenTokens:	Completes formatting for custom tags
	//		tagVariableSpanLine:	Completes formatting for custom variable tags
	//-----------------------------------------------------------------------------
	public SpannableString filterString(Boolean applySpans) {
		// Uses the instance flags, which default to true, and any title and artist left by an
		// earlier five-argument call.
		return filterString(applySpans, mWordHighlight, mChordHighlight);
	}
	
	public SpannableString filterString(Boolean applySpans, Boolean highlightWord, Boolean highlightChords, String mTitle, String mArtist) {
		// These are kept on the instance, so later calls through the shorter overloads reuse them.
		this.mTitle  = mTitle;
		this.mArtist = mArtist;
		return filterString(applySpans, highlightWord, highlightChords);
	}
	
	public SpannableString filterChordString() {
		String tempRegex;

		tempRegex = regexChordString;
		// Chord matching is case-sensitive. Only chord spans are gathered here: no header is
		// inserted and no tags are parsed.
		FormatColourRegex(highlightChord, true, tempRegex);

		SpannableString spanString = new SpannableString(stringbuffer);
		int strLength = stringbuffer.length();
		int tempValue;

		// Error checking
		for (int i = 0; i < spanStart.size(); i++) {
			strLength = stringbuffer.length();
			if (spanStart.get(i) > strLength) {
				// Set start to end of string
				spanStart.set(i, strLength);
			} else if (spanSize.get(i) > 0) {
				// Make sure size style tags fill to the end of string
				spanEnd.set(i, strLength);
			} else if (!spanFont.get(i).contentEquals("")) {
				// Make sure font style tags fill to the end of string
				spanEnd.set(i, strLength);
			} else if (spanEnd.get(i) < spanStart.get(i)) {
				// Double check no span is inserted with negative size
				tempValue = spanStart.get(i);
				spanEnd.set(i, tempValue);

			}
		}

		// Build and apply span to string buffer based on gathered information
		for (int i = 0; i < spanStart.size(); i++) {
			try {

				int tempint = 0;
				if (!spanFont.get(i).equals(""))
					tempint = 1;
				// Priority is size, then font, then colour. Case 0 applies only when the font is
				// "" and the size is -1.
				if (!spanSize.get(i).equals(-1))
					tempint = 2;

				switch (tempint) {
				case 0:
					spanString.setSpan(new ForegroundColorSpan(spanColor.get(i)), spanStart.get(i), spanEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case 1:
					break;
				case 2:
					break;
				}
			} catch (Exception e) {
				// setSpan throws if a range lies outside the text. One bad span is logged and
				// skipped without stopping the others.
				LyricPadMain.MainLog.addLogEntry("LyricString:SpannableString: Error in setting spans", LyricPadLog.LOG_ENTRY_WARNING);
			}
		}
		return spanString;
	}
		
	public SpannableString filterString(Boolean applySpans, Boolean highlightWord, Boolean highlightChords) {
		String tempRegex;
		
		// Attach title and artist tags
		if (mArtist.length() > 0 || mTitle.length() > 0)
		{
			// The header is built back to front, so the text reads "Title\nby Artist\n\n" followed
			// by the lyrics. This buffer is changed in place, so calling again without setString
			// inserts the header and adds the spans a second time.
			stringbuffer.insert(0, "\n");
		}
		if (mArtist.length() > 0)
		{
			stringbuffer.insert(0, "by " + mArtist + "\n");
		}
		if (mTitle.length() > 0)
		{
			stringbuffer.insert(0, mTitle + "\n");
		}
		
		// Apply variable spans
		tagVariableSpanLine("@!lfont");
		// indexOf is case-sensitive, so each spelling of a tag needs its own pass. Tags run first
		// because removing them shifts positions that later spans depend on.
		tagVariableSpanLine("@!LFONT");
		tagVariableSpanLine("@!Lfont");
		tagVariableSpanLine("@!LFont");
		tagVariableSpanLine("@!font");
		tagVariableSpanLine("@!FONT");
		tagVariableSpanLine("@!Font");

		if (applySpans) {
			if (highlightChords) {
				tempRegex = regexChordString;
				FormatColourRegex(highlightChord, true, tempRegex);
			}

			if (highlightWord) {
				tempRegex = "\\b(verse|chorus|coda|bridge|solo|interlude|break|instrumental|intro|adlib)(\\s[1-9])?\\b";
				FormatColourRegex(this.highlightWord, false, tempRegex);
			}

			// Apply spans for custom tags, always highlighted
			tokenFormatSpanBetweenTokens("[", "]", highlightSquare);
			tokenFormatSpanBetweenTokens("{", "}", highlightCurly);
			tokenFormatSpanBetweenTokens("<", ">", highlightChevron);
		}
		SpannableString spanString = new SpannableString(stringbuffer);
		int strLength = stringbuffer.length();
		int tempValue;

		// Error checking
		for (int i = 0; i < spanStart.size(); i++) {
			strLength = stringbuffer.length();
			// Size and font spans always run to the end of the whole text, whatever end was
			// recorded.
			if (spanSize.get(i) > 0) {
				// Make sure size style tags fill to the end of string
				spanEnd.set(i, strLength);
			} else if (!spanFont.get(i).contentEquals("")) {
				// Make sure font style tags fill to the end of string
				spanEnd.set(i, strLength);
			} else if (spanEnd.get(i) < spanStart.get(i)) {
				// Double check no span is inserted with negative size
				tempValue = spanStart.get(i);
				spanEnd.set(i, tempValue);

			}
		}

		// Build and apply span to string buffer based on gathered information
		for (int i = 0; i < spanStart.size(); i++) {
			try {

				int tempint = 0;
				if (!spanFont.get(i).equals(""))
					tempint = 1;
				if (!spanSize.get(i).equals(-1))
					tempint = 2;

				switch (tempint) {
				case 0:
					if (applySpans)
					{
						spanString.setSpan(new ForegroundColorSpan(spanColor.get(i)), spanStart.get(i), spanEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					break;
				case 1:
					spanString.setSpan(new TypefaceSpan(spanFont.get(i)), spanStart.get(i), spanEnd.get(i), 0);
					break;
				case 2:
					spanString.setSpan(new AbsoluteSizeSpan(spanSize.get(i), true), spanStart.get(i), spanEnd.get(i), 0);
					break;
				}
			} catch (Exception e) {
				LyricPadMain.MainLog.addLogEntry("LyricString:SpannableString: Error in setting spans", LyricPadLog.LOG_ENTRY_WARNING);
			}
		}
		
		// Apply title span
		if (mTitle.length() > 0)
		{
			// Bold covers the title characters only. Nothing that shifts text may move the header,
			// or these fixed offsets miss it.
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, mTitle.length(), 0);
		}
		
		// Apply artist span
		if (mArtist.length() > 0)
		{
			// 4 covers "\n", "by " and the artist. With title "Hi" and artist "Bob", the range
			// 2..9 is "\nby Bob".
			spanString.setSpan(new StyleSpan(Typeface.ITALIC), mTitle.length(), mTitle.length()+mArtist.length()+4, 0);
		}
		
		return spanString;
	}

	//-----------------------------------------------------------------------------
	// Method Name: tokenFormatSpanBetweenTokens
	//
	//
	// This method is used to apply colour spans between two special character
	// tokens.  This method is used for highlighting selected text inside tags.
	//
	// Method parameters:
	//		String Token1:		String in front of text to highlight (e.g. <, [, {, etc.)
	//		String Token2:		String behind text to highlight (e.g. >, ], }, etc.)
	//		int Colour:			Colour of text to highlight
	//
	// Internal method calls:
	//		None
	//-----------------------------------------------------------------------------
	private static void tokenFormatSpanBetweenTokens(String Token1, String Token2,
			int Colour) {
		int StrPos = 0;
		int Str1Pos = 0;
		int Str2Pos = 0;
		int TokenSize = 1;
		int Token2Size = 1;

		TokenSize = Token1.length();
		Token2Size = Token2.length();

		while (true) {
			// The closing token is searched from the opening one. Both must be found, or the loop
			// ends.
			Str1Pos = stringbuffer.toString().indexOf(Token1, StrPos);
			Str2Pos = stringbuffer.toString().indexOf(Token2, Str1Pos);

			if ((Str1Pos > -1) && (Str2Pos > -1)) {
				// Remove tokens from string
				StrPos = Str2Pos;
				// The closing token is removed first so that Str1Pos still points at the opening
				// token.
				stringbuffer.replace(StrPos, StrPos + Token2Size, "");
				stringbuffer.replace(Str1Pos, Str1Pos + TokenSize, "");

				// Scan through previously added spans and remove tokens from
				// span coordinates
				for (int i = 0; i < spanStart.size(); i++) {
					// Spans that lie after the closing token move left by the length of both
					// tokens, and spans between the tokens by the opening one.
					if (spanEnd.get(i) > Str2Pos)
						spanEnd.set(i, spanEnd.get(i) - TokenSize - Token2Size);
					else if (spanEnd.get(i) > Str1Pos)
						spanEnd.set(i, spanEnd.get(i) - TokenSize);
					if (spanStart.get(i) > Str2Pos)
						spanStart.set(i, spanStart.get(i) - TokenSize
								- Token2Size);
					else if (spanStart.get(i) > Str1Pos)
						spanStart.set(i, spanStart.get(i) - TokenSize);
				}

				// Measure and add span to highlight within tokens
				int tempint = StrPos - TokenSize - Token2Size;
				spanColor.add(Colour);
				spanSize.add(-1);
				spanFont.add("");
				spanStart.add(Str1Pos);
				spanEnd.add(tempint + 1);

				// Shift the position of the next possible token window inside
				// spannable string
				StrPos = tempint + 1;
			} else {
				return;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Method Name: tagVariableSpanLine
	//
	//
	// The method is used to parse custom variable tags, such as changing or applying
	// span to specific text based on given input
	//
	// Method parameters:
	//		String varTag:		String representative of custom variable tag
	//
	// Internal method calls:
	//		None
	//-----------------------------------------------------------------------------
	private static void tagVariableSpanLine(String varTag) {
		int StrPos = 0;
		int Str1Pos = 0;
		int Str2Pos = 0;
		int TokenSize = 1;
		String StrTemp;
		int tempValue = 0;

		try { // Catch any misc error
			TokenSize = varTag.length();

			while (true) {
				// Locate the special tag to parse inside the string buffer
				Str1Pos = stringbuffer.toString().indexOf(varTag, StrPos);

				if ((Str1Pos > -1)) {
					// Gather string after the special tag, tag value
					StrTemp = getWord(stringbuffer.toString(), Str1Pos
							+ TokenSize);

					// Encode coordinates for the input string
					tempValue = Str1Pos + TokenSize + StrTemp.length() + 1;
					Str2Pos = tempValue;

					// Remove the tag from the input string
					stringbuffer.replace(Str1Pos, Str2Pos, "");

					// Update the positions of all the previously added spans
					for (int i = 0; i < spanStart.size(); i++) {
						// Str2Pos is measured before the removal. Span ends are not shifted here,
						// because size and font ends are reset to the text length later.
						if (spanStart.get(i) >= Str2Pos)
							spanStart.set(i, spanStart.get(i) - TokenSize - StrTemp.length()-1);
					}

					// Actions based on the type of tag found in the input string
					if (varTag.contentEquals("@!Lfont") || varTag.contentEquals("@!LFONT") || varTag.contentEquals("@!lfont")) {
						// Action to change the font size of the remaining line
						// Perform this by adding a span with a given font size

						// Convert font size string to an integer; a tag with no number is only removed
						try {
							tempValue = Integer.parseInt(StrTemp.trim());
						} catch (NumberFormatException e) {
							StrPos = Str1Pos;
							continue;
						}

						// Add span into arrayList
						spanColor.add(null);
						spanSize.add(tempValue);
						spanFont.add("");
						spanStart.add(Str1Pos);
						spanEnd.add(stringbuffer.length());
					} else if (varTag.contentEquals("@!font") || varTag.contentEquals("@!FONT") || varTag.contentEquals("@!Font")) {
						// Action to change the typeface of the remaining line
						// Perform this by adding a span with a given typeface

						// Convert font type to lower case
						StrTemp = StrTemp.toLowerCase();
						StrTemp = StrTemp.trim();

						// Add span into arrayList
						spanColor.add(null);
						spanSize.add(-1);
						spanFont.add(StrTemp);
						spanStart.add(Str1Pos);
						spanEnd.add(stringbuffer.length());
					}

					// Resume the search where the removed tag began, as the next tag may start there
					StrPos = Str1Pos;
				} else {
					return;
				}
			}
		} catch (Exception e) {
			LyricPadMain.MainLog.addLogEntry("LyricString:tagVariableSpanLine: Error in parsing span line", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	//-----------------------------------------------------------------------------
	// Method Name: FormatColourRegex
	//
	//
	// The method is used to format predefined regex with a custom span colour.
	//
	// Method parameters:
	//		int colour:		Colour to apply selected word
	//		boolean mCase:	Flag indicating how to treat upper and lower case characters
	//		String regex:	Regex match string to look for inside string buffer
	//
	// Internal method calls:
	//		None
	//-----------------------------------------------------------------------------
	private void FormatColourRegex(int colour, boolean mCase, String regex) {
		// Declare variable
		Pattern pattern;
		Matcher matcher;

		// Set string to look for
		pattern = Pattern.compile(regex);
		// The chord pass is case-sensitive and the word pass is not.
		if (!mCase) // Match any case
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		// Match input string to given pattern
		matcher = pattern.matcher(stringbuffer.toString());

		// Record a span for every match
		while (matcher.find()) {

			// Store span information
			spanColor.add(colour);
			spanStart.add(matcher.start());
			spanEnd.add(matcher.end());
			spanSize.add(-1);
			spanFont.add("");

		}
	}

	//-----------------------------------------------------------------------------
	// Method Name: getWord
	//
	//
	// Method called to capture what is following a tag.  Method scans for space or
	// carriage return to complete a token.
	//
	// Method parameters:
	//		String text:	input string buffer
	//		int offset:		starting position to begin look at word	
	//
	// Internal method calls:
	//		None
	//-----------------------------------------------------------------------------		
	private static String getWord(String text, int offset) {
		String occurrence = "";
		int pos;
		int pos1;
		int pos2;

		int num = text.length();

		// Check for next space and carriage return
		pos1 = text.indexOf(" ", offset + 1);
		pos2 = text.indexOf("\n", offset + 1);

		// Take whichever delimiter comes first, ignoring one that is absent
		if (pos1 == -1 || (pos2 != -1 && pos2 < pos1))
			pos1 = pos2;

		pos2 = offset;

		// Check for case when no space nor carriage return remains till
		// of string
		if (pos1 == -1) {
			// Remaining string as the word token
			occurrence = text.substring(pos2);
		} else {
			// Substring between the position of space and carriage return
			occurrence = text.substring(pos2, pos1);
		}

		return occurrence;
	}

	//-----------------------------------------------------------------------------
	// Method Name: setString
	//
	//
	// Copies input string into the string buffer and clears all formatting arrayLists
	//
	// Method parameters:
	//		String inputString:	string to copy into stringbuffer for this class
	//
	// Internal method calls:
	//		None
	//-----------------------------------------------------------------------------		
	public void setString(String inputString)
	{
		stringbuffer.delete(0, stringbuffer.length());
		spanStart.clear();
		spanEnd.clear();
		spanColor.clear();
		spanFont.clear();
		spanSize.clear();
		stringbuffer.append(inputString);
	}
}
