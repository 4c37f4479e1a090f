/*
 * Requests a help or country-list resource, reads the whole response body as text and parses it
 * according to the request type. run clears any earlier cancel and sends the request with this
 * object as listener. onResponse and onError then record the status, failure flag and message in
 * fields inherited from HttpRequest. A successful load ends in state 8, with keys and values
 * filled from the country list or with help entries held by a Diagnostics parser.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Loads a help or country-list resource, reads it in full and parses it by request type.
 */
public final class HelpLoader extends HttpRequest
    implements ResponseListener
{
    /**
     * volatile, so a cancel made on one thread is seen by the thread that handles the response.
     */
    private volatile boolean cancelled;
    private static char listSeparator;
    private static char fieldSeparator;
    public static String resourceNotFound;
    private Diagnostics parser;
    public Vector keys;
    public Vector values;
    public String bodyText;

    public final void cancel()
    {
        this.cancelled = true;
    }

    public HelpLoader(MiniTubeApp app)
    {
        super(app, null);
    }

    public final void run()
    {
        // Each run counts one retry on the request and clears any earlier cancel before sending.
        this.request.incrementRetry();

        this.cancelled = false;
        this.state = 1;
        try {
            Diagnostics.sendRequest(this.request.helpRequest, this);
        } catch (IOException e) {
            Diagnostics.logError(e, "There was an error with the HTTP request.");
            this.failed = true;
            this.error = e;
            this.errorMessage = e.toString();
        }
    }

    /**
     * Returns the parsed help entries, or null before a help response.
     */
    public final Vector getHelpEntries()
    {
        if (this.parser != null) {
            return this.parser.entries;
        }
        return null;
    }

    public final void onResponse(NetworkRequest request, EncodedResponse response)
    {
        handleResponse(response);
    }

    public final void onError(NetworkRequest request, Exception e)
    {
        this.failed = true;
        this.error = e;
        this.errorMessage = e.toString();
    }

    public final void handleResponse(Object result)
    {
        // A cancelled load ignores the response and keeps its current state and fields.
        if (this.cancelled) {
            return;
        }

        EncodedResponse response = (EncodedResponse)result;
        this.state = 6;
        this.responseCode = response.status;

        // Any status other than 200 fails with the fixed message, and the body is not read.
        if (this.responseCode != 200) {
            this.failed = true;
            this.errorMessage = resourceNotFound;

            return;
        }

        try {
            // new String(byte[]) decodes with the platform default encoding.
            this.bodyText = new String(IoUtil.readBytes(response.openStream()));
        } catch (IOException e) {
            this.failed = true;
            this.error = e;
            this.errorMessage = this.error.toString();

            return;
        }

        switch (this.request.requestType) {
        case MiniTubeApp.COUNTRIES:
            // country list: "name,code;name,code;..."
            String body = this.bodyText;
            this.keys = new Vector();
            this.values = new Vector();
            int parsed = 0;
            parse:
            if ((body != null) && (body.length() != 0))
            {
                String[] entries = TextUtil.split(body, listSeparator);

                for (int k = 0; k < entries.length; k++) {
                    // Blank entries, such as the one after a trailing ';', are skipped.
                    if (entries[k].trim().length() <= 0)
                        continue;
                    int separator = entries[k].lastIndexOf(fieldSeparator);

                    // A missing comma, or one at index 0 (an empty name), fails the whole list,
                    // though keys and values may keep the entries read so far. lastIndexOf lets a
                    // name hold commas: 'Korea, South,KR' gives the key 'Korea, South' and the
                    // value 'KR'.
                    if (separator <= 0) {
                        break parse;
                    }

                    this.keys.addElement(entries[k].substring(0, separator).trim());
                    this.values.addElement(entries[k].substring(separator + 1).trim());
                }

                parsed = 1;
            }
            if (parsed == 0) {
                this.failed = true;
                this.errorMessage = "Error parsing the country list.";

                return;
            }

            break;
        case MiniTubeApp.HELP:
            this.parser = new Diagnostics(false, false, false, false, false, false);

            if (!this.parser.parse(this.bodyText)) {
                this.failed = true;
                this.errorMessage = this.parser.parseError;

                return;
            }
            // A parse that succeeds but yields no entries still counts as a failure.
            if ((this.parser.entries == null) || (this.parser.entries.size() == 0)) {
                this.failed = true;
                this.errorMessage = "No help entries found.";

                return;
            }

            break;
        }

        // Reached only on success. A request type matching neither case also ends here, with
        // nothing parsed.
        this.state = 8;
    }

    static
    {
        listSeparator = ';';

        fieldSeparator = ',';

        resourceNotFound = "Resource not found";
    }
}
