/*
 * Builds absolute server endpoint URLs by putting the APPLICATION_URL_BASE environment property in
 * front of a relative path, and adds small text, number and validation helpers. Most public
 * getters pass a fixed path, sometimes with an id appended, to getUrl. getUrl either builds the
 * URL on every call or, when its cache flag is set, keeps the result in a static map keyed by the
 * relative path and returns that stored string on later calls. The chat media builders first
 * require a logged-in authentication context, then put the device id and user id into the query
 * string. The remaining helpers work on plain strings and arrays and do not touch the URL cache.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lordetra.android.yakchat.adapter.MultiAutoCompleteAdapter;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.utils.image.ImageParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text manipulation and related utilities
 */
public final class TextUtils implements ProtocolConstants {
	

    public static final String RETRIEVE_CHAT_PHOTO = "/photo-download.php";
    public static final String RETRIEVE_CHAT_VIDEO = "/photo-download.php";
    public static final String RETRIEVE_CHAT_AUDIO = "/photo-download.php";
    public static final String RETRIEVE_USER_AVATAR = "/profile-download.php";

    // cache of absolute URLs keyed by relative path
    private static HashMap<String, String> URL_MAP = new HashMap<>();

   
    /**
     * Cached: the base property is read once for this path and the stored URL is reused for the
     * rest of the process, so a later change of the base property is not seen by cached paths.
     */
    public final static String getAuthenticationUrl(Context context) {
        return getUrl("/user/auth", context, true);
    }

    
    public final static String getUpdateProfileUrl(Context context) {
        return getUrl("/user/updateProfile", context, true);
    }

    
    /**
     * Uncached, so each call reads the base property again and builds a new string.
     */
    public final static String getSendMessageUrl(Context context) {
        return getUrl("/communications/messages/send/", context, false);
    }

   
    public final static String getDeleteMessageUrl(Context context) {
        return getUrl("/communications/messages/delete/", context, false);
    }

  
    public final static String getIncomingMessageListUrl(Context context) {
        return getUrl("/communications/messages/list", context, false);
    }

   
    public final static String getSentMessageListUrl(Context context) {
        return getUrl("/communications/messages/sent", context, false);
    }

   
    /**
     * The id is joined with plain string concatenation, so a null id becomes the text "null".
     * Example: msgId "42" gives base + "/communications/messages/get/42/".
     */
    public final static String getMessageUrl(String msgId, Context context) {
        return getUrl("/communications/messages/get/" + msgId + "/", context, false);
    }
    
  
    public final static String getCreateNewPostUrl(Context context, String catId) {
        return getUrl("/blogs/posts/create/" + catId, context, false);
    }
    
 
    public final static String getUpdatePostUrl(Context context, String postId) {
        return getUrl("/blogs/posts/update/" + postId, context, false);
    }
      
    
    public final static String getDeletePostUrl(Context context, String postId) {
        return getUrl("/blogs/posts/remove/" + postId, context, false);
    }
    
    
    public final static String getCreateContestPostUrl(Context context) {
        return getUrl("/blogs/posts/create/0", context, false);
    }
    
   
    public final static String getAddSubscriptionUrl(Context context) {
        return getUrl("/subscription/add", context, true);
    }
    
   
    public final static String getRemoveSubscriptionUrl(Context context) {
        return getUrl("/subscription/remove", context, true);
    }
    
   
    public final static String getListSubscriptionUrl(Context context) {
        return getUrl("/subscription/custom", context, true);
    }
       
    public final static String getViolationUrl(Context context) {
        return getUrl("/user/violation/", context, true);
    }
   
    public final static String getUploadAvatarUrl(Context context) {
        return getUrl("/user/files/uploadavatar", context, true);
    }
 
    public final static String getCreateNewCommentUrl(Context context, String postId) {
        return getUrl("/blogs/comments/create/" + postId, context, false);
    }
    
  
    public final static String getLoadCommentThumbUrl(Context context, String commentId, int thumbWidth, int thumbHeight) {
        // Width and height are joined with dots before the id. Example: 100, 80 and comment "7"
        // give "/blogs/comments/thumb.100.80/7".
        return getUrl("/blogs/comments/thumb." + thumbWidth + '.' + thumbHeight + '/' + commentId, context, false);
    }
    
    
    public final static String getDeleteCommentUrl(Context context, String commentId) {
        return getUrl("/blogs/comments/remove/" + commentId, context, false);
    }
    
    
    public final static String getUpdateCommentUrl(Context context, String commentId) {
        return getUrl("/blogs/comments/update/" + commentId, context, false);
    }

  
    public final static String getTopPostsUrl(Context context) {
        return getUrl("/feeds/posts/top", context, true);
    }

