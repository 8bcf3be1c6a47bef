/*
 * Downloads a web page whose URL contains one of the registered host names and pulls a title, an
 * artist and song text out of it. setURL stores the URL, and Scrape then matches the host again,
 * loads that host's XPath lists and filters, fetches the page over HTTP and cleans it with
 * HtmlCleaner into the shared node field. getFinalTitle, getFinalArtist and getFinalLyrics each
 * evaluate their XPath list through getDivSplitHtml and keep the longest candidate. Progress,
 * debug text and errors are sent as Bundles to an optional WebScrapeListener, and mErrorCode holds
 * the latest outcome for getErrorResult.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

@SuppressLint("DefaultLocale")
public class WebScrape {
	/**
	 * Site type tags, stored per host in mSiteTypeList and used by getQualifiedSiteList to pick
	 * hosts.
	 */
	protected static final int SEARCH_TYPE_LYRICS = 0;
	protected static final int SEARCH_TYPE_CHORDS = 1;
	
	/**
	 * Failure codes left in mErrorCode; error events send the current value under the "error" key.
	 */
	public static final int ERROR_NO_NETWORK = 10;
	public static final int ERROR_INVALID_QUERY_MODE = 11;
	public static final int ERROR_INVALID_QUERY = 12;
	public static final int ERROR_URL_INVALID = 13;
	public static final int ERROR_HTTP_PROTOCOL = 14;
	public static final int ERROR_CONNECTION = 15;
	public static final int ERROR_UNKNOWN = 16;

	public static final int RESPONSE_EMPTY = -1;
	public static final int SUCCESS_DATA = 0;
	public static final int SUCCESS_NODATA = 1;

	/**
	 * Pipeline steps in order, sent under the "Status" key; the message for each step names the
	 * work that starts next, so STATUS_URL_SET is reported as "Setting Template".
	 */
	public static final int STATUS_START = 0;
	public static final int STATUS_URL_SET = 1;
	public static final int STATUS_TEMPLATE_SET = 2;
	public static final int STATUS_GOT_HTML = 3;
	public static final int STATUS_CLEANED_HTML = 4;
	public static final int STATUS_FILTERED_TITLE = 5;
	public static final int STATUS_FILTERED_ARTIST = 6;
	public static final int STATUS_FILTERED_LYRICS = 7;
	public static final int STATUS_COMPLETE = 8;
	
	/**
	 * XPath expressions tried in turn for each field, filled by setSiteParameters for the matched
	 * host.
	 */
	private ArrayList<String> mLyricDiv = new ArrayList<String>();
	private ArrayList<String> mTitleDiv = new ArrayList<String>();
	private ArrayList<String> mArtistDiv = new ArrayList<String>();
	/**
	 * A child whose string form equals one of these is replaced by the text of its own first child
	 * plus a space.
	 */
	private ArrayList<String> mChordsFilter = new ArrayList<String>();
	private ArrayList<String> mLineBreakFilter = new ArrayList<String>();
	/**
	 * Substrings deleted from every child string of the lyric results.
	 */
	private ArrayList<String> mStripFilter = new ArrayList<String>();
    /**
     * When false, each child string is decoded with Html.fromHtml before filtering.
     */
    private boolean mSkipDecode = false;
    private boolean mAddLineBreak = false;
    /**
     * Read by every getDivSplitHtml call, so title and artist text are collapsed too when it is
     * set.
     */
    private boolean mRemoveDoubleSpaces = false;
	
	private String mURL = "";
	/**
	 * Starts as RESPONSE_EMPTY; each scrape overwrites it, and catch blocks set it before
	 * onErrorUpdate reads it.
	 */
	private int mErrorCode = RESPONSE_EMPTY;

	/**
	 * Gates only the one-argument onDebugText; the two-argument form sends regardless.
	 */
	private boolean mRenderAll = true;
	private boolean mRenderRawHTML = false;

    /**
     * Runs parallel to mSiteList: entry i is the type of host i, and addSite appends to both
     * together.
     */
    ArrayList<Integer> mSiteTypeList = new ArrayList<Integer>();
	private ArrayList<String> mSiteList = new ArrayList<String>();
	private ArrayList<String> mLyric = new ArrayList<String>();
	private ArrayList<String> mTitle = new ArrayList<String>();
	private ArrayList<String> mArtist = new ArrayList<String>();
	private String mRawHTML = "";
	
	/**
	 * Root of the cleaned page, set in scrapeWorker before the getFinal methods query it.
	 */
	private TagNode node;

	
	public WebScrape(){
		setSiteList();
	}
	
	
	/**
	 * An empty query returns RESPONSE_EMPTY and leaves mURL unchanged; any other query is stored
	 * even when no host matches, and the result only reports whether one did.
	 */
	public int setURL(String query){
		if(query.contentEquals("")){
			return RESPONSE_EMPTY;
		}else{
			mURL = query;
			int i = -1;
			// Matching is a plain substring test anywhere in the URL, and the first listed host
			// that fits wins.
			for(String site : mSiteList){
				if(mURL.contains(site)){
					i = mSiteList.indexOf(site);
					break;
				}
			}
			if(i < 0){
				return RESPONSE_EMPTY;
			}else{
				return SUCCESS_DATA;
			}					
		} 
	}

	/**
	 * Returns null on any failure; getErrorResult then tells why.
	 */
	public ScrapeData Scrape(){
		return scrapeWorker();
	}
	
	public int getErrorResult(){
		return mErrorCode;
	}
	
	public ArrayList<String> getSiteList(){
		return getQualifiedSiteList(SEARCH_TYPE_LYRICS);
	}
	
	/**
	 * Keeps the order of the site list; for example, SEARCH_TYPE_CHORDS yields the three hosts
	 * added first.
	 */
	protected ArrayList<String> getQualifiedSiteList(int siteType){
        ArrayList<String> returnList = new ArrayList<String>();
        for(int i = 0; i < mSiteTypeList.size(); i++){
            if (mSiteTypeList.get(i) == siteType){
                returnList.add(mSiteList.get(i));
            }
        }
		return returnList;
	}

	private void onDebugText(String s){
		if(mRenderAll){
			onDebugText(s, true);
		}
	}
	
	/**
	 * The newLine flag has no effect; the text is sent as it stands under "msg".
	 */
	private void onDebugText(String s, boolean newLine){
		if(mOnEventListener!=null){
			Bundle bn = new Bundle();
			bn.putString("msg",s);
			mOnEventListener.onEvent(WebScrapeListener.DATA_DEBUG,bn);
		}
	}

    /**
     * A state outside the known set sends an empty message but still passes its number.
     */
    private void onProgressUpdate(int updateState){
		if(mOnEventListener!=null){
			String updateStr = "";
			switch (updateState){
			case STATUS_START:
				updateStr = "Checking Data";
				break;
			case STATUS_URL_SET:
				updateStr = "Setting Template";
				break;
			case STATUS_TEMPLATE_SET:
				updateStr = "Getting Website Data";
				break;
			case STATUS_GOT_HTML:
				updateStr = "Cleaning Data";
				break;
			case STATUS_CLEANED_HTML:
				updateStr = "Filtering Title";
				break;
			case STATUS_FILTERED_TITLE:
				updateStr = "Filtering Artist";
				break;
			case STATUS_FILTERED_ARTIST:
				updateStr = "Filtering Content";
				break;
			case STATUS_FILTERED_LYRICS:
				updateStr = "Preparing Data";
				break;
			case STATUS_COMPLETE:
				updateStr = "Complete";
				break;
			}
			Bundle bn = new Bundle();
			bn.putString("msg",updateStr);
			bn.putInt("Status", updateState);
			mOnEventListener.onEvent(WebScrapeListener.DATA_UPDATE,bn);
		}
	}
	
	/**
	 * Sends the exception message, which may be null, with the error code set just before.
	 */
	private void onErrorUpdate(Exception e){
		if(mOnEventListener!=null){
			Bundle bn = new Bundle();
			bn.putString("msg",e.getMessage());
			bn.putInt("error", mErrorCode);
			mOnEventListener.onEvent(WebScrapeListener.DATA_ERROR,bn);
		}
	}
	
	
	private WebScrapeListener mOnEventListener;
	public void setOnEventListener(WebScrapeListener l) {
		mOnEventListener=l;
	}

	protected void addSite(int searchType, String s){
		mSiteList.add(s);
        mSiteTypeList.add(searchType);
	}
	
	/**
	 * Insertion order fixes each host's index, and setSiteParameters picks its case by that index,
	 * so reordering or inserting here shifts every mapping.
	 */
	protected void defineSiteList(){
        addSite(SEARCH_TYPE_CHORDS,"tabs.ultimate-guitar.com");
        addSite(SEARCH_TYPE_CHORDS,"www.e-chords.com");
        addSite(SEARCH_TYPE_CHORDS,"www.guitarparty.com");
        addSite(SEARCH_TYPE_LYRICS,"www.metrolyrics.com");
        addSite(SEARCH_TYPE_LYRICS,"www.azlyrics.com");
        addSite(SEARCH_TYPE_LYRICS,"www.sing365.com");
        addSite(SEARCH_TYPE_LYRICS,"www.lyricsfreak.com");	
	}
	
	private void setSiteList(){
		mSiteList = new ArrayList<String>();
        mSiteTypeList = new ArrayList<Integer>();
		defineSiteList();
	}
	
	
	// City is the index of the matched site in mSiteList
	private void setSiteParameters(int City){
		// Every list and flag is reset so a previous scrape's parameters cannot carry over;
		// mSkipDecode defaults to true, and only case 2 turns decoding on.
		mStripFilter = new ArrayList<String>();
		mChordsFilter = new ArrayList<String>();
        mLineBreakFilter = new ArrayList<String>();
		mLyricDiv = new ArrayList<String>();
		mTitleDiv = new ArrayList<String>(); 
		mArtistDiv = new ArrayList<String>();   
		mAddLineBreak = false;
	    mSkipDecode = true;
	    mRemoveDoubleSpaces = false;
		
		// Several XPaths per field let one template cover different page layouts; the longest
		// result is kept later.
		switch(City){
		case 0:  //"tabs.ultimate-guitar.com" (searchType = CHORDS)
			mLyricDiv.add("//div[@id='cont']/pre");
			mLyricDiv.add("//div[@id='scroll_holder']//pre[2]");
			mTitleDiv.add("//div[@class='t_header']//div[1]//h1");
			mArtistDiv.add("//div[@class='t_autor']//a");
			mChordsFilter.add("span");
			mSkipDecode = true;
			break;
		case 1: //"www.e-chords.com" (searchType = CHORDS)
			mLyricDiv.add("//pre[@id='core']");
			mLyricDiv.add("//div[@class='coremain']/pre");
			mTitleDiv.add("//div[@class='echord']/h2");
			mTitleDiv.add("//div[@class='topo_cifra']/h1");
			mArtistDiv.add("//div[@class='topo_cifra']/h2/a");
			mArtistDiv.add("//div[@class='topo_cifra']/p/a[2]");
			mSkipDecode = true;
			mChordsFilter.add("u");
			break;
		case 2: //"www.guitarparty.com" (searchType = CHORDS)
			mLyricDiv.add("//div[@class='song']//div//span");
			mTitleDiv.add("//div[@id='sub-content']/h1");
			mArtistDiv.add("//div[@id='sub-content']//span[@class='song-meta']/a[1]");
			mSkipDecode = false;
			mChordsFilter.add("strong");
			mChordsFilter.add("span");
			mStripFilter.add("span");
			// Stripping the bracket characters leaves only the chord name, so "[Am]" becomes "Am".
			mStripFilter.add("[");
			mStripFilter.add("]");
			mRemoveDoubleSpaces = true;
			break;
		case 3: //"www.metrolyrics.com" (searchType = LYRICS)
			mLyricDiv.add("//div[@id='lyrics-body-text']//p");
			mTitleDiv.add("//div[@class='lyrics']//h1");
			mArtistDiv.add("//div[@id='lyrics']/div/div/h2");
			break;
		case 4: //"www.azlyrics.com" (searchType = LYRICS)
			mLyricDiv.add("//div[@id='main']//div[@style='margin-left:10px;margin-right:10px;']");
			mTitleDiv.add("//div[@id='h1head']/h1");
			mArtistDiv.add("//div[@id='main']/h2");
			break;
		case 5: //"www.sing365.com" (searchType = LYRICS)
			mLyricDiv.add("//div[@id='main']/section");
			mTitleDiv.add("//div[@id='main']//h1");
			mArtistDiv.add("//div[@id='main']//h1/span");
			mStripFilter.add("h1");
			mStripFilter.add("div");
			mStripFilter.add("script");
			mRemoveDoubleSpaces = true;
			break;
		case 6: //"www.lyricsfreak.com" (searchType = LYRICS)
			mLyricDiv.add("//div[@id='content_h']");
			mTitleDiv.add("//div[@class='song-info-panel']/h1");
			mTitleDiv.add("//div[@id='breadcrumb']/span[4]/span");
			mArtistDiv.add("//h2[@class='lyric-song-head']/a");
			mArtistDiv.add("//div[@id='breadcrumb']/span[3]/a/span");
			mStripFilter.add("[");
			mStripFilter.add("]");
			break;
		// No case matches an index past the listed hosts, so all lists stay empty and the field
		// getters return empty strings.
		default:  //unknown site
			mErrorCode =  WebScrape.ERROR_URL_INVALID;
			return;
		}
	}
	
	
	private ScrapeData scrapeWorker(){
		try {
            //Start of process
            onProgressUpdate(STATUS_START);

			// validate URL
            int i = -1;
	        // An empty URL or an unmatched host sets ERROR_URL_INVALID.
	        if (mURL.contentEquals("")){
				mErrorCode = ERROR_URL_INVALID;
				onDebugText("ERROR: No URL to Search \n\n");
			    return null; 
            }  else {
                // The same substring match as setURL, giving the index that selects the host
                // template.
                for(String site : mSiteList){
                        if(mURL.contains(site)){
                                i = mSiteList.indexOf(site);
                                break;
                        }
                }
                if(i < 0){
                    mErrorCode = ERROR_URL_INVALID;
                    return null;
                }
            }
            onProgressUpdate(STATUS_URL_SET);

            // set site structure and reset (mSkipDecode = true) and pull RawHTML
			setSiteParameters(i);   
            onProgressUpdate(STATUS_TEMPLATE_SET);
			// Stays RESPONSE_EMPTY until the page has been parsed.
			mErrorCode = RESPONSE_EMPTY;
			onDebugText("getRawHTML - Starting \n",true);
			mRawHTML = "";
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf-8");
			httpParams.setBooleanParameter("http.protocol.expect-continue", false);
			// A malformed URL makes HttpGet throw IllegalArgumentException, which is reported as
			// ERROR_URL_INVALID below.
			HttpGet request = new HttpGet(mURL);
			HttpResponse utf8response = client.execute(request); 
			// An error page such as "not found" is no data
			if (utf8response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new ClientProtocolException(utf8response.getStatusLine().toString());
			// The body is decoded as UTF-8 whatever charset the server states.
			mRawHTML = EntityUtils.toString(utf8response.getEntity(), "UTF-8");
            onProgressUpdate(STATUS_GOT_HTML);

            // parse the HTML with HtmlCleaner
			HtmlCleaner cleaner = new HtmlCleaner();
			CleanerProperties props = cleaner.getProperties();
			// Entities become real characters, and comments are dropped so they never show up
			// among the child nodes read by getDivSplitHtml.
			props.setAdvancedXmlEscape(true);
			props.setRecognizeUnicodeChars(true);
			props.setAllowMultiWordAttributes(true);
			props.setOmitComments(true);
			node = cleaner.clean(mRawHTML);
			// Set once parsing succeeds, even if no field is found later.
			mErrorCode = SUCCESS_DATA;
            onProgressUpdate(STATUS_CLEANED_HTML);
			onDebugText("getRawHTML - Finished with ErrorCode " + mErrorCode + " \n\n");
			if (mRenderRawHTML){
				onDebugText("RawHTML: \n");
				onDebugText(mRawHTML + "\n\n");
			}
			
			//get actual data
			mLyric = new ArrayList<String>();
			mTitle = new ArrayList<String>();
			mArtist = new ArrayList<String>();
			String title = getFinalTitle();
            onProgressUpdate(STATUS_FILTERED_TITLE);

			String artist = getFinalArtist();
            onProgressUpdate(STATUS_FILTERED_ARTIST);

			String lyricQuery = getFinalLyrics();
            onProgressUpdate(STATUS_FILTERED_LYRICS);

			ScrapeData scb = new ScrapeData();
			scb.title = title;
			scb.artist = artist;
			scb.content = lyricQuery;
            onProgressUpdate(STATUS_COMPLETE);

			return scb;
		} 
		
		catch (IllegalArgumentException e) {  //invalid URL
			mErrorCode = ERROR_URL_INVALID;
            onErrorUpdate(e);
			return null;
		}
		
		catch (ClientProtocolException e) {
			mErrorCode = ERROR_HTTP_PROTOCOL;
            onErrorUpdate(e);
            return null;
		} 
		
		catch (IOException e) {
			mErrorCode = ERROR_CONNECTION;
			e.printStackTrace();
            onErrorUpdate(e);
            return null;
		}
		
		catch (Exception e){
			mErrorCode = ERROR_UNKNOWN;
			e.printStackTrace();
            onErrorUpdate(e);
            return null;			
		}
	}

	/**
	 * Each title XPath result is split on single spaces, words equal to "chords", "tab" or
	 * "lyrics" in any case are dropped, and the rest are lowercased, stripped of double quotes and
	 * title-cased; for example, "My SONG Lyrics" becomes "My Song".
	 */
	private String getFinalTitle(){
		// words removed from titles
		ArrayList<String> removevals = new ArrayList<String>();
		removevals.add("chords");
		removevals.add("tab");
		removevals.add("lyrics");
		for ( int i = 0; i < mTitleDiv.size(); i++){
			String html = getDivSplitHtml(mTitleDiv.get(i));
			onDebugText("Title " + i + "\n");
			onDebugText("Raw: " + html + "\n");
			// Only single spaces split words, so a word with punctuation attached, such as "tab,",
			// is kept.
			String[] splitStr = html.split(" ");
			StringBuilder sb = new StringBuilder();
	        for (int j = 0; j < splitStr.length ; j++)
	        {
	        	//filter out data marked for removal
	        	boolean addVal = true;
	        	String sourceStr = splitStr[j].toLowerCase();
				for (String s : removevals){
					if (sourceStr.contentEquals(s)){
						addVal = false;
						break;
					}
				}
	        	if (addVal){
		            if (sb.length() > 0)
		            {
		                sb.append(" ");
		            }
		            sb.append(sourceStr);
	        	}
	        }
	        html = toTitleCase(sb.toString().replaceAll("\"", ""));
	        onDebugText("Filtered: " + html + "\n\n");
			mTitle.add(html); 
		}
		
		// Ties keep the earliest candidate because the comparison is strict; with no title XPaths
		// the result is "".
		if ( mTitle.size() > 0){
			if (mTitle.size() == 1){ //if only one return it
				return mTitle.get(0);
			} else {  //get best fit (longest values normally the best)
				String maxIndexTitle = mTitle.get(0);
				for (int i=1; i < mTitle.size(); i++){
					if (mTitle.get(i).length() > maxIndexTitle.length()){
						maxIndexTitle = mTitle.get(i);
					}
				}
				return maxIndexTitle;
			}
		}
		
		return "";		
	}
	
	/**
	 * Keeps only the first line of each artist result and keeps its case; "Some Band Lyrics" plus
	 * a second line becomes "Some Band".
	 */
	private String getFinalArtist(){
		for ( int i = 0; i < mArtistDiv.size(); i++){
			String html = getDivSplitHtml(mArtistDiv.get(i));
			onDebugText("Artist " + i + "\n");
			onDebugText("Raw: " + html + "\n");


			try{
				if (html.contains("\n")){
					html = html.split("\n")[0];
				}
			}catch(Exception e){
				
			}
			
			// The test is a case-insensitive substring check, but only whole words equal to
			// "lyrics" are removed, and double quotes are stripped only on this path.
			if (html.toLowerCase().contains("lyrics")){
				String[] splitStr = html.split(" ");
				StringBuilder sb = new StringBuilder();
		        for (int j = 0; j < splitStr.length ; j++)
		        {
		        	//filter out data marked for removal
		        	if (!splitStr[j].toLowerCase().contentEquals("lyrics")){
			            if (sb.length() > 0)
			            {
			                sb.append(" ");
			            }
			            sb.append(splitStr[j]);
		        	}
		        }
		        html = sb.toString().replaceAll("\"", "");
			} 
			onDebugText("Filtered: " + html + "\n\n");
			mArtist.add(html);
		}
		
		if ( mArtist.size() > 0){
			if (mArtist.size() == 1){ //if only one return it
				return mArtist.get(0);
			} else {  //get best fit (longest values normally the best)
				String maxIndexArtist = mArtist.get(0);
				for (int i=1; i < mArtist.size(); i++){
					if (mArtist.get(i).length() > maxIndexArtist.length()){
						maxIndexArtist = mArtist.get(i);
					}
				}
				return maxIndexArtist;
			}
		}
		
		return "";		
	}
	
	/**
	 * Unlike title and artist, this uses the host's filters, line-break settings and decode flag.
	 */
	private String getFinalLyrics(){
		for ( int i = 0; i < mLyricDiv.size(); i++){
			String html = getDivSplitHtml(mLyricDiv.get(i), mChordsFilter, mAddLineBreak, mLineBreakFilter, mSkipDecode, mStripFilter);
			onDebugText("Lyrics " + i + "\n");
			onDebugText(html + "\n\n");
			
			mLyric.add(html);
		}
		
		if ( mLyric.size() > 0){
			if (mLyric.size() == 1){ //if only one return it
				return mLyric.get(0);
			} else {  //get best fit (longest values normally the best)
				String maxIndexLyric = mLyric.get(0);
				for (int i=1; i < mLyric.size(); i++){
					if (mLyric.get(i).length() > maxIndexLyric.length()){
						maxIndexLyric = mLyric.get(i);
					}
				}
				return maxIndexLyric;
			}
		}
		
		return "";		
	}


	// ********** Helper Function ******************
	
	private static String toTitleCase(String s)
    {
        if (s == null)
        {
            return null;
        }

        boolean upperNext = true;
        StringBuilder sbChars = new StringBuilder(s);
        int sbLength = sbChars.length();
        try {
	        for (int i = 0; i < sbLength; ++i)
	        {
	            char ch = sbChars.charAt(i);
	
	            if (upperNext)
	            {
	                if (Character.isWhitespace(ch))
	                {
	                    continue;
	                }
	
	                sbChars.setCharAt(i, Character.toTitleCase(ch));
	                upperNext = false;
	            }
	            else
	            {
	                if (Character.isWhitespace(ch))
	                {
	                    upperNext = true;
	                }
	
	                sbChars.setCharAt(i, Character.toLowerCase(ch));
	            }
	        }
        }	catch (Exception e){
			e.printStackTrace();
			return s;
		}

        return sbChars.toString();
    }

	/**
	 * Applies no filters and passes skipDecode false, so title and artist text is always decoded
	 * with Html.fromHtml.
	 */
	private String getDivSplitHtml(String dirToSearch){
		ArrayList<String> blank = new ArrayList<String>();
		return getDivSplitHtml(dirToSearch, blank, false, blank, false, blank);
		
	}
	
	private String getDivSplitHtml(String dirToSearch, ArrayList<String> removeBetweenArray){
		ArrayList<String> blank = new ArrayList<String>();	
		return getDivSplitHtml(dirToSearch, removeBetweenArray, false, blank, false, blank);
		
	}
	
	/**
	 * Evaluates the XPath on node; each element result is rebuilt from the string forms of its
	 * children, passed in order through decode, "br" to newline, the replace filter, the strip
	 * filter and the newline filter. Any other result, such as plain text, is only decoded. An
	 * exception stops the evaluation and returns the text built so far.
	 */
	private String getDivSplitHtml(String dirToSearch, ArrayList<String> removeBetweenArray, boolean addLineBreak, ArrayList<String> preserveBetweenArray, boolean skipDecode, ArrayList<String> stripFilter){
		StringBuilder sb = new StringBuilder();
		try {
			Object[] liTagNodes = node.evaluateXPath(dirToSearch);
			for (int i = 0; i < liTagNodes.length; i++){
			    // Element results are told apart by class name; only they have children to walk.
			    if (liTagNodes[i].getClass().toString().contains("TagNode")){
					TagNode tgnd = (TagNode)liTagNodes[i];
					StringBuilder sbl = new StringBuilder();
					for (int j = 0; j < tgnd.getAllChildren().size(); j++){
						String sb2 = tgnd.getAllChildren().get(j).toString();
						if(!skipDecode){
							sb2 = Html.fromHtml(sb2).toString();
						}
						boolean lineBreak;
						// The string form "br" marks a line-break element; it becomes a newline
						// and gets no extra break.
						if(sb2.contentEquals("br")){
							sb2 = "\n";
							lineBreak = false;
						} else {
							lineBreak = addLineBreak;
						}
						for(int g = 0; g < removeBetweenArray.size(); g++){
							if (sb2.contentEquals(removeBetweenArray.get(g))){
								// Assumes the matched child is an element with at least one child;
								// otherwise the exception ends the whole evaluation.
								sb2 = ((TagNode) tgnd.getAllChildren().get(j)).getAllChildren().get(0).toString() + " ";
								lineBreak = false;
							}
						}

						for(String f : stripFilter){
							sb2 = sb2.replace(f, "");
						}

						for(int k = 0; k < preserveBetweenArray.size(); k++){
							sb2 = sb2.replace(preserveBetweenArray.get(k), "\n");
						}
						// Children whose string form is exactly "b" or "i" are left out entirely.
						if (!sb2.contentEquals("b") && !sb2.contentEquals("i")){
							if (lineBreak){
								sb2 = sb2 + "\n";
							}
							sbl.append(sb2);
						}
					}
					sb.append(sbl.toString());
					// Results are joined with "\r\n", with none after the last element.
					if(i + 1 < liTagNodes.length){
						sb.append("\r\n");
					}
				} else {
					sb.append(Html.fromHtml(liTagNodes[i].toString()).toString());
				}
            }
            // One replace pass per pattern, so three newlines in a row become two rather than one.
            if (mRemoveDoubleSpaces){
                String filteredSB = sb.toString();
                filteredSB = filteredSB.replace("\r\n\r\n" , "\r\n");
                filteredSB = filteredSB.replace("\n\n" , "\n");
                sb = new StringBuilder();
                sb.append(filteredSB);
            }

		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return sb.toString();
	} 
	
	
	//Structure for returned Data.
	public class ScrapeData{
		public String title;
		public String artist;
		public String content;
		public ScrapeData(){
			title = "";
			artist = "";
			content = "";
		}
	}
}
