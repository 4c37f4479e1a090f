/*
 * Holds one video's metadata and playback URLs. It is either filled field by field through setters
 * that pass text through TextUtil.normalize, or built from a VideoFile, which marks it fromFeed
 * and keeps the file's URL as defaultUrl. getPlaybackUrl returns defaultUrl for such entries and
 * otherwise streamUrl or mobileUrl according to MiniTubeApp.getStreamingFlag(); both of those go
 * through resolveRtspUrl, and resolveUrls passes them through it again. Equality and hashing use
 * the raw uri, and as a ResultHandler the entry turns a fetched body into its thumbnail image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class VideoEntry implements ResultHandler
{
	public String title;
	public String uri;
	public String author;
	public String description;
	public String thumbnailUrl;

	/**
	 * Wraps the image set by setThumbnail; hasThumbnail only tests it for null.
	 */
	public Diagnostics thumbnail;
	public int duration;
	public int viewCount;
	public int rating;
	public int ratingCount;
	public boolean fromFeed;
	public boolean flagged;
	public boolean pending;

	public int thumbWidth;
	public int thumbHeight;
	public String tags;
	public String watchUrl;
	public int streamFormat;
	public int index;
	public String source;

	private String defaultUrl;
	private String mobileUrl;
	private String streamUrl;

	public final String getUri()
	{
		return TextUtil.normalize(this.uri);
	}

	public final String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(title + " duration:" + duration + " secs, rating:" + rating + " num raters:" + ratingCount + " views:"
			+ viewCount + " thumbnail url:" + thumbnailUrl);
		return ret.toString();
	}

	/**
	 * Pads minutes and seconds to two digits and lets minutes grow past 59: 125 gives "02:05",
	 * 3725 gives "62:05".
	 */
	public final String getDurationText(){

		int minutes = duration / 60;
		int seconds = duration % 60;
		String sM, sS;

		if (minutes != 0){
			
			if (minutes < 10)
				sM = "0" + Integer.toString(minutes);
			else
				sM = Integer.toString(minutes);
		}
		else{
			sM = "00";
		}
		if (seconds != 0){
			
			if(seconds < 10)
				sS = "0" + Integer.toString(seconds);
			else
				sS = Integer.toString(seconds);
		}
		else{
			sS = "00";
		}
		
		return sM + ":" + sS;
	}

        // With a streaming host set, point the url at that host over RTSP; else strip the query unless it holds cid or fmt
	private static String resolveRtspUrl(String url)
	{
		String overrideHost = MiniTubeApp.getStreamingHost();
		if (overrideHost.length() == 0) // use default
		{
			if (url.indexOf("cid=") == -1 && url.indexOf("fmt=") == -1)
			{
				int apos = url.indexOf("?");
				// A "?" at index 0 is not stripped.
				if (apos > 0)
				{
					return url.substring(0, apos);
				}
			}
			return url;
		}
		String normalizedUrl = TextUtil.normalize(url);
		String rewritten = "rtsp://" + overrideHost;

		int start = normalizedUrl.indexOf("google.com/");
		start += "google.com".length();
		rewritten = rewritten + normalizedUrl.substring(start, normalizedUrl.length());
		return rewritten;
	}

	public final void setWatchUrl(String str)
	{
                // Trim unnecessary prefix
		watchUrl = TextUtil.normalize(str);
		if (watchUrl.startsWith("http://www."))
		{
			watchUrl = watchUrl.substring("http://www.".length());
		}
	}


	/**
	 * A feed entry never counts as having no URLs, even when defaultUrl is empty.
	 */
	public final boolean hasNoUrls()
	{
		return !fromFeed
		&& (watchUrl == null || watchUrl.length() == 0)
		&& (mobileUrl == null || mobileUrl.length() == 0)
		&& (streamUrl == null || streamUrl.length() == 0);
	}

        // Retrieve URL for playback
	public final String getPlaybackUrl()
	{
		// Flag 0 picks the stream URL, 1 the mobile URL, and any other value gives null.
		if (!fromFeed){
                        // Check preference whether we use mobile or streaming video
			switch (MiniTubeApp.getStreamingFlag())
			{
				case 0:
					return streamUrl;
				case 1:
					return mobileUrl;
				default:
					break;
			}
		}
                else {
                    return defaultUrl;
                }
		return null;
	}

	public final boolean hasThumbnail()
	{
		return thumbnail != null;
	}

	/**
	 * Uses the raw uri, not getUri(), so it agrees with equals; a null uri hashes to 0.
	 */
	public final int hashCode()
	{
		if (uri != null)
        {
			return uri.hashCode();
		}
       	return 0;
	}

	/**
	 * Two entries whose uri is null count as equal; anything that is not a VideoEntry is never
	 * equal.
	 */
	public final boolean equals(Object obj)
	{
		boolean res = false;
		if (obj instanceof VideoEntry)
		{
			VideoEntry other = (VideoEntry) obj;
			String otherUri = other.uri;
			if (uri != null)
            {
				res = uri.equals(otherUri);
            }
            else if (otherUri == null) {
                res = true;
            }
		}
		return res;
	}

	/**
	 * The title comes from the file's baseName, normalized by setTitle.
	 */
	public VideoEntry(VideoFile entry)
	{
    	title = "";
		uri = "";
		author = "";
		description = "";
		thumbnailUrl = "";
		defaultUrl = "";
		mobileUrl = "";
		streamUrl = "";
		tags = "";
		watchUrl = "";
		fromFeed = true;

		defaultUrl = entry.getUrl();
		setTitle(entry.baseName);
        }

	public VideoEntry()
	{
    	title = "";
		uri = "";
		author = "";
		description = "";
		thumbnailUrl = "";
		defaultUrl = "";
		mobileUrl = "";
		streamUrl = "";
		tags = "";
		watchUrl = "";
        }

	/**
	 * Passes both stored URLs through resolveRtspUrl again.
	 */
	public final void resolveUrls()
	{
                // Re-resolve the playback urls
		setMobileUrl(mobileUrl);
		setStreamUrl(streamUrl);
	}

	public final void markPending()
	{
		pending = true;
	}

	public final void setStreamUrl(String str)
	{
		streamUrl = resolveRtspUrl(str);
	}

	public final void setMobileUrl(String str)
	{
		mobileUrl = resolveRtspUrl(str);
	}

	public final void setTitle(String str)
	{
		title = TextUtil.normalize(str);
	}

	public final void setThumbnailUrl(String str)
	{
		thumbnailUrl = TextUtil.normalize(str);
	}

	public final void setTags(String str)
	{
		tags = TextUtil.normalize(str);
	}

	public final void setDescription(String str)
	{
		description = TextUtil.normalize(str);
	}

	public final void setAuthor(String str)
	{
		author = TextUtil.normalize(str);
	}

	public final void setThumbnail(Image img)
	{
		thumbnail = new Diagnostics(img);
	}

	/**
	 * Takes the fetched thumbnail (request type 7); a body that is no image fails the request.
	 */
	public final boolean onResult(String key, HttpRequest body)
	{
		byte[] data = body.getBody();
		setThumbnail(Image.createImage(data, 0, data.length));
		return true;
	}

	/**
	 * Fixed replies for the ResultHandler interface: no error detail and state 0.
	 */
	public final String getErrorDetail()
	{
		return null;
	}

	public final int getHandlerState()
	{
		return 0;
	}

}