    public final static String getTopBlogsUrl(Context context) {
        return getUrl("/feeds/blogs/top", context, true);
    }
    
    /**
     * Returns the URL of the categories list
     */
    public final static String getCategoriesListUrl(Context context) {
        return getUrl("/blogs/categories/list", context, true);
    }

    /**
     * Gets absolute url from relative part
     */
    private final static String getUrl(CharSequence relPath, Context context) {
        // This two-argument form defaults to no caching.
        return getUrl(relPath, context, false);
    }
    
    
    /**
     * With cache set, the key is relPath.toString(). On a miss the URL is built and stored, so
     * every later call with the same path skips buildAbsoluteURL. Without cache the map is neither
     * read nor written.
     */
    private final static String getUrl(CharSequence relPath, Context context, boolean cache) {
    	String url = null;
    	if(cache){
    		url = URL_MAP.get(relPath.toString());
            if ( url == null ) {
                url = buildAbsoluteURL(relPath, context);
                URL_MAP.put(relPath.toString(), url);
            }
    	}else{
    		url = buildAbsoluteURL(relPath, context);
    	}
    	return url;
    }

    /**
     * Concatenates relative URL parts and builds absolute url
     */
    private final static String getUrl(Context context, boolean cache, CharSequence... relPath) {
        // Parts are joined before the lookup, so the cache key is the whole joined path. Example:
        // "/blogs/get/" and "12" use the key "/blogs/get/12".
        return getUrl(concatenate(relPath), context, cache);
    }

    /**
     * Concatenates relative URL parts into one string
     */
    private static CharSequence concatenate(CharSequence... s) {
        // calculate final length to eliminate extra intermediate StringBuilder reallocations
        int l = 0;
        // Each part's length() is read here, so every part must be non-null or a
        // NullPointerException is thrown.
        for (CharSequence ss : s) {
            l += ss.length();
        }

        // using StringBuilder as storage for final result
        StringBuilder result = new StringBuilder(l);
        for (CharSequence ss : s) {
            result.append(ss);
        }
        // The StringBuilder itself is returned as the CharSequence, and callers call toString when
        // they need a String.
        return result;
    }

    /**
     * builds absolute URL from relative URl part
     */
    private static String buildAbsoluteURL(CharSequence relPath, Context context) {

        // The base and the path are joined with no separator, so the path must supply its own
        // leading "/".
        return concatenate(ApplicationUtils.getEnvironmentProperty("APPLICATION_URL_BASE", context), relPath).toString();

    }

    /**
     * Formats post date/time in short format.
     */
    public static String formatPostDateToText(Date postDate, Context context) {
        return I18Nutils.formatDateShort(postDate, context);
    }

    static SimpleDateFormat POST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd, HH:mm");

   
    public static String formatPostTimeToText(Date postDate) {
        return I18Nutils.formatDateMedium(postDate);
    }

    /**
     * Uncached: gives base + "/photo-download.php/" + photoId.
     */
    public final static String getPostThumbnailRequest(String photoId, Context context) {
        return TextUtils.getUrl(concatenate(RETRIEVE_CHAT_PHOTO, "/", photoId), context,false);
    }

   
    public final static String getChatPhotoRequest(String photoId, Context context) throws AuthenticationRequiredException {

        // The login check comes before any string is built, so a logged-out caller gets the
        // exception and no URL is cached.
        if ( !AuthenticationUtils.isLoggedIn() ) {
            throw new AuthenticationRequiredException();
        }

        String userEmail = AuthenticationUtils.getAuthenticationContext().userYakId;
        // Only spaces are replaced with %20 so the id can sit in the query string; every other
        // character is left as it is.
        userEmail = userEmail.replace(" ", "%20");

        // Cached under the full path, including the id, device id and user id, so each combination
        // gets its own map entry. Example: photoId "abc" gives
        // "/photo-download.php?ref=abc.jpg&deviceID=" + device + "&email=" + user.
        return TextUtils.getUrl(concatenate(
                RETRIEVE_CHAT_PHOTO, //header
                "?ref=", photoId,
                ".jpg",
                "&deviceID=", ApplicationUtils.getDeviceId(context),
                "&email=", userEmail), context,true);
    }
    
