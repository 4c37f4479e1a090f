/*
 * Combines several jobs in one class: an XML pull parser, a handler that turns an Atom response
 * body into entry objects, a driver for a chunked upload, and static helpers for drawing and text.
 * The parser reads characters from a Reader through a two-character lookahead and reports events
 * through next(). setInput must be called before next(), and getText() is only valid until the
 * following next() call, because each call reuses textBuffer. onResult runs a separate parser
 * instance over the body and collects the results in this instance's vectors, chosen by the feed
 * kind held in lookaheadCount. For an upload, the two-argument constructor sets up state and
 * processResponses is called repeatedly; it reads request results whose fields match those the
 * EncodedResponse constructor fills, retries failures and queues the next byte ranges. Many public
 * fields carry different meanings in the parser, feed, upload and status roles, as noted on each
 * field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements ResultHandler through onResult, which returns false and leaves a message readable
 * through getErrorDetail when the body cannot be used.
 */
public final class LineBreaker implements ResultHandler {
  /**
   * normalizeWidth indexes this table by a katakana code point minus U+30A1, so the entries must
   * stay in code point order; an entry can be two characters long, which makes the result longer
   * than the input.
   */
  private static final String[] halfWidthKana = { "\uff67", "\uff71", "\uff68", "\uff72", "\uff69", "\uff73",
      "\uff6a", "\uff74", "\uff6b", "\uff75", "\uff76", "\uff76\uff9e", "\uff77", "\uff77\uff9e", "\uff78",
      "\uff78\uff9e", "\uff79", "\uff79\uff9e", "\uff7a", "\uff7a\uff9e", "\uff7b", "\uff7b\uff9e", "\uff7c",
      "\uff7c\uff9e", "\uff7d", "\uff7d\uff9e", "\uff7e", "\uff7e\uff9e", "\uff7f", "\uff7f\uff9e", "\uff80",
      "\uff80\uff9e", "\uff81", "\uff81\uff9e", "\uff6f", "\uff82", "\uff82\uff9e", "\uff83", "\uff83\uff9e",
      "\uff84", "\uff84\uff9e", "\uff85", "\uff86", "\uff87", "\uff88", "\uff89", "\uff8a", "\uff8a\uff9e",
      "\uff8a\uff9f", "\uff8b", "\uff8b\uff9e", "\uff8b\uff9f", "\uff8c", "\uff8c\uff9e", "\uff8c\uff9f",
      "\uff8d", "\uff8d\uff9e", "\uff8d\uff9f", "\uff8e", "\uff8e\uff9e", "\uff8e\uff9f", "\uff8f", "\uff90",
      "\uff91", "\uff92", "\uff93", "\uff6c", "\uff94", "\uff6d", "\uff95", "\uff6e", "\uff96", "\uff97",
      "\uff98", "\uff99", "\uff9a", "\uff9b", "\uff9c", "\uff9c", "\uff68", "\uff6a", "\uff66", "\uff9d",
      "\uff69\uff9e", "\uff76", "\uff79", "\uff9c\uff9e", "\uff68\uff9e", "\uff6a\uff9e", "\uff66\uff9e",
      "\uff65", "\uff70" };

  /**
   * The order matches the event constants, because getPositionDescription indexes this table by eventType.
   */
  public static final String[] eventTypeNames = {
      "START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT",
      "CDSECT", "ENTITY_REF", "IGNORABLE_WHITESPACE",
      "PROCESSING_INSTRUCTION", "COMMENT", "DOCDECL" };

  // indexes into eventTypeNames
  private static final int START_DOCUMENT = 0;
  private static final int END_DOCUMENT = 1;
  private static final int START_TAG = 2;
  private static final int END_TAG = 3;
  private static final int TEXT = 4;
  private static final int CDSECT = 5;
  private static final int ENTITY_REF = 6;
  private static final int IGNORABLE_WHITESPACE = 7;
  private static final int PROCESSING_INSTRUCTION = 8;
  private static final int COMMENT = 9;
  private static final int DOCDECL = 10;

  /**
   * truncate appends this; when the text is shorter than the ellipsis, only a prefix as long as
   * the text is used.
   */
  private static String ellipsis = "...";
  private static int fillBottomColor = 13098487;
  /**
   * drawHighlight indexes this [row][col]: row 0 is the top line and col 0 the outermost column,
   * and the same colour is mirrored onto the right corner.
   */
  private static int[][] topCornerColors = { { 16777215, 16251903, 15791103 }, { 16251903, 13098487, 7775706 },
      { 15463421, 7775706, 11719662 } };
  /**
   * One colour per top row, filling the span between the two top corners.
   */
  private static int[] topEdgeColors = { 15200255, 6394567, 15396851 };
  private static int fillTopColor = 16251903;
  /**
   * Indexed [col][0 or 1]: the top and bottom colours of the vertical gradient drawn for each of
   * the three side columns, mirrored left and right.
   */
  private static int[][] sideColors = { { 14937083, 14936059 }, { 6394567, 2906514 }, { 14937079, 11719662 } };
  /**
   * Indexed [row][col] like the top corners, but row 0 is the first of the last three rows, so row
   * 2 is the bottom line.
   */
  private static int[][] bottomCornerColors = { { 15200251, 4748716, 8760544 }, { 15987707, 11717864, 4748716 },
      { 16514047, 15462395, 14147571 } };
  private static int[] bottomEdgeColors = { 11982067, 2906514, 13883379 };

  /**
   * wrap passes 1 as the height to get only a first line, and Integer.MAX_VALUE or -1 for the
   * rest.
   */
  private static String[] wrapLines(WidgetFont font, String str, int width, int height, boolean splitOnAsciiSpacesOnly) {
    return TextWrapper.wrapText(font, str, width, height, null, splitOnAsciiSpacesOnly);
  }

  /**
   * Set only by the upload constructor; used for the request queue, the stored keys, the pending
   * list and the callbacks.
   */
  private Diagnostics client;
  /**
   * In an upload, the NetworkRequests sent and not yet settled; after onResult, the playlist or
   * subscription parts found.
   */
  public Vector requests;
  /**
   * In an upload, the final response read once the server reports completion; in a status
   * instance, the EncodedResponse it was built from, flushed after use.
   */
  public EncodedResponse response;
  public MultipartHttpRequest requestSpec;
  /**
   * Parser: namespace of the current element, "" after a start tag; upload: the token under which
   * the server key is stored.
   */
  public String elementNamespace;
  /**
   * Parser: element prefix; upload: the key the server assigned, null until known; onResult: the
   * failure message.
   */
  public String elementPrefix;
  /**
   * Parser: number of characters held in lookahead; onResult: the kind of feed requested; upload:
   * the limit on requests in flight.
   */
  public int lookaheadCount;
  /**
   * Parser: current line, starting at 1; upload: consecutive failed attempts; onResult with feed
   * kind 29: the parsed age.
   */
  public int lineNumber;
  public String elementName;

  /**
   * onResult: accepted contacts; upload: the byte ranges still to send, each with an offset and a
   * remaining count.
   */
  public Vector pendingEntries;
  public Vector videos;
  /**
   * Distinct contact group names in the order first seen.
   */
  private Vector contactGroups;
  /**
   * Parser: attributes of the current start tag, -1 for other events; upload: the retry limit;
   * status: the number of ranges read.
   */
  public int attributeCount;
  /**
   * Upload: the payload stream, read forward only; status: the response body, kept open for
   * DirQueue.
   */
  public DataInputStream dataStream;
  /**
   * Parser: open elements; upload: total bytes to send including the stream header; status: number
   * of string pairs read.
   */
  public int depth;
  /**
   * Parser: characters held in readBuffer; upload: stream position at the last bandwidth update;
   * status: the status code.
   */
  public int bufferLength;
  /**
   * Parser: index of the next unread character in readBuffer; upload: the smoothed estimate in
   * bytes per second.
   */
  public int bandwidthEstimate;
  /**
   * Zero until the first processResponses call, which only stores the current time.
   */
  public long lastTimeMillis;
  /**
   * Seconds left at the current estimate, or -1 when the estimate is zero.
   */
  public long estimatedTimeLeft;
  /**
   * Upload: responses handled so far, never reset, used as thresholds for the estimate and
   * progress callbacks.
   */
  public int failureCount;
  /**
   * Parser: a self-closing tag whose END_TAG is still to come; upload: the upload has finished.
   */
  public boolean emptyElement;
  /**
   * Parser: the current event; upload: how many requests may be in flight, starting at 1.
   */
  public int eventType;


  /**
   * depth is decremented on the call after an END_TAG, so during an END_TAG it still counts the
   * element being closed.
   */
  public int getDepth () {
    return depth;
  }

  /**
   * Each upload request gets a chunk listener bound to client and retryCount 0; processResponses
   * counts retries itself in lineNumber.
   */
  private NetworkRequest createRequest () {
    NetworkRequest request = new NetworkRequest(
        false);
    request.chunkListener = new UploadChunkListener(client, null);
    request.retryCount = 0;
    return request;
  }

  /**
   * readName and readStartTag call this and then reset position to start, so names and attribute
   * values do not stay in the event text.
   */
  private String textFrom(int start) {
    return new String(textBuffer, start, position - start);
  }

  /**
   * Resets all parser state and seeds the five predefined XML entities; zeroing bandwidthEstimate
   * and bufferLength makes the first peekChar call read a fresh block.
   */
  public void setInput(Reader reader) {
    this.reader = reader;
    this.lineNumber = 1;
    column = 0;
    eventType = START_DOCUMENT;
    elementName = null;
    elementNamespace = null;
    emptyElement = false;
    // With -1 the attribute loop in getAttributeValue starts at -8 and does not run, so lookups
    // return null outside a start tag.
    attributeCount = -1;
    bandwidthEstimate = 0;
    bufferLength = 0;
    lookaheadCount = 0;
    depth = 0;
    entities = new Hashtable();
    entities.put("amp", "&");
    entities.put("apos", "'");
    entities.put("gt", ">");
    entities.put("lt", "<");
    entities.put("quot", "\"");
  }

  /** Creates an instance without any buffers. */
  public LineBreaker(boolean empty) {
  }

  public int getEventType() {
    return eventType;
  }

