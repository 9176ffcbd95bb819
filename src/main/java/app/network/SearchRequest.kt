package app.network

import java.net.URLEncoder

/**
 * One search: `query` is the typed text encoded for the query string of the search URL, so a
 * query of several words (or any other character) reaches the server as typed.
 */
class SearchRequest(text: String) {
    /**
     * Form encoding, so a space becomes '+', e.g. "two words" becomes "two+words".
     */
    val query: String = URLEncoder.encode(text, "UTF-8")
}