    /**
     * Same steps as getChatPhotoRequest on the same download path, but the ref ends in ".3gp".
     */
    public static String getChatVideoRequest(String videoId, Context context) throws AuthenticationRequiredException {

        if ( !AuthenticationUtils.isLoggedIn() ) {
            throw new AuthenticationRequiredException();
        }

        String userEmail = AuthenticationUtils.getAuthenticationContext().userYakId;
        userEmail = userEmail.replace(" ", "%20");

        return TextUtils.getUrl(concatenate(
                RETRIEVE_CHAT_PHOTO, //header
                "?ref=", videoId,
                ".3gp",
                "&deviceID=", ApplicationUtils.getDeviceId(context),
                "&email=", userEmail), context,true);
    }
    
    /**
     * Same steps as getChatPhotoRequest on the same download path, but the ref ends in ".caf".
     */
    public static String getChatAudioRequest(String audioId, Context mContext) throws AuthenticationRequiredException {

        if ( !AuthenticationUtils.isLoggedIn() ) {
            throw new AuthenticationRequiredException();
        }

        String userEmail = AuthenticationUtils.getAuthenticationContext().userYakId;
        userEmail = userEmail.replace(" ", "%20");

        return TextUtils.getUrl(concatenate(
                RETRIEVE_CHAT_PHOTO, //header
                "?ref=", audioId,
                ".caf",
                "&deviceID=", ApplicationUtils.getDeviceId(mContext),
                "&email=", userEmail), mContext,true);
    }
    
    public static String getChatLocationRequest(String locationId, Context mContext) throws AuthenticationRequiredException {

    	// Only the text before the first ';' is used as the photo id. Example: "r1;45.2;7.1" gives
    	// "r1". An id with no ';' is used whole.
    	String routeID = locationId.split(";")[0];
        return getChatPhotoRequest(routeID, mContext);
    }
   
    /**
     * Dimensions are added only when both are positive. Example: header H, 100x50, crop set, id
     * "p" gives "H.100.50.cropped/p". With null parameters or any dimension of zero or less it
     * gives "H/p".
     */
    private final static String buildImageRequestUrl(CharSequence photoId, ImageParameters imageParameters, String headerUrl) {

        StringBuilder urlBuilder = new StringBuilder(headerUrl.length() * 2)
                .append(headerUrl);

        if (imageParameters != null && imageParameters.getWidth() > 0 && imageParameters.getHeight() > 0) {
            urlBuilder
                    .append('.')
                    .append(imageParameters.getWidth())
                    .append('.')
                    .append(imageParameters.getHeight());

            if (imageParameters.isCrop()) {
                urlBuilder
                .append('.')
                .append("cropped");
            }
        }

        urlBuilder
                .append('/')
                .append(photoId);

        return urlBuilder.toString();
    }
    /**
     * Text no longer than newSize is returned unchanged. When text is longer, newSize must be zero
     * or more or substring throws.
     */
    public static String cutText(String text, final int newSize) {
    	int currentSize = text.length();
		if (currentSize > newSize) {
			text = text.substring(0, newSize);
		}
		return text;
	}
    
    public static boolean isValidEmail(String email) {
		// The whole string must match, not just part of it, and a null email throws.
		return EMAIL_PATTERN.matcher(email).matches();
	}
    