  /**
   * After onResult, END_DOCUMENT means the body was rejected before parsing (no body or wrong
   * content type); START_TAG means parsing was started, even if it later failed.
   */
  public int getHandlerState() {
    return eventType;
  }

  /** Counts the set bits of a value. */
  public static int bitCount(int value) {
    // Adds neighbouring bits in pairs, then the pair sums per nibble, byte, 16-bit half and
    // finally both halves; for 11 (binary 1011) this step gives 0110, counts 1 and 2, and the
    // nibble step gives 3.
    int pairs = ((value & 0xaaaaaaaa) >>> 1) + (value & 0x55555555);
    int nibbles = ((pairs & 0xcccccccc) >>> 2) + (pairs & 0x33333333);
    int bytes = ((nibbles & 0xf0f0f0f0) >>> 4) + (nibbles & 0xf0f0f0f);
    // Unsigned shifts keep negative inputs correct: -1 gives 16 per half and 32 in the end.
    int halves = ((bytes & ~0xff00ff) >>> 8) + (bytes & 0xff00ff);
    return ((halves & ~0xffff) >>> 16) + (halves & 0xffff);
  }

  /** Mixes two RGB colors, {@code step} going from 0 (first color) to 256 (second color). */
  private static int blendColor(int from, int to, int step) {
    // Each channel is masked in place, weighted by 256 - step and step, shifted back by 8 and
    // masked again, so no channel carries into the next; step 128 blends 0x000000 and 0x0000ff
    // into 0x7f. Red products can reach 0xff000000 and set the sign bit, which is why >>> is used.
    int inverse = 256 - step;
    return (from & 0xff0000) * inverse + (to & 0xff0000) * step >>> 8 & 0xff0000
        | (from & 0xff00) * inverse + (to & 0xff00) * step >>> 8 & 0xff00
        | (from & 0xff) * inverse + (to & 0xff) * step >>> 8;
  }

  /**
   * Moves a value towards a target, the further the more time has elapsed
   * (at most 1000 ms are counted), snapping to the target when close.
   */
  public static int approach(int current, int target, int elapsedMillis) {
    long to = target;
    long value = current;
    Diagnostics.check(elapsedMillis >= 0);
    long elapsed = Math.min(1000, elapsedMillis);
    if (value != to) {
      // factor is elapsed * 32768 / 13312, so 100 ms give 246 and 208 ms give exactly 512, a full
      // step; longer times overshoot and are clamped below.
      long factor = (elapsed << 15) / 13312;
      boolean rising = value < to;
      // Moves by factor/512 of the distance; from 0 towards 10000 with 100 ms the value becomes
      // 10000 * 246 >> 9 = 4804.
      value += (to - value) * factor >> 9;
      // An overshoot past the target, possible once factor exceeds 512, lands on the target.
      if (rising ? value > to : value < to) {
        value = to;
      }
      // Within 512 of the target the value snaps, even with 0 ms elapsed.
      if (Math.abs(to - value) < 512) {
        value = to;
      }
    }
    return (int) value;
  }

  /** Inserts the elements of {@code source} from {@code start} on at the front of {@code target}. */
  public static void copyInto(Vector source, int start, Vector target) {
    // Element start + k goes to target index k, so the copied block keeps its order ahead of
    // target's old elements; a start at or beyond source.size() copies nothing.
    int index = start;
    synchronized (target) {
      for (; index < source.size(); index++) {
        target.insertElementAt(source.elementAt(index), index - start);
      }
    }
  }

  // ----------------------------------------------------------------------

  public boolean onResult(String key, HttpRequest result) {

    // Stays the handler state if the checks below reject the body.
    eventType = END_DOCUMENT;
    elementPrefix = null;

    if (!result.hasBody()) {
      elementPrefix = "Empty data source passed to feed handler.";
      return false;
    }

    // Empty by default, so a response without a content-type header fails the type check.
    String mimeType = "";
    // resultData holds two parallel vectors, header names and values, matched by index.
    Object[] headerData = (Object[]) result.resultData;
    Vector headerNames = (Vector) headerData[0];
    Vector headerValues = (Vector) headerData[1];
    // The loop stops at the first content-type header, so a country header is only picked up when
    // it comes before it.
    for (int i = 0; i < headerNames.size(); i++) {
      String headerName = ((String) headerNames.elementAt(i)).trim().toLowerCase();
      if (headerName.equals("content-type")) {
        mimeType = ((String) headerValues.elementAt(i)).toLowerCase();
        break;
      } else if (headerName.equals("x-gdata-user-country")) {
          // Later compared against each entry's media:restriction text.
          Config.setCountry(((String) headerValues.elementAt(i)).trim().toLowerCase());
          // continue looking for the content type.
      }
    }
    // A prefix test, so parameters such as a charset after the type are accepted.
    if (!mimeType.startsWith("application/atom+xml")) {
      elementPrefix = "Got unexpected content type " + mimeType + ".";
      return false;
    }

    // New vectors per call, so results of an earlier call are dropped.
    videos = new Vector();
    pendingEntries = new Vector();
    contactGroups = new Vector();
    requests = new Vector();
    byte[] content = result.getBody();
    eventType = START_TAG;
    ByteDecodingReader byteDecodingReader = new ByteDecodingReader( content );

    LineBreaker parser = null;
    try {
      // next() throws PositionedException without declaring it
      if (false) {
        throw (PositionedException) null;
      }
      // A separate parser does the reading; this instance keeps the feed kind and collects the
      // results.
      parser = new LineBreaker();
      parser.setInput ( byteDecodingReader);

      // first read feed...
      parser.next();

      // Every branch must advance the parser or the loop would not end; the entry branches stop on
      // the entry's END_TAG, which the final else then steps over.
      while( parser.eventType != END_DOCUMENT) {
        int type= parser.eventType;
        if (type == START_TAG) {
          String tagName= parser.elementName ;
          if( "feed".equals( tagName)) {
            // Stepping into feed lets the loop visit its children one by one.
            parser.next(); // skip the <feed> tag
          } else if ( "entry".equals( tagName)) {
            // lookaheadCount holds the kind of feed requested here
            switch (lookaheadCount) {
              // A contact entry becomes an HttpRequest with the title in errorMessage and its
              // groups as header names; it is kept only when its status text is exactly "accepted"
              // and the title is not empty.
              case 4: {
                HttpRequest contact = new HttpRequest ();
                boolean includeEntry = false;
                // scan until the END_TAG of "entry", inspecting all START_TAGs found:
                while( type != END_DOCUMENT) {
                  parser.next();
                  type = parser.eventType ;
                  if ( type == END_TAG && "entry".equals( parser.elementName)) {
                    break;
                  } else if ( type == START_TAG ) {
                    String name = parser.elementName;
                    if ("title".equals( name)) {
                      // For an empty element next() lands on the END_TAG and getText() returns
                      // null.
                      parser.next();
                      String title = parser.getText();
                      if( !TextUtil.isEmpty( title)) {
                        contact.errorMessage = title;
                      }
                    }else if ("category".equals( name)) {
                      String scheme = parser.getAttributeValue( null, "scheme");
                      if (!TextUtil.isEmpty(scheme) && scheme.equals("http://gdata.youtube.com/schemas/contact_group.cat")) {
                        String contactGroupName = parser.getAttributeValue( null, "term");
                        if (!TextUtil.isEmpty(contactGroupName)) {
                          contact.addHeaderName( contactGroupName);
                          // contactGroups keeps each group name once, however many contacts use
                          // it.
                          if (!contactGroups.contains( contactGroupName)) {
                            contactGroups.addElement( contactGroupName);
                          }
                        }
                      }
                    } else if ("yt:status".equals( name)) {
                      parser.next();
                      String status = parser.getText();
                      if( "accepted".equals( status)) {
                        includeEntry = true;
                      }
                    }
                  }
                }
                if( includeEntry && !TextUtil.isEmpty( contact.errorMessage)) {
                  pendingEntries.addElement( contact);
                }
                break;
              }
              case MiniTubeApp.PLAYLISTS_FEED:
              case MiniTubeApp.SUBSCRIPTIONS_FEED: {
                ContentPart playlist;
                // A playlists feed builds ContentPart(1), a subscriptions feed ContentPart(2).
                if ( lookaheadCount != MiniTubeApp.PLAYLISTS_FEED) {
                    playlist = new ContentPart( 2);
                } else {
                    playlist = new ContentPart( 1);
                }
                while( type != END_DOCUMENT) {
                  parser.next();
                  type = parser.eventType ;
                  if ( type == END_TAG && "entry".equals( parser.elementName)) {
                    break;
                  } else if ( type == START_TAG ) {
                    String name = parser.elementName;
                    if ("title".equals( name)) {
                      parser.next();
                      String title = parser.getText();
                      playlist.setTitle( title);
                    } else if ("category".equals( name)) {
                      String scheme = parser.getAttributeValue( null, "scheme");
                      // Only a category in the subscription-types scheme adds a subscription type,
                      // taken from its term.
                      if (!TextUtil.isEmpty(scheme) && scheme.equals("http://gdata.youtube.com/schemas/2007/subscriptiontypes.cat")) {
                        String type2 = parser.getAttributeValue( null, "term");
                        playlist.addSubscriptionType( type2);
                      }
                    } else if ("gd:feedLink".equals( name)) {
                      String href = parser.getAttributeValue( null, "href");
                      playlist.setFeedLink( href);
                    }
                  }
                }
                requests.addElement( playlist);
                break;
              }
              // Feed kind 29 builds no entry object: it scans to the end of the document and keeps
              // the last yt:age value in lineNumber, or -1 when it does not parse.
              case 29: {
                while( type != END_DOCUMENT) {
                  parser.next();
                  type = parser.eventType ;
                  if ( type == START_TAG ) {
                    String name = parser.elementName;
                    if ("yt:age".equals( name)) {
                      parser.next();
                      try {
                        lineNumber = TextUtil.parseIntOr( parser.getText(), -1);
                      } catch( Exception e) {
                        lineNumber = -1;
                      }
                    }
                  }
                }
                break;
              }
              default: {
                // Any other feed kind yields one VideoEntry per entry, added even if none of its
                // fields were found.
                VideoEntry video = new VideoEntry();
                // scan until the END_TAG of "entry", inspecting all START_TAGs found:
                while( type != END_DOCUMENT) {
                  parser.next();
                  type = parser.eventType ;
                  if ( type == END_TAG && "entry".equals( parser.elementName)) {
                    break;
                  } else if ( type == START_TAG ) {
                    String name = parser.elementName;
                    if ("title".equals( name)) {
                      parser.next();
                      video.setTitle ( parser.getText());
                    }else if ("id".equals( name)) {
                      parser.next();
                      String id = TextUtil.normalize( parser.getText());
                      // Keeps only the part after the last slash, so "a/b/xyz" gives "xyz"; an id
                      // without a slash is used whole.
                      int slashIndex = id.lastIndexOf('/');
                      if( slashIndex != -1)
                          id = id.substring( slashIndex+1);
                      video.uri = id;
                    }else if ("published".equals( name)) {
                      parser.next();
                      parser.getText();
                    }else if( name.equals("name")) {
                      parser.next();
                      video.setAuthor( parser.getText());
                    }else if ("media:description".equals( name)) {
                      parser.next();
                      video.setDescription( parser.getText());
                    }else if ("gd:rating".equals( name)) {
                      String averageString = parser.getAttributeValue( null, "average");
                      String numRatersString = parser.getAttributeValue( null, "numRaters");
                      int roundedAverage = 0;
                      if( TextUtil.isEmpty( averageString )) {
                        roundedAverage = 0;
                      } else {
                        int average = 0;
                        try {
                          // rounds up when the fraction digits read 50 or more
                          int dotIndex = averageString.indexOf(".");
                          int length = averageString.length();
                          if (dotIndex < 1 || dotIndex == length-1) {
                            average = 0;
                          } else {
                            String intAverage = averageString.substring(0, dotIndex);
                            String frac = averageString.substring(dotIndex+1, length);
                            average = Integer.parseInt( intAverage);
                            // The first two fraction digits are compared: "3.67" and "3.5" give 4,
                            // "4.123" gives 4. Without a dot, or with the dot first or last, the
                            // average is 0.
                            int fraction = Integer.parseInt( (frac + "0").substring(0, 2));
                            if (fraction >= 50) {
                              ++average;
                            }
                          }
                        } catch( NumberFormatException ignored) { }
                        // Ratings are capped at 5 stars.
                        roundedAverage = Math.min( average, 5);
                      }
                      video.rating = roundedAverage;
                      video.ratingCount = TextUtil.parseIntOr( numRatersString, 0);
                    } else if ("yt:statistics".equals( name)) {
                      String viewCountString = parser.getAttributeValue( null, "viewCount");
                      video.viewCount = TextUtil.parseIntOr( viewCountString, 0);
                    }else if ("media:category".equals( name)) {
                      parser.getAttributeValue( null, "label");
                    }else if ("yt:duration".equals( name)) {
                      String secondsString = parser.getAttributeValue( null, "seconds");
                      video.duration = TextUtil.parseIntOr( secondsString, 0);
                    }else if ("media:thumbnail".equals( name)) {
                      String urlString = parser.getAttributeValue( null, "url");
                      // Only a thumbnail whose height attribute is exactly "97" is used; a later
                      // match replaces an earlier one.
                      if ("97".equals( parser.getAttributeValue( null, "height"))) {
                        video.setThumbnailUrl( urlString);
                      }
                    } else if ("media:player".equals( name)) {
                      video.setWatchUrl( parser.getAttributeValue( null, "url"));
                    } else if ("media:content".equals( name)) {
                      String urlString = parser.getAttributeValue( null, "url");
                      String typeString = parser.getAttributeValue( null, "yt:format");
                      // yt:format "1" gives the mobile URL, "6" the stream URL; other formats are
                      // ignored.
                      if( "1".equals( typeString)) {
                        video.setMobileUrl( urlString);
                      } else if( "6".equals( typeString)) {
                        video.setStreamUrl( urlString);
                      }
                    } else if ("yt:racy".equals( name)) {
                      video.flagged = true;
                    } else if ("media:restriction".equals( name)) {
                      parser.next();
                      String restrictedCountries = TextUtil.normalize( parser.getText());
                      String myCountry = Config.getCountry();
                      // A missing country, or one found as a substring of the lowercased
                      // restriction text, marks the video pending.
                      if ( myCountry == null || restrictedCountries.toLowerCase().indexOf( myCountry) != -1) {
                        video.markPending();
                      }
                    } else if ("link".equals( name)) {
                      String relString = parser.getAttributeValue( null, "rel");
                      // The href of a link whose rel ends with video.related is passed to setTags.
                      if( relString != null && relString.endsWith("video.related")) {
                        video.setTags( parser.getAttributeValue(null, "href"));
                      }
                    }
                  }
                }
                videos.addElement( video);
                break;
              }
            }
          } else if( "openSearch:totalResults".equals( tagName)) {
            parser.next();
            // The total result count is kept in position.
            position = Integer.parseInt( parser.getText());
          } else {
            // unknown tag: skip it with all its children
            int tagDepth = parser.depth;
            while (parser.depth >= tagDepth && parser.eventType != END_DOCUMENT) {
              parser.next();
              if (parser.eventType == END_TAG && parser.elementName.equals( tagName)) {
                break;
              }
            }
          }
        } else {
          // Text and end tags between entries are stepped over.
          parser.next();
        }
      }
    } catch( PositionedException e) {
      Diagnostics.logError( e, "Error parsing YouTube GData XML search results.");
      elementPrefix = "Problem parsing search results "+e.toString()+".";
      return false;
    } catch( IOException ex) {
      elementPrefix = "Problem parsing searchResults "+ex.toString()+".";
      Diagnostics.logError( ex, "Error parsing YouTube GData XML search results.");
      return false;
    }
    if ( lookaheadCount == 4) { // sort them by title.
      Vector vector = pendingEntries;
      if (vector.size() >= 2) {
        // Insertion sort on lowercased titles: the element at index length is lifted out, larger
        // titles move one place right, and it goes into the gap; equal titles keep their order.
        int length = 1;
        do {
          int index = length - 1;
          HttpRequest videoEntry = (HttpRequest) vector.elementAt( length);
          for (; index >= 0 && ((HttpRequest) vector.elementAt( index)).errorMessage.toLowerCase().compareTo( videoEntry.errorMessage.toLowerCase()) > 0; index--) {
            vector.setElementAt( vector.elementAt( index), index + 1);
          }
          // Writes only when the element actually moved.
          if (length != ++index) {
            vector.setElementAt( videoEntry, index);
          }
          length++;
        } while( length < vector.size());
      }
    }
    return true;
  }