    /**
     * A local part of word characters with single '-' or '.' separators, then '@', then dotted
     * domain labels or a bracketed numeric prefix, ending in two to four letters or one to three
     * digits.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([\\w]+)(([-\\.][\\w]+)?)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");

   
    public static String getRegistrationUrl(Context context) {
        return getUrl("/user/register", context, true);
    }
    
   
    public static String getLoadForumGroupsUrl(Context context) {
        return getUrl("/forums/groups/list", context, true);
    }
    
   
    public static String getLoadForumsUrl(String catId, Context context) {
        return getUrl("/forums/list/" + catId, context, false);
    }
    
   
    public static String getLoadForumTopicsUrl(String ForumsId, Context context) {
        return getUrl("/forums/topics/list/" + ForumsId, context, false);
    }
    
    
    public static String getLoadBlogDetailsUrl(Context context,String blogId) {
        return getUrl(context, false,"/blogs/get/",blogId);
    }
    

    public static String getUserRightsUrl(Context context) {
        return getUrl("/user/getrights", context, true);
    }
    
    
    public static String getLoadUserPostCommentsUrl(Context context) {
        return getUrl("/blogs/comments/userpostscomments", context, true);
    }
       
   
    /**
     * Surrounding whitespace is trimmed before parsing. Null, blank, non-numeric and out-of-range
     * input all give 0. Example: " 42 " gives 42, and "4.2" gives 0.
     */
    public static int toInteger(String value) {
        int retVal = 0;
        if (value != null) {
            value = value.trim();
            try {
                retVal = Integer.parseInt(value);
            } catch (NumberFormatException ignore) {
            }
        }
        return retVal;
    }
    
   
    /**
     * Whitespace-only text counts as empty here, while the CharSequence overload below does not
     * trim. A String argument always selects this overload.
     */
    public static boolean isEmpty(String value){
    	return value == null || value.trim().length() == 0;
    }
    
    
    public static boolean isEmpty(CharSequence value){
    	return value == null || value.length() == 0;
    }

   
    /**
     * Cached per user id. The id goes into the query string without any escaping.
     */
    public static String getUserAvatarUrl(String userYessID, Context context) {
        return TextUtils.getUrl(concatenate(RETRIEVE_USER_AVATAR,
				"?email=", userYessID),context, true);
	}
    
   
    public static String getUserProfileUrl(Context context,String name) {
        return getUrl(context, false,"/user/profile/",name);
    }

   
    public static String getUserFullProfileUrl(Context context,String name) {
        return getUrl(context, false,"/user/getprofilefull/",name);
    }
    
  
    public static String getUserProfileAdvancedUrl(Context context,String name) {
        return getUrl(context, false,"/user/getprofileadvanced/",name);
    }
    
   
    public static String getFriendListUrl(Context context) {
        // The varargs overload with a single part acts the same as passing that path directly.
        return getUrl(context, false,"/friendrequest/friendslist");
    }
    
   
    public static String getInboundFriendRequestListUrl(Context context) {
        return getUrl(context, false,"/friendrequest/list");
    }
        
   
    public static String getReplyFriendRequestUrl(Context context) {
        return getUrl(context, false,"/friendrequest/update");
    }
    
   
    public static String getAddFriendUrl(Context context) {
        return getUrl(context, false,"/friendrequest/add");
    }
    
    public static String getRemoveFriendUrl(Context context) {
        return getUrl(context, false,"/friendrequest/unfriend");
    }
    
   
    public final static String getPostVoteUrl(Context context, String id) {
    	return getUrl(context, false,"/blogs/posts/like/",id);
    }
    
    
    public final static String getCommentVoteUrl(Context context, String id) {
        return getUrl(context, false,"/blogs/comments/like/",id);
    }
    
    
    public final static String getBlockUserUrl(Context context) {
        return getUrl(context, false,"/user/block");
    }

    
    public static String getNotificationAlertsUrl(Context context) {
        // Unlike the other varargs callers, this one is cached.
        return getUrl(context, true,"/alerts/list");
    }
    
   
    public static String getUnreadMessagesCountUrl(Context context) {
        return getUrl(context, false,"/communications/messages/unreadmessagecount");
    }

   
    public static boolean isAlphaNumericOnly(String password) {
    	// The pattern uses '*', so an empty string matches and gives true. A null argument throws.
    	return PATTERN_ALPHANUMERIC.matcher(password).matches();
    }