  /**
   * Parses a hexadecimal representation of a signed {@code long}.
   * Sixteen digits with the top bit set give a negative number.
   *
   * @param strVal not {@code null}
   * @return a signed {@code long} representation of the number contained
   *         in the {@code strVal} argument.
   */
  public static long parseHexLong( String strVal) {

      // Sixteen digits with a first digit above 7 don't fit Long.parseLong, so that digit is
      // lowered by 8 and Long.MIN_VALUE added back: "ffffffffffffffff" becomes "7fffffffffffffff",
      // i.e. Long.MAX_VALUE, plus MIN_VALUE, which is -1. An empty string makes Long.parseLong
      // throw NumberFormatException.
      int nrHexDigits = strVal.length();
      boolean withOverflow = nrHexDigits == 16
          && Integer.parseInt( String.valueOf( strVal.charAt( 0)), 16) > 7;
      if ( withOverflow) {
          // get a number that fits into 63 bits, as Long.parseLong can't overflow.
          int overflowDigit = Integer.parseInt( String.valueOf( strVal.charAt( 0)), 16);
          strVal = String.valueOf( overflowDigit - 8) + strVal.substring( 1);
          long longVal = Long.parseLong( strVal, 16);
          longVal += Long.MIN_VALUE;
          return longVal;
      } else {
          long longVal = Long.parseLong( strVal, 16);
          return longVal;
      }
  }


  /**
   * Replaces full-width ASCII, katakana, the (semi-)voiced sound marks and
   * Japanese punctuation with their half-width forms, the wave dash and the
   * guillemets with their CJK forms, and the copyright sign with "(c)".
   *
   * @param str to normalize the width of, not {@code null}
   * @return a String with the width normalized
   */
  public static String normalizeWidth( String str) {
    StringBuffer buffer = new StringBuffer();
    final int count = str.length();
    for ( int i = 0; i < count; ++i) {
      char ch = str.charAt( i);
      if ( ch == '\uff5e') {
        buffer.append( '\u301c');
      } else if ( ch == '\u00ab') {
        buffer.append( '\u300a');
      } else if ( ch == '\u00bb') {
        buffer.append( '\u300b');
      } else if ('\uff01' <= ch && ch <= '\uff5d') {
        // Subtracting 65248 maps U+FF01..U+FF5D onto U+0021..U+007D, so full-width 'A' U+FF21
        // becomes U+0041.
        buffer.append( (char) (ch - 65248));
      } else if ('\u30a1' <= ch && ch <= '\u30fc') {
        // 12449 is U+30A1, the start of the range, so each katakana code point indexes the table
        // from 0.
        buffer.append( halfWidthKana[ ch - 12449]);
      } else if ( ch == '\u3001') {
        buffer.append( '\uff64');
      } else if ( ch == '\u3002') {
        buffer.append( '\uff61');
      } else if ( ch == '\u300c') {
        buffer.append( '\uff62');
      } else if ( ch == '\u300d') {
        buffer.append( '\uff63');
      } else if ( ch == '\u3099' || ch == '\u309b') {
        buffer.append( '\uff9e');
      } else if( ch == '\u309a' || ch == '\u309c' ) {
        buffer.append( '\uff9f');
      } else if (ch=='\u00a9') {
        buffer.append( "(c)");
      } else {
        buffer.append( ch);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the same array when it is large enough; otherwise copies into one with 16 spare slots,
   * the new slots null.
   */
  private static String[] ensureCapacity(String[] arr, int required) {
    if (arr.length >= required) {
      return arr;
    }
    String[] bigger = new String[required + 16];
    System.arraycopy(arr, 0, bigger, 0, arr.length);
    return bigger;
  }
  /**
   * Block-read characters; bandwidthEstimate is the next index and bufferLength the count filled.
   */
  private char[] readBuffer;
  /**
   * Set after '\r' so that a following '\n' is dropped and "\r\n" counts as one newline.
   */
  private boolean lastWasCr;
  private Reader reader;
  /**
   * Four slots per attribute: namespace, prefix, local name and value.
   */
  private String[] attributes;
  /**
   * Four slots per open element: namespace, prefix, name, and the name as read, which end tags are
   * matched against.
   */
  private String[] elementStack;
  /**
   * Prefix and URI pairs; namespaceCounts[d] is how many pairs are in scope at depth d.
   */
  private String[] namespaces;
  public int[] namespaceCounts;
  /**
   * A message next() reports as a COMMENT event.
   */
  private String pendingError;
  private Hashtable entities;
  /**
   * Parser: characters in textBuffer; upload: payload bytes consumed from dataStream; onResult:
   * the total result count.
   */
  public int position;
  private char[] textBuffer;
  /**
   * Stays true only while every character appended since next() began is at most a space.
   */
  private boolean isWhitespace;
  private boolean entityUnresolved;
  private int column;
  /**
   * Searches the pairs in scope from the newest backward, so an inner declaration hides an outer
   * one with the same prefix; a null prefix matches only a pair stored with a null prefix.
   */
  private String resolveNamespace(String prefix) {
    if ("xml".equals( prefix)) {
      return "http://www.w3.org/XML/1998/namespace";
    }
    if ("xmlns".equals( prefix)) {
      return "http://www.w3.org/2000/xmlns/";
    }
    int count = namespaceCounts[depth];
    for (int i = (count << 1) - 2; i >= 0; i -= 2) {
      if (prefix == null) {
        if (namespaces[i] == null) {
          return namespaces[i + 1];
        }
      } else if (prefix.equals( namespaces[i])) {
        return namespaces[i + 1];
      }
    }
    return null;
  }

  /** Returns the element prefix. */
  public String getErrorDetail() {
    // After onResult returns false this holds the message, such as the unexpected content type.
    return elementPrefix;
  }

  /** Returns the name of the current element. */
  public String getElementName() {
    return elementName ;
  }

  /** Returns the value of an attribute. */
  public String getAttributeValue( String namespace, String name) {
    // Compares only the local name and ignores namespace; searching from the last attribute means
    // a repeated name yields its last value.
    for (int i = (attributeCount << 2) - 4; i >= 0; i -= 4) {
      if (attributes[i + 2].equals( name)) {
        return attributes[i + 3];
      }
    }

    return null;
  }

  private void appendChar(int ch) {
    // Once false, it stays false until next() resets it.
    isWhitespace &= ch <= ' ';

    if (position == textBuffer.length) {
      // Grows by about a third plus four, e.g. from 128 to 174 characters.
      char[] newText = new char[position * 4/3 + 4];
      System.arraycopy( textBuffer, 0, newText, 0, position);
      textBuffer = newText;
    }
    textBuffer[position++] = (char) ch;
  }

  /**
   * Returns whether a failure was recorded.
   *
   * @return {@code true} iff a failure was encountered
   */
  public final boolean hasError() {
    return error != null;
  }

  /** Checks the next character to be of an expected value. */
  private void expectChar(char expect) throws IOException {
    int read;
    // The character is consumed even when it does not match.
    if ((read= readChar()) != expect) {
      reportError("expected: '" + expect + "' actual: '"
          + ((char) read) + "'");
    }
  }
  private void throwError(final String desc) {
      final String rspInfo;
      // Messages of 100 or more characters are cut to 100 and end with a newline.
      if (desc.length() >= 100) {
          rspInfo = desc.substring( 0, 100) + "\n";
      } else {
          rspInfo = desc;
      }
      // sneakyThrow lets PositionedException leave methods that don't declare it; onResult catches
      // it.
      throw sneakyThrow( new PositionedException( rspInfo, this, null));
  }

  private void reportError(String desc) {
    if ( false) { // relaxed mode: collect the error instead of throwing
      if (pendingError == null) {
        pendingError = "ERR: " + desc;
      }
    } else {
      throwError( desc );
    }
  }

  /**
   * Looks at up to two characters without consuming them; -1 is end of input.
   */
  private int peekEventType() throws IOException {
    switch ( peekChar( 0)) {
      case -1:
        return END_DOCUMENT;
      case '&':
        return ENTITY_REF;
      case '<':
        switch ( peekChar( 1)) {
          case '/': return END_TAG;
          case '?':
          case '!': return 999; // markup: PI, comment, CDATA or DOCTYPE
          default : return START_TAG;
        }
      default:
        return TEXT;
    }
  }


  /**
   * Returns the text of the current event.
   *
   * @return Text of this event or {@code null}
   */
  public String getText() {
    // Returns null for START_DOCUMENT through END_TAG and for an unresolved entity; otherwise a
    // new String of the current text, so later next() calls don't change it.
    return (eventType < TEXT
      || (eventType == ENTITY_REF && entityUnresolved))
      ? null : textFrom(0);
  }

  private void skipWhitespace()
  throws IOException {
    while (true) {
        int ch = peekChar( 0);
        // Every character at or below a space counts as whitespace, control characters included.
        if (ch > ' ' || ch == -1) {
          break;
        }
      readChar();
    }
  }

  public LineBreaker() {
    elementStack= new String[16];

    // These start small and grow through ensureCapacity or explicit copies as the document nests.
    namespaces= new String[8];
    namespaceCounts= new int[4];

    textBuffer= new char[128];
    attributes= new String[16];
    // Two slots suffice because the parser peeks at most at offset 1.
    lookahead= new int[2];

    // Below 1 MiB of free memory, input is read in 128-character blocks instead of 8192.
    if (Runtime.getRuntime().freeMemory() < 1024 * 1024) {
    	readBuffer = new char[128];
    } else {
    	readBuffer = new char[8192];
    }
  }

  /**
   * Returns the first lookahead entry and shifts the second down, peeking first when the lookahead
   * is empty; at end of input -1 is returned and column still advances.
   */
  private int readChar() throws IOException {
    int ch;
    if (lookaheadCount != 0) {
      ch = lookahead[0];
      lookahead[0] = lookahead[1];
    } else {
      ch = peekChar(0);
    }
    lookaheadCount--;
    column++;
    // lineNumber and column feed getPositionDescription and error messages. After '\n' the column restarts at 1.
    if (ch == '\n') {
      lineNumber++;
      column = 1;
    }
    return ch;
  }

  // fills the lookahead, folding "\r\n" and "\r" into '\n'
  private int peekChar(int pos) throws IOException {
    while (pos >= lookaheadCount) {
      int ch;
      if (readBuffer.length > 1) {
        // Once the index reaches bufferLength a new block is read; its first character is returned
        // at once, so the next index is 1.
        if (bandwidthEstimate >= bufferLength) {
          bufferLength = reader.read(readBuffer, 0, readBuffer.length);
          if (bufferLength > 0) {
            ch = readBuffer[0];
          } else {
            ch = -1;
          }
          bandwidthEstimate = 1;
        } else {
          ch = readBuffer[bandwidthEstimate++];
        }
      } else {
        ch = reader.read();
      }
      // "\r" stores '\n' and sets lastWasCr; a '\n' right after it stores nothing, so "a\r\nb"
      // gives a, newline, b.
      if (ch != '\r') {
        if (ch == '\n') {
          if (!lastWasCr) {
            lookahead[lookaheadCount++] = '\n';
          }
        } else {
          lookahead[lookaheadCount++] = ch;
        }
        lastWasCr = false;
        continue;
      }
      lastWasCr = true;
      lookahead[lookaheadCount++] = '\n';
    }
    return lookahead[pos];
  }

  /** Reads the header of a resume response. */
  public LineBreaker(EncodedResponse response) throws IOException {
    // Only status 200 has a body to read; any other HTTP status stays in bufferLength as is.
    this.response = response;
    bufferLength = response.status;
    if (bufferLength == 200) {
      dataStream = new DataInputStream(response.openStream());
      // Body layout: the key as UTF, a byte status code that replaces bufferLength, a byte count
      // of UTF string pairs, a byte count of ranges, then a trailing int.
      elementName = dataStream.readUTF();
      bufferLength = dataStream.readByte();
      depth = dataStream.readByte();
      if (depth > 0) {
        namespaces = new String[depth];
        elementStack = new String[depth];
        for (int i = 0; i < depth; i++) {
          namespaces[i] = dataStream.readUTF();
          elementStack[i] = dataStream.readUTF();
        }
      }
      attributeCount = dataStream.readByte();
      if (attributeCount > 0) {
        lookahead = new int[attributeCount];
        namespaceCounts = new int[attributeCount];
        for (int i = 0; i < attributeCount; i++) {
          int start = dataStream.readInt();
          // Each range is read as a start and an inclusive end, so 100 and 199 give a length of
          // 100.
          int length = dataStream.readInt() - start + 1;
          lookahead[i] = start;
          namespaceCounts[i] = length;
        }
      }
      // The trailing int is read and dropped.
      dataStream.readInt();
    }
    // Flushed whether or not a body was read.
    response.flush();
  }

  public LineBreaker(Diagnostics client, MultipartHttpRequest requestSpec) {
    this.client = client;
    requests = new Vector();
    // Starts with one request in flight; each success raises this by one, up to lookaheadCount.
    eventType = 1;
    try {
      this.requestSpec = requestSpec;
      elementNamespace = requestSpec.token;
      // Picks up a key stored for this token in an earlier run, so the upload can resume.
      elementPrefix = client.lookup(elementNamespace);
      lookaheadCount = requestSpec.maxRequests;
      attributeCount = requestSpec.maxRetries;
      depth = requestSpec.getLength();
      if (0 == 0 || 0 == 3) {
        // The total counts the header stream, which getRequestPayload sends ahead of the payload.
        depth += Diagnostics.streamHeader(client).getLength();
      }
    } catch (IOException e) {
      // Errors are stored instead of thrown, so processResponses reports them through a callback.
      error = e;
    } catch (RuntimeException e) {
      error = e;
    }
  }

  /**
   * hasError() is true at once for this instance.
   */
  public LineBreaker(Exception ex) {
    error= ex;
  }
  /**
   * Parser: up to two peeked characters; status: the start offsets of the ranges read.
   */
  public int[] lookahead;

  private void readText(int delimiter, boolean resolveEntities) throws IOException {
    int bracketCount = 0;
    // Stops at end of input or at the delimiter; with ' ', used for unquoted attribute values, it
    // also stops at any character at or below a space or at '>'.
    for (int ch = peekChar(0); ch != -1 && ch != delimiter && (delimiter != ' ' || ch > ' ' && ch != '>'); ch = peekChar(0)) {
      if (ch != '&') {
        // During a START_TAG event, newlines inside attribute values become spaces.
        if (ch == '\n' && eventType == START_TAG) {
          readChar();
          appendChar(' ');
        } else {
          appendChar(readChar());
        }
      } else {
        if (!resolveEntities) {
          // The '&' is left unread and the text ends there.
          return;
        }
        readEntityRef();
      }
      // Counts consecutive ']' so that "]]>" in text is reported, unless the delimiter itself is
      // ']'.
      if (ch == '>' && bracketCount >= 2 && delimiter != ']') {
        reportError("Illegal: ]]>");
      }
      if (ch != ']') {
        bracketCount = 0;
      } else {
        bracketCount++;
      }
    }
  }

  /** Fills a rectangle with a vertical gradient, clipped to the clip area. */
  public static void fillVerticalGradient(ScreenPainter g, int topColor, int bottomColor, int x, int y, int width, int height) {
    int bottom = y + height;
    int clipY = g.getClipY();
    int clipBottom = clipY + g.getClipHeight();
    // Nothing is drawn when the rectangle misses the clip area.
    if (y < clipBottom && bottom > clipY) {
      int clipX = g.getClipX();
      if (x < clipX + g.getClipWidth() && x + width > clipX) {
        // Row r gets step (r << 16) / (height << 8), i.e. r * 256 / height: with height 4 the
        // steps are 0, 64, 128 and 192, so the top row is topColor and the last row stays short of
        // bottomColor.
        int scale = height << 8;
        int step;
        if (y >= clipY) {
          step = 0;
        } else {
          // Rows hidden above the clip still count, so the visible rows keep the colours of the
          // unclipped drawing.
          step = clipY - y;
          y = clipY;
        }
        if (bottom > clipBottom) {
          bottom = clipBottom;
        }
        do {
          g.setColor(blendColor(topColor, bottomColor, (step++ << 16) / scale));
          g.drawLine(x, y, x + width, y);
        } while (++y < bottom);
      }
    }
  }

  /** Fills a rectangle with a horizontal gradient, clipped to the clip area. */
  public static void fillHorizontalGradient(ScreenPainter g, int leftColor, int rightColor, int x, int y, int width, int height) {
    int right = x + width;
    int clipX = g.getClipX();
    int clipRight = clipX + g.getClipWidth();
    if (x < clipRight && right > clipX) {
      int clipY = g.getClipY();
      if (y < clipY + g.getClipHeight() && y + height > clipY) {
        // Columns get step x * 256 / width, counted from the rectangle's left edge even when
        // clipped.
        int scale = width << 8;
        int step;
        if (x >= clipX) {
          step = 0;
        } else {
          step = clipX - x;
          x = clipX;
        }
        int end;
        if (right > clipRight) {
          end = clipRight;
        } else {
          end = right;
        }
        do {
          g.setColor(blendColor(leftColor, rightColor, (step++ << 16) / scale));
          g.drawLine(x, y, x, y + height);
        } while (++x < end);
      }
    }
  }

  /** Draws a panel with rounded 3 pixel borders and a gradient inside. */
  public static void drawHighlight(ScreenPainter g, int x, int y, int width, int height) {
    // Corner pixels come from the corner tables, mirrored left and right; the top and bottom edge
    // rows fill the span between the corners.
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        g.setColor(topCornerColors[row][col]);
        g.fillRect(x + col, y + row, 1, 1);
        g.fillRect(x + width - (col + 1), y + row, 1, 1);
        g.setColor(bottomCornerColors[row][col]);
        g.fillRect(x + col, y + row + (height - 3), 1, 1);
        g.fillRect(x + width - (col + 1), y + row + (height - 3), 1, 1);
      }
      g.setColor(topEdgeColors[row]);
      g.fillRect(x + 3, y + row, width - 6, 1);
      g.setColor(bottomEdgeColors[row]);
      g.fillRect(x + 3, y + row + (height - 3), width - 6, 1);
    }
    // The three side columns get vertical gradients; the interior gradient is inset by three
    // pixels on each side.
    for (int col = 0; col < 3; col++) {
      fillVerticalGradient(g, sideColors[col][0], sideColors[col][1], x + col, y + 3, 1, height - 6);
      fillVerticalGradient(g, sideColors[col][0], sideColors[col][1], x + width - (col + 1), y + 3, 1, height - 6);
    }
    fillVerticalGradient(g, fillTopColor, fillBottomColor, x + 3, y + 3, width - 6, height - 6);
  }

  /** Shortens a text to the given width, ending it with an ellipsis. */
  public static String truncate(String text, WidgetFont font, int maxWidth, boolean collapseSpaces) {
    // Empty text, a zero maxWidth or text that already fits is returned unchanged.
    if (text.length() != 0 && maxWidth != 0 && font.stringWidth(text) > maxWidth) {
      int length = text.length();
      String suffix = ellipsis;
      if (suffix.length() > text.length()) {
        suffix = suffix.substring(0, text.length());
      }
      boolean lastWasSpace = false;
      // Characters are added one by one until the prefix is wider than maxWidth less the ellipsis;
      // the last character added is removed and the ellipsis appended.
      int available = maxWidth - font.stringWidth(suffix);
      StringBuffer buffer = new StringBuffer("");
      // The last character is never added, so at least one character is always cut.
      for (int i = 0; i < length - 1; i++) {
        char ch = text.charAt(i);
        if (collapseSpaces) {
          if (ch == ' ') {
            if (!lastWasSpace) {
              lastWasSpace = true;
              buffer.append(' ');
            }
          } else {
            lastWasSpace = false;
            buffer.append(ch);
          }
        } else {
          buffer.append(ch);
        }
        if (font.stringWidth(buffer.toString()) > available) {
          buffer.deleteCharAt(buffer.length() - 1);
          break;
        }
      }
      return buffer.append(suffix).toString();
    }
    return text;
  }

  /**
   * Wraps a text into at most {@code maxLines} lines, the first one
   * shortened by {@code indent}; the last line is truncated if needed.
   */
  public static String[] wrap(int width, int maxLines, WidgetFont font, String text, int indent, boolean trim) {
    if (text.length() != 0) {
      String[] lines;
      if (indent > 0) {
        int space = text.indexOf(' ');
        int minWidth;
        if (space > 0) {
          // The first word, or the whole text without a space, sets the minimum width, raised to
          // the widest single character.
          minWidth = font.stringWidth(text.substring(0, space));
        } else {
          minWidth = font.stringWidth(text);
        }
        for (int i = 0; i < text.length(); i++) {
          minWidth = Math.max(minWidth, font.charWidth(text.charAt(i)));
        }
        String first = "";
        // When the indented first line can't hold that width, it stays empty and all text moves to
        // the following lines.
        if (width - indent > minWidth) {
          String[] firstLines = wrapLines(font, text, width - indent, 1, true);
          if (firstLines.length > 0) {
            first = firstLines[0];
          }
        }
        // The rest is wrapped at full width after the characters used by the first line.
        String[] rest = wrapLines(font, text.substring(first.length()), width, Integer.MAX_VALUE, true);
        lines = new String[rest.length + 1];
        lines[0] = first;
        System.arraycopy(rest, 0, lines, 1, rest.length);
      } else {
        lines = wrapLines(font, text, width, -1, true);
      }
      String[] result;
      if (lines.length > maxLines) {
        result = new String[maxLines];
        System.arraycopy(lines, 0, result, 0, maxLines - 1);
        // The last kept line is joined to the next one and truncated; with maxLines 2 and lines a,
        // b, c, d the result is a and truncate("b c"), and d is dropped.
        result[maxLines - 1] = truncate(lines[maxLines - 1] + " " + lines[maxLines], font, width, false);
      } else {
        result = lines;
      }
      if (trim) {
        for (int i = 0; i < result.length; i++) {
          String line = result[i];
          if (line != null && !line.equals("")) {
            int start = 0;
            int end = line.length();
            // Leading and trailing spaces are removed; a line of only spaces becomes "".
            while (start < end && line.charAt(start) == ' ') {
              start++;
            }
            if (start != end) {
              for (int j = end - 1; j >= 0 && line.charAt(j) == ' '; j--) {
                end--;
              }
              line = line.substring(start, end);
            } else {
              line = "";
            }
          }
          result[i] = line;
        }
      }
      return result;
    }
    // Empty text gives a one-element array holding it.
    return new String[] { text };
  }

  /** Detects the encoding from a byte order mark or the XML declaration. */
  public void setInput(InputStream stream, String encoding) throws PositionedException {
    bandwidthEstimate = 0;
    this.bufferLength = 0;
    int signature = 0;
    try {
      while (this.bufferLength < 4) {
        int read = stream.read();
        if (read == -1) {
          break;
        }
        // The first byte ends up in the highest position of signature; each byte is also kept as
        // one char in readBuffer.
        signature = signature << 8 | read;
        readBuffer[this.bufferLength++] = (char) read;
      }
      detect: {
        if (this.bufferLength == 4) {
          scan: switch (signature) {
            // Each case needs all four bytes to match; cases that keep 1 or 2 chars write back the
            // '<' or "<?" already read, and the others drop the bytes read.
            case -131072:
              this.bufferLength = 0;
              encoding = "UTF-32LE";
              break detect;
            case 60:
              readBuffer[0] = '<';
              this.bufferLength = 1;
              encoding = "UTF-32BE";
              break detect;
            case 65279:
              encoding = "UTF-32BE";
              this.bufferLength = 0;
              break detect;
            case 3932223:
              readBuffer[0] = '<';
              readBuffer[1] = '?';
              this.bufferLength = 2;
              encoding = "UTF-16BE";
              break detect;
            case 1006632960:
              encoding = "UTF-32LE";
              readBuffer[0] = '<';
              this.bufferLength = 1;
              break detect;
            case 1006649088:
              readBuffer[0] = '<';
              readBuffer[1] = '?';
              this.bufferLength = 2;
              encoding = "UTF-16LE";
              break detect;
            case 1010792557: {
              // "<?xm": read the declaration and look for its encoding
              int read;
              // Reads up to the first '>' so the declaration can be searched for its encoding.
              do {
                read = stream.read();
                if (read == -1) {
                  break scan;
                }
                readBuffer[this.bufferLength++] = (char) read;
              } while (read != '>');
              String declaration = new String(readBuffer, 0, this.bufferLength);
              int index = declaration.indexOf("encoding");
              if (index != -1) {
                for (; declaration.charAt(index) != '"' && declaration.charAt(index) != '\''; index++) {
                }
                int start = index + 1;
                // Takes the text between the first quote after "encoding" and the next matching
                // quote, so single and double quotes both work.
                encoding = declaration.substring(start, declaration.indexOf(declaration.charAt(index), start));
              }
              break;
            }
            default:
              break;
          }
          // These masked tests look at the first two or three bytes only; the break detect cases
          // skip them, while the declaration case and default run them.
          if ((signature & ~0xffff) != -16842752) {
            if ((signature & ~0xffff) == -131072) {
              // One char is built from the fourth and third bytes, in that order; the UTF-16BE
              // branch below uses the third and fourth.
              readBuffer[0] = (char) (readBuffer[3] << 8 | readBuffer[2]);
              this.bufferLength = 1;
              encoding = "UTF-16LE";
            } else if ((signature & ~0xff) == -272908544) {
              readBuffer[0] = readBuffer[3];
              this.bufferLength = 1;
              encoding = "UTF-8";
            }
          } else {
            readBuffer[0] = (char) (readBuffer[2] << 8 | readBuffer[3]);
            encoding = "UTF-16BE";
            this.bufferLength = 1;
          }
        }
      }
      // Without a detected or declared encoding, UTF-8 is used.
      if (encoding == null) {
        encoding = "UTF-8";
      }
      int count = this.bufferLength;
      // setInput(Reader) zeroes bufferLength, so it is restored afterward and the buffered chars
      // are served first, one byte per char, without decoding by the chosen charset.
      setInput(new InputStreamReader(stream, encoding));
      this.bufferLength = count;
    } catch (Exception e) {
      // Any failure, including an unknown charset name, becomes a PositionedException.
      throw new PositionedException("Invalid stream or encoding: " + e.toString(), this, e);
    }
  }

  /** Returns a description of the current event including
   * state information like the current line.
   * @return Text describing current event
   */
  public String getPositionDescription() {

    String elemName ;
    // Values beyond the table, such as the internal 998 and 999 markers, print as "unknown".
    if (eventType < eventTypeNames.length) {
      elemName = eventTypeNames[eventType];
    } else {
      elemName = "unknown";
    }
    StringBuffer results;
    results = new StringBuffer(
      elemName + ' ');

    if (eventType == START_TAG || eventType == END_TAG) {
      if (emptyElement) {
          results.append("(empty) ");
      }
      results.append('<');
      if (eventType == END_TAG) {
          results.append('/');
      }

      if (elementPrefix != null) {
        results.append("{" + elementNamespace + "}"
            + elementPrefix + ":");
      }
      results.append( elementName );

      for (int i = 0; i < (attributeCount << 2); i += 4) {
        results.append(' ');
        if (attributes[i + 1] != null) {
          results.append("{" + attributes[i] + "}"
              + attributes[i + 1] + ":");
        }
        results.append(attributes[i + 2] + "='"
            + attributes[i + 3] + "'");
      }
      results.append('>');
    } else if (eventType == IGNORABLE_WHITESPACE) {
      ;
    } else {
      if (eventType == TEXT) {
        if (!isWhitespace) {
          String text = getText();
          // Text longer than 16 characters is cut to 16 and "..." added.
          if (text.length() > 16) {
            text = text.substring(0, 16) + "...";
          }
          results.append( text);
        } else {
          results.append("(whitespace)");
        }
      } else {
        results.append(getText());
      }
    }

    // Ends with line and column, and the reader's toString() when input is set.
    results.append("@" + lineNumber + ":" + column);
    if (reader != null) {
      results.append(" in ");
      results.append(reader.toString());
    }
    return results.toString();
  }

  /**
   * An error encountered while either sending a request or processing its
   * response, or {@code null} if no error was encountered so far.
   */
  public Exception error;

  /**
   * Handles the answered requests, updates the bandwidth estimate and
   * queues the next requests of the upload.
   */
  public synchronized void processResponses() {

    // Walks the list from the end so removeElementAt(i) doesn't shift entries still to be visited.
    int i = requests.size();
    while ( i > 0) {
      i--;
      NetworkRequest request = (NetworkRequest) requests.elementAt( i);
      // a null result means the request is still pending
      LineBreaker response = request.result;
      if (response == null) {
        continue;
      }
      failureCount+= 1;
      boolean errorDuringRequest;
      if (!response.hasError()) {
        // bufferLength of a response instance holds the status read by the EncodedResponse
        // constructor.
        int responseType = response.bufferLength; // the status code
        switch( responseType) {
          case -5:
            errorDuringRequest = true;
            break;
          case -4:
            // The server no longer knows the key: the stored key and all pending ranges are
            // dropped, so the next round starts a new upload from offset 0.
            errorDuringRequest = false;
            client.remove(elementNamespace);
            elementPrefix = null;
            pendingEntries= null;
            break;
          case 0:
          case 3: {
            if ( elementPrefix == null) {
              // The first answer supplies the key, which is stored under the token for later
              // resumption.
              elementPrefix = response.elementName;
              client.store( elementNamespace, elementPrefix);
            }

            int itemCount = response.attributeCount;
            // No missing ranges with status 0 means the upload is complete: the final response is
            // read from the status body and emptyElement marks the end.
            if (itemCount == 0 && responseType == 0) {
              try {
                DirQueue rbis= new DirQueue( response.dataStream);
                this.response= rbis.readResponse ();
                emptyElement= true;
              } catch (IOException e) {
                this.error= e;
              }
            } else if ( pendingEntries == null) {
              // the ranges still missing on the server
              pendingEntries = new Vector();
              int[] starts = response.lookahead;
              int[] lengths = response.namespaceCounts;
              for (int n = 0; n < itemCount; ++n) {
                pendingEntries.addElement(
                    new Diagnostics(client, starts[n], lengths[n]));
              }
            }
            errorDuringRequest = false;
            break;
          }
          case 2:
            errorDuringRequest = false;
            emptyElement = true;
            break;
          default:
            errorDuringRequest = true;
            break;
        }
      } else {
        errorDuringRequest = true;
      }

      if (errorDuringRequest) {
        // lineNumber counts the retries, attributeCount is their limit
        this.lineNumber++;
        if (this.lineNumber >= attributeCount) {
          if (!response.hasError()) {
            this.error= new ErrorCodeException( response.bufferLength);
          } else {
            this.error= response.error;
          }

          requests.removeElementAt( i);
        } else {
          request.setResult( null);
          Diagnostics.requestQueue( client).enqueue( request);
        }
      } else {
        // eventType counts the parallel requests, up to lookaheadCount
        if (eventType < lookaheadCount) {
          eventType++;
        }
        // A success resets the consecutive failure count.
        this.lineNumber = 0;
        requests.removeElementAt( i);
      }
      if ( response.response != null) {
        response.response.flush ();
      }
    }
    long now= System.currentTimeMillis();
    int travelTimeMillis= (int) (now - lastTimeMillis);
    // The first call only records the time, so the estimate starts on a later call.
    if (lastTimeMillis == 0) {
      travelTimeMillis= 0;
      lastTimeMillis = now;
    }
    // Updates at most once per 100 ms and only after more than two responses were handled.
    if ( travelTimeMillis >= 100 && failureCount > 2  ) {
      if (this.position > bufferLength) {
        int bytesSinceLast = this.position - bufferLength;
        int consumedTimepoints = travelTimeMillis == 0 ? 1 : travelTimeMillis;
        // 1000 * bytes / milliseconds gives bytes per second.
        int currentEstimate = 1000
            * bytesSinceLast / consumedTimepoints;
        // Moves the estimate a quarter of the way to the new value: 1000 and a measured 3000 give
        // 1500.
        currentEstimate =
            (currentEstimate - bandwidthEstimate) >> 2 /* 25% change */;
        currentEstimate += bandwidthEstimate;

        bandwidthEstimate = currentEstimate;
        // Remaining bytes divided by bytes per second gives seconds left.
        estimatedTimeLeft = bandwidthEstimate != 0
            ? (depth -this.position) / bandwidthEstimate
                : -1;
      }
      bufferLength = this.position;
      lastTimeMillis= now;
    }
    // Progress callbacks start once more than four responses were handled and repeat on each later
    // call.
    if ( failureCount > 4) {
      new CallbackTask( Diagnostics.taskRunner( client), requestSpec,
              this.position, estimatedTimeLeft).start();

    }
    // A finished or failed upload reads no more payload, so its stream is closed.
    if ((error != null || emptyElement) && dataStream != null) {
      try {
        dataStream.close();
      } catch (IOException e) {
      }
      dataStream = null;
    }
    if ( error == null) {
      if (!emptyElement) {
        // An empty range list with nothing in flight is dropped, so the next step asks the server
        // again which ranges are missing.
        if ( pendingEntries != null) {
          if (pendingEntries.size() == 0 && requests.size() == 0) {
            pendingEntries = null;
          }
        }
        try {
          // The free slots: allowed parallel requests minus those still in flight.
          int count = eventType - requests.size();
          NetworkRequest[] requestArray = null;
          if ( elementPrefix != null) {
            if ( pendingEntries == null) {
              if (requests.size() == 0) {
                // ask the server which ranges are still missing
                NetworkRequest request = createRequest();
                request.setKey( elementPrefix);
                request.setHeader( "Length", Integer.toString( depth));
                request.setRange( 0, null);
                request.setMode( 0);
                requestArray = new NetworkRequest[] { request};
              }
            } else {
              requestArray = new NetworkRequest[count];
              for (int index = 0; index < count;) {
                if( pendingEntries.size() < 1 ) {
                  break;
                }
                Diagnostics request2= (Diagnostics) pendingEntries.firstElement();
                int start= request2.offset;
                // Chunks are at most 16384 bytes: a range at 0 with 40000 left gives chunks at 0,
                // 16384 and 32768, the last 7232 bytes long, and then the range is removed.
                int length= Math.min( request2.remaining, 16384);
                if( request2.remaining <= length ) {
                  pendingEntries.removeElementAt( 0);
                } else {
                  request2.offset+= length;
                  request2.remaining-= length;
                }
                NetworkRequest httpMsg = createRequest();
                httpMsg.setKey( elementPrefix);
                httpMsg.setRange( start, getRequestPayload( start, length));
                requestArray[index++] = httpMsg;
              }
            }
          } else if (requests.size() == 0) {
            // Without a key, a first request carries up to 16384 bytes and the total length.
            int len = Math.min(depth, 16384);
            NetworkRequest request = createRequest();
            request.setHeader( "Length", Integer.toString( depth));
            request.setRange( 0, getRequestPayload( 0, len));
            request.setMode( 0);
            requestArray = new NetworkRequest[] { request};
          }
          if (requestArray != null) {
            for (int n= 0; n<requestArray.length; n++) {
              NetworkRequest request = requestArray[n];
              // Slots left empty when the ranges run out are skipped.
              if (request != null) {
                requests.addElement( request);
                Diagnostics.requestQueue( client).enqueue( request);
              }
           }
          }
        } catch (IOException ioe) {
          this.error= ioe;
          // A failed read stops scheduling and leaves the error for the next call to report.
          Diagnostics.scheduler(client).cancel();
        }
      } else {
        // A finished upload leaves the client's pending list under its lock and reports the final
        // response.
        synchronized (Diagnostics.lock(client)) {
          Diagnostics.pendingList( client).removeElement(this);
        }
        new CallbackTask( Diagnostics.taskRunner(client), requestSpec, response).start();
      }
    } else {
      // A failed upload leaves the pending list the same way and reports the error.
      synchronized (Diagnostics.lock(client)) {
        Diagnostics.pendingList(client).removeElement(this);
      }
      new CallbackTask( Diagnostics.taskRunner(client), requestSpec, error).start();
    }
  }

  private byte[] getRequestPayload (int start, int length) throws IOException {
      Diagnostics.check(start >= 0);
      Diagnostics.check(length >= 0);
      // the stream can only go forward, so reopen it to go back
      if( start < position) {
        dataStream.close();
        dataStream = null;
      }
      if( dataStream == null) {
        position= 0;
        if (0 != 0 && 0 != 3) {
          dataStream = new DataInputStream( requestSpec.openStream());
        } else {
          // The header stream comes before the payload, matching the total length set in the
          // constructor.
          dataStream= new DataInputStream(
               new CombinedStream( Diagnostics.streamHeader(client).openStream(), requestSpec.openStream()));
        }
      }
      Diagnostics.check("offset >= streamOffset", start >= position);
      Diagnostics.check("offset + length <= streamLength == " + depth,
              start + length <= this.depth );
      // skipBytes may skip fewer bytes than asked, so it is called until start is reached.
      while( start > position) {
        position+= dataStream.skipBytes( start-position);
      }
      byte[] result = new byte[length];
      // readFully fills the whole array or throws EOFException.
      dataStream.readFully( result);
      position+= length;
      return result;
  }

  private String readName() throws IOException {
    int start = position;
    int c = peekChar( 0);
    // A name must start with a letter, '_', ':' or a character from 0xC0 up; end of input fails
    // this test.
    if ( (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
        && c != '_' && c != ':' && c < 0xc0
        && 0 == 0) {
      reportError("name expected");
    }
    do {
      appendChar(readChar());
      c = peekChar(0);
    } while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == ':' || c == '.' || c >= 0xb7);
    String result = textFrom( start);
    // The name was built in textBuffer, so position is restored to keep the event text unchanged.
    position = start;
    return result;
  }

  private void readEntityRef() throws IOException {
    String code;
    int ch;
    // The '&' and the name are appended first; on ';' they are removed and the replacement is
    // appended in their place.
    appendChar( readChar());
    int sequenceStart = this.position;
    for (;;) {
        ch = readChar();
        if (ch == ';') {
          break;
        }
        // Any other character before ';', including end of input, is reported as an unterminated
        // reference.
        if ( ch >= 128 || (ch >= '0' && ch <= '9')
            || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
            || ch == '_' || ch == '-' || ch == '#') {
          appendChar(ch);
        } else {
            if ( 0 == 0) {
                reportError("unterminated entity ref");
            }
            if ( ch != -1) {
                appendChar(ch);
            }
            return;
        }
    }
    code = textFrom( sequenceStart);
    position = sequenceStart-1; // drop the '&' as well
    if (0 != 0 && eventType == ENTITY_REF) {
      elementName = code;
    }

    int unicodeCharacter;
    // "#65" and "#x41" both give 'A'; only a lowercase x selects hex.
    if (code.charAt(0) == '#') {
        if (code.charAt(1) == 'x') {
            unicodeCharacter = Integer.parseInt(code.substring(2), 16);
        } else {
            unicodeCharacter = Integer.parseInt(code.substring(1));
        }
        appendChar(unicodeCharacter);
        return;
    }
    // Named references use the entities table, so "amp" leaves '&' in the text.
    String resultEntityName = (String) entities.get( code);
    entityUnresolved = resultEntityName == null;
    if (!entityUnresolved) {
        for (int n= 0; n<resultEntityName.length(); n++) {
          appendChar( resultEntityName.charAt(n));
        }
    } else if ( 0 == 0) {
        reportError("unresolved: &" + code + ";");
    }
    return;
  }

  /**
   * Advance to the next parser event.
   * @return Another event
   *
   * @throws IOException if reading the input fails
   */
  public int next() throws IOException {
    // position 0 empties the text for the new event.
    position= 0;
    isWhitespace= true;
    // minType keeps the smallest event type seen; the loop below merges text, entity references,
    // CDATA, comments and instructions into one event.
    int minType = 9999;
    do {
      if (reader == null) {
        throwError("No Input specified");
      }
      // Closing an element happens here, on the call after its END_TAG.
      if (eventType == END_TAG) {
        depth--;
      }
      for (;;) {
        attributeCount= -1;
        // A self-closing tag yields its END_TAG on the next call, with the name fields from its
        // START_TAG.
        if ( emptyElement) {
          emptyElement= false;
          eventType= END_TAG;
          break;
        }
        if ( pendingError != null) {
          for (int i= 0; i < pendingError.length(); i++) {
            appendChar(pendingError.charAt(i));
          }
          pendingError= null;
          eventType= COMMENT;
          break;
        }
        // relaxed mode: insert missing end tags
        if (0 != 0 && (failureCount > 0 || peekChar(0) == -1 && depth > 0)) {
          int sp = (depth - 1) << 2;
          eventType = END_TAG;
          elementNamespace = elementStack[sp];
          elementPrefix = elementStack[sp + 1];
          elementName = elementStack[sp + 2];
          if (failureCount != 1) {
            pendingError = "missing end tag /" + elementName + " inserted";
          }
          if (failureCount > 0) {
            failureCount--;
          }
          break;
        }
        // Name fields are cleared before each new event.
        elementPrefix= null;
        elementName = null;
        elementNamespace= null;
        eventType= peekEventType();
        switch (eventType) {
          case END_DOCUMENT:
            break;
          case ENTITY_REF:
            readEntityRef();
            break;
          case START_TAG:
            readStartTag( false);
            break;
          case END_TAG: {
            // Consumes "</".
            readChar();
            readChar();

            elementName= readName();
            skipWhitespace();
            expectChar('>');

            // sp points at the innermost open element's four slots.
            int sp= (depth - 1) << 2;
            if (depth != 0) {
                if (!elementName.equals( elementStack[sp + 3])) {
                  reportError("expected: /" + elementStack[sp + 3]
                      + " read: " + elementName);

                  int probe = sp;
                  while (probe>=0
                         && !elementName.toLowerCase().equals( elementStack[probe + 3].toLowerCase())) {
                    probe -= 4;
                    failureCount++;
                  }

                  if (probe< 0) {
                    failureCount= 0;
                    eventType= COMMENT;
                    break;
                  }
                }

            } else {
                reportError("element stack empty");
                eventType= COMMENT;
                break;
            }
            // The END_TAG reports the namespace, prefix and name stored for its start tag.
            elementNamespace= elementStack[sp];
            elementPrefix= elementStack[sp + 1];
            elementName= elementStack[sp + 2];
            break;
          }
          case TEXT:
            readText('<', (0 == 0  ));
            // Whitespace-only text outside every element becomes IGNORABLE_WHITESPACE and is then
            // skipped by the loop.
            if (depth == 0 && isWhitespace) {
              eventType= IGNORABLE_WHITESPACE;
            }
            break;
          default: {
            String errorLiteral = "";
            boolean saveText = false;
            int type;
            // "<?" and "<!" markup, which peekEventType reported as 999.
            readChar(); // '<'
            int chr= readChar(); // '!' or '?'
            markup: {
              int endChr;
              if ( chr == '?') {
                if ((peekChar( 0)=='x' || peekChar( 0) == 'X')
                    && (peekChar( 1) == 'm' || peekChar(1) == 'M')) {
                  if ( 0 != 0 ) {
                    appendChar( peekChar( 0));
                    appendChar( peekChar( 1));
                  }
                  readChar();
                  readChar();
                  // "<?xml" followed by whitespace is the XML declaration; its pseudo-attributes
                  // are read by readStartTag(true).
                  if ((peekChar( 0) == 'l' || peekChar(0) == 'L')
                      && peekChar( 1) <= ' ') {

                    // After "<?xm" are read, column is 4 at the start of input, so the declaration
                    // is only allowed first.
                    if (this.lineNumber != 1 || column > 4) {
                      reportError( "PI must not start with xml");
                    }
                    readStartTag( true);
                    // The first attribute must be version; encoding may follow as the second, then
                    // standalone with yes or no; anything else is an error.
                    if (attributeCount < 1 || !"version".equals(attributes[2])) {
                      reportError("version expected");
                    }
                    int i= 1;
                    if (i < attributeCount && "encoding".equals( attributes[6])) {
                      i++;
                    }
                    if (i < attributeCount
                        && "standalone".equals( attributes[4 * i + 2])) {
                      String standalone = attributes[ 3 + 4 * i];
                      if ("yes".equals( standalone)) {
                        new Boolean(true);
                      } else if ("no".equals(standalone)) {
                        new Boolean(false);
                      } else {
                        reportError("illegal standalone value: "
                                + standalone);
                      }
                      i++;
                    }

                    if (i != attributeCount) {
                        reportError("illegal xmldecl");
                    }
                    // 998 is below no limit, and the continue below restarts reading, so the
                    // declaration yields no event.
                    type = 998; // XML declaration, skipped
                    isWhitespace= true;
                    position= 0;
                    break markup;
                  }
                }
                // Other "<?" markup is a processing instruction ending at "?>".
                type= PROCESSING_INSTRUCTION;
                endChr= '?';
              } else if (chr == '!') {
                // "<!-" opens a comment, "<![" CDATA whose characters are kept, and anything else
                // a DOCTYPE; the literal that must follow is checked by expectChar.
                if (peekChar(0) == '-') {
                  type= COMMENT;
                  errorLiteral= "--";
                  endChr= '-';
                } else if (peekChar( 0) == '[') {
                  errorLiteral= "[CDATA[";
                  saveText= true;
                  type= CDSECT;
                  endChr= ']';
                } else {
                  type= DOCDECL;
                  errorLiteral= "DOCTYPE";
                  endChr= -1;
                }
              } else {
                type= COMMENT;
                reportError("illegal: <" + chr);
                break markup;
              }
              for (int i= 0; i < errorLiteral.length(); i++) {
                expectChar(errorLiteral.charAt(i));
              }
              if (type == DOCDECL) {
                // The DOCTYPE ends at the '>' that brings '<' and '>' nesting back to zero,
                // ignoring brackets inside single quotes.
                int bracketDepth= 1;
                boolean insideQuote= false;
                looper:
                  while (true) {
                      int valueChar= readChar();
                      switch (valueChar) {
                        case -1:
                          reportError("Unexpected EOF");
                          break looper;
                        case '\'':
                          insideQuote= !insideQuote;
                          break;
                        case '<':
                          if (!insideQuote) {
                            ++bracketDepth;
                          }
                          break;
                        case '>':
                          if (!insideQuote && --bracketDepth == 0) {
                            break looper;
                          }
                          break;
                        default:
                          // nothing special
                      }
                      if (saveText) {
                        appendChar(valueChar);
                      }
                  }
              } else {
                  // Ends when the end character is followed by itself and '>', or for an
                  // instruction at any "?>"; "<![CDATA[ab]]>" keeps "ab" because the saved ']' is
                  // removed on the position step below.
                  int close= 0;
                  while ( true) {
                      int characterValue= close;
                      close= readChar();
                      if (close == -1) {
                        reportError("Unexpected EOF");
                        type= COMMENT;
                        break;
                      }
                      if (saveText) {
                        appendChar(close);
                      }
                      if ((endChr == '?' || close == endChr)
                          && peekChar( 0) == endChr
                          && peekChar( 1) == '>') {

                        if (type == COMMENT && characterValue == '-') {
                          reportError("illegal comment delimiter: --->");
                        }
                        readChar();
                        readChar();
                        if ( saveText && endChr != '?') {
                          position--;
                        }
                        break;
                      }
                  }
              }
            }
            eventType = type;
            if (eventType != 998) {
              break;
            }
            // Restarts the inner loop to read the event after the declaration.
            continue;
          }
        }
        // One event has been read.
        break;
      }
      if (eventType < minType) {
        minType= eventType;
      }

    } while (
        (minType > ENTITY_REF)
        || (minType>=TEXT && peekEventType() >= TEXT)
        );

    eventType= minType ;
    // Entity references and CDATA are reported as TEXT, so next() returns only END_DOCUMENT,
    // START_TAG, END_TAG or TEXT.
    if (eventType > TEXT) {
      eventType= TEXT;
    }

    return eventType ;
  }

  private void readStartTag (boolean trial) throws IOException {
    if ( !trial) {
      // Consumes '<'; for the declaration the caller has already consumed "<?xm".
      readChar();
    }

    elementName= readName();

    attributeCount= 0;
    while (true) {
      skipWhitespace();
      int c= peekChar(0);
      if ( trial) {
          // The declaration ends at "?>" and returns before the element stack is touched, so depth
          // is unchanged.
          if (c == '?') {
            readChar();
            expectChar('>');
            return;
          }
      } else {
          if (c == '/') {
            // "/>" marks the element as empty; next() then reports its END_TAG.
            emptyElement= true;
            readChar();
            skipWhitespace();
            expectChar('>');
            break;
          } else if (c == '>' && !trial) {
            readChar();
            break;
          }
      }
      if (c == -1) {
        reportError("Unexpected EOF");
        return;
      }
      String attrName= readName();
      if (attrName.length() == 0) {
        reportError("attr name expected");
        break;
      }
      // Each attribute takes four slots: namespace "", prefix null, name and value.
      int i= (attributeCount++) << 2;
      attributes= ensureCapacity(attributes, i + 4);
      attributes[i++]= "";
      attributes[i++]= null;
      attributes[i++]= attrName;

      skipWhitespace();
      if (peekChar(0) != '=') {
        reportError("Attr.value missing f. " + attrName);
        attributes[i]= "1";
      } else {
        expectChar('=');
        skipWhitespace();
        int delimiter= peekChar(0);
        // An unquoted value is read up to whitespace or '>'.
        if (delimiter != '\'' && delimiter != '"') {
          reportError("attr value delimiter missing!");
          delimiter= ' ';
        } else {
          readChar();
        }
        // The value is built in textBuffer, copied out and position restored, so it doesn't become
        // event text.
        int p = this.position;
        readText(delimiter, !false);
        attributes[i++]= textFrom( p);
        this.position = p;
        // Consumes the closing quote.
        if (delimiter != ' ') {
          readChar();
        }
      }
    }
    // The element is pushed at slot depth * 4, before depth is raised.
    int i= (depth++) << 2;

    elementStack= ensureCapacity(elementStack, i + 4);
    elementStack[i + 3] = elementName;

    if (depth >= namespaceCounts.length) {
      int[] bigger = new int[depth + 4];
      System.arraycopy(namespaceCounts, 0, bigger, 0, namespaceCounts.length);
      namespaceCounts= bigger;
    }

    // The new level inherits the parent's count, so declarations made here are dropped when the
    // element closes.
    namespaceCounts[depth]= namespaceCounts[depth - 1];
    if (0 != 0) { // namespace processing is disabled
      boolean hasNs= false;
      for (int n = 0; n < (this.attributeCount << 2); n += 4) {
          String attributeKey = this.attributes[n + 2];
          String namespaceKey;

          int cut= attributeKey.indexOf(':');
          if (cut == -1) {
              if (!attributeKey.equals("xmlns")) {
                  continue;
              }
              namespaceKey= attributeKey;
              attributeKey= null;
          } else {
              namespaceKey= attributeKey.substring(0, cut);
              attributeKey= attributeKey.substring(cut + 1);
          }
          if (namespaceKey.equals ("xmlns")) {
              int cnt= (namespaceCounts[depth]++) << 1;
              namespaces= ensureCapacity(namespaces, cnt + 2);
              namespaces[cnt]= attributeKey;
              namespaces[cnt + 1]= this.attributes[n + 3];
              if (attributeKey != null && this.attributes[n + 3].equals(""))
                  reportError("illegal empty namespace");

              System.arraycopy(
                  this.attributes, n + 4,
                  this.attributes, n,
                  ((--this.attributeCount) << 2) - n);
              n= n-4;
          } else {
              hasNs= true;
          }
      }
      if (hasNs) {
          for (int n= (attributeCount << 2) - 4; n >= 0; n -= 4) {
              String namespaceKey= attributes[n + 2];
              int namespaceIndex;
              if ( ((namespaceIndex= namespaceKey.indexOf( ':')) == 0)
                  && (0 == 0)
                  ) {
                  throw new RuntimeException(
                      "illegal attribute name: " + namespaceKey + " at " + this);
              }
              if ( namespaceIndex != -1) {
                  String namespaceValue= resolveNamespace(namespaceKey.substring( 0, namespaceIndex));
                  if (namespaceValue == null && 0 == 0) {
                      throw new RuntimeException( "Undefined Prefix: "
                              + namespaceKey.substring( 0, namespaceIndex) + " in " + this);
                  }
                  attributes[n] = namespaceValue;
                  attributes[n + 1] = namespaceKey.substring( 0, namespaceIndex);
                  attributes[n + 2] = namespaceKey.substring( namespaceIndex + 1);
              }
          }
      }

      int namespaceIndex= elementName.indexOf( ':');
      if ( namespaceIndex==0) {
          reportError( "illegal tag name: " + elementName);
      }

      if (namespaceIndex != -1) {
          elementPrefix= elementName.substring( 0, namespaceIndex);
          elementName= elementName.substring( namespaceIndex + 1);
      }

      elementNamespace= resolveNamespace( elementPrefix);
      if ( elementNamespace == null) {
          if ( elementPrefix != null) {
              reportError( "undefined prefix: " + elementPrefix);
          }
          elementNamespace = "";
      }
    } else {
        // Without namespace processing every element gets the namespace "".
        elementNamespace = "";
    }

    // Slots 0 to 2 are filled after slot 3, which holds the name as read.
    elementStack[i] = elementNamespace;
    elementStack[i+1] = elementPrefix;
    elementStack[i+2] = elementName;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so thrown leaves unchanged even if it is a checked
    // exception; the RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