    private static final Pattern PATTERN_ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]*");
    
    /**
	 * Checks if the url can be opened with the browser within the application, i.e. if the url exists and it's scheme is http
	 */
	public static boolean canUrlBeOpened(CharSequence url) {
		boolean result = false;
		if ( url != null ) {
			final String uri = url.toString().trim();
			if ( uri.length() != 0 ) {
				final Uri anUri = Uri.parse(uri);
				final String scheme = anUri.getScheme();
				// Only the exact lowercase scheme "http" gives true, so "https", "HTTP" or a
				// missing scheme all give false.
				result = "http".equals(scheme);
			}
		}
		return result;
	}
	
	/**
	 * Converts the provided Html to plaintext
	 * @param html html formatted String
	 * @return plain text String
	 */
	public static final String htmlToPlainText(String html) {
		// The cast relies on Html.fromHtml returning a SpannableStringBuilder, which is what lets
		// the spans be removed in place.
		SpannableStringBuilder str = (SpannableStringBuilder) Html.fromHtml(html);		
		Object[] spans = str.getSpans(0, str.length(), ImageSpan.class);
		// Image spans are removed from the last to the first so that earlier span offsets stay
		// valid after each replace shortens the text. Only the placeholder character of each image
		// is dropped; styled and linked text stays.
		for ( int i = spans.length-1 ; i >= 0 ; --i ) {
			Object span = spans[i];
            str.replace(str.getSpanStart(span), str.getSpanEnd(span), ""); 
		}
        // Runs of newlines become one newline and the ends are trimmed. Example: "a\n\n\nb\n"
        // gives "a\nb".
        return str.toString().replaceAll("\\n+", "\n").trim();
	}
	public static final String removeLineBreaks(String text) {
		// Null passes through as null. Only '\n' is replaced, so any '\r' stays.
		return text == null ? null : text.replace('\n', ' ');
	}
	
	public static final String stripCRs (String text) {
		// Unlike removeLineBreaks, a null text throws here.
		return text.replace("\r", "");
	}
	
	
	
	
	
	/**
	 * Finds the position in the comma-separated list that the cursor falls in and removes that
	 * position from the adapter. The string is returned unchanged. Nothing is removed when
	 * cursorPos is -1 or the text has no comma after index 0.
	 */
	public static final String deleteItemFromContacts(MultiAutoCompleteAdapter adapter ,String contactsToView,  int cursorPos){
		 
		 int curPos=0;
		 if(contactsToView.indexOf(',',0) == -1){
			 curPos = 0;
		 }else{
			 curPos = contactsToView.indexOf(',',0);
		 }
		int contLen=0;
		if(contactsToView.lastIndexOf(',') == -1){
			contLen =0;
		}else{
			contLen=contactsToView.lastIndexOf(',');
		}
		if((cursorPos != -1)&&(contLen > 0)){
			
			// count the commas before the cursor to find the contact's index
			int countItemToDel=0;
			
			// Each step moves to the next comma and counts one item. The loop stops once a comma
			// is at or past the cursor, or when indexOf returns -1. Example: "a,b,c" with cursor 3
			// counts 1 (b), and with cursor 5 counts 2 (c).
			while((curPos < cursorPos)&&(curPos > 0)){
				countItemToDel++;
				curPos = contactsToView.indexOf(',',curPos+1);
			}
			 adapter.removeContactToSend(countItemToDel);
		}
		 
		return contactsToView;
	}
	
	
	
	/**
	 * A null input gives an empty array. Every element equal to deleteMe is removed. A null
	 * deleteMe removes nothing, and a null element in the input throws on equals.
	 */
	public static String[] removeElements(String[] input, String deleteMe) {
	    if(input != null){
	    	List<String> result = new ArrayList<String>(Arrays.asList(input));

        	for (int i = 0; i < result.size(); i++) {
	            if (result.get(i).equals(deleteMe)) {
	            	result.remove(i);
	            	// Stepping back after a removal makes the element that moved into slot i get
	            	// checked, so adjacent duplicates are not skipped.
	            	i--;
	            }
	        }	        
			return result.toArray(new String[0]);
	    }else{
	    	return new String [0];
	    }
	    	
	}
	
	/**
	 * The first element is kept as it is, the later ones are trimmed, and a separator is always
	 * added at the end. Example: ["a", " b"] with "," gives "a,b,". An empty array gives just the
	 * separator, and a null array throws.
	 */
	public static String arrayToString(String[] a, String separator){
		StringBuilder arTostr = new StringBuilder();
		if (a.length > 0){
			arTostr.append(a[0]);
			for (int i=1; i<a.length; i++){
			    arTostr.append(separator);
			    arTostr.append(a[i].trim());
			}
		}
		arTostr.append(separator);
		return arTostr.toString();
	}
	
}
