/*
 * Builds service URLs from templates fetched by parameter name from the remote configuration. Most
 * methods fill a map of bracketed placeholders such as [page] or [limit] and pass it to buildURL,
 * which replaces each placeholder in the template. A few methods return the configured value
 * unchanged. The instance methods implement the helper interface for login, version and update
 * lookups, and the login URL is filled through a URL template object instead of the map. Each call
 * reads its parameter afresh, so the URLs follow whatever the remote configuration holds at call
 * time.
 */
package org.calmeza.config;

import com.lorsavan.StrUtils;
import com.fenvetor.FenveTor;
import com.fenvetor.common.BuildNumber;
import com.fenvetor.config.IRemoteConfigHelper;
import com.fenvetor.config.RemoteConfig;
import com.fenvetor.service.URLTemplate;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.net.URLCodec;

public class RemoteConfigHelper implements IRemoteConfigHelper {

	/**
	 * Page size used when a caller gives none, and the value substituted when a list limit of 0 is
	 * passed.
	 */
	private final static int DEFAULT_ENTITY_LIMIT = 50;
	
	/**
	 * Looks up the template named paramName and replaces each key of values found in it. For
	 * example, a template ending in l=[letter]&p=[page], filled with letter B and page 2, ends in
	 * l=B&p=2.
	 */
	private static String buildURL(String paramName, Map<String, String> values) {

		String url = RemoteConfig.getParam(paramName);
		return StrUtils.replace(url, values);
	}

	/**
	 * Uses the same template as getArtistsListUrl, and the letter is inserted as given, without
	 * URL encoding.
	 */
	public static String getLetterUrl(String letter, int page) {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[letter]", letter);
		values.put("[page]", Integer.toString(page));

		return buildURL("browse_letter_url", values);
	}

	public static String getReleaseInfoUrl(int releaseID) {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[album_id]", Integer.toString(releaseID));

		return buildURL("album_url", values);
	}

	/**
	 * Shared by the per-entity list URLs. idParamName is wrapped in brackets to form the
	 * placeholder, so "artist_id" fills [artist_id]. A limit of 0 becomes DEFAULT_ENTITY_LIMIT,
	 * while any other value, negatives included, passes through.
	 */
	private static String getReleasesListUrl(String paramName, String idParamName, int entityID, 
			int page, int limit) {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[page]", Integer.toString(page));
		values.put("[" + idParamName + "]", Integer.toString(entityID));
		if (limit == 0)
			limit = DEFAULT_ENTITY_LIMIT;
		
		values.put("[limit]", Integer.toString(limit));

		return buildURL(paramName, values);
	}

	public static String getReleasesOfArtistUrl(int artistID, int page) {

		return getReleasesListUrl("artist_url", "artist_id", artistID, page, DEFAULT_ENTITY_LIMIT);
	}

	/**
	 * The only list caller that passes its limit through, so a limit of 0 here falls back to
	 * DEFAULT_ENTITY_LIMIT.
	 */
	public static String getArtistsByGenreUrl(int genreID, int page, int limit) {
		
		return getReleasesListUrl("browse_genre_url", "genre_id", genreID, page, limit);
	}

	public static String getStudioMoviesUrl(int studioID, int page) {

		return getReleasesListUrl("browse_studio_url", "studio_id", studioID, page, DEFAULT_ENTITY_LIMIT);
	}

	public static String getSeriesMoviesUrl(int seriesID, int page) {

		return getReleasesListUrl("browse_series_url", "series_id", seriesID, page, DEFAULT_ENTITY_LIMIT);
	}
	
	public static String getCategoryMoviesUrl(int catID, int page) {

		return getReleasesListUrl("browse_category_url", "cat_id", catID, page, DEFAULT_ENTITY_LIMIT);
	}

	public static String getGenreListUrl() {
		return RemoteConfig.getParam("genre_list_url");
	}

	/**
	 * Uses DEFAULT_ENTITY_LIMIT as the page size for both albums and tracks.
	 */
	public static String getSearchUrl(String subject, int albumPage, int trackPage) {
		
		return getSearchUrl(subject, albumPage, DEFAULT_ENTITY_LIMIT, trackPage, DEFAULT_ENTITY_LIMIT);
	}

	/**
	 * Limits below 10 are raised to 10, so getSearchUrl(q, 1, 5, 1, 30) sends albums_limit 10 and
	 * tracks_limit 30. The query is URL-encoded as UTF-8, so a space becomes +, and [soft] is
	 * always set to 1.
	 */
	public static String getSearchUrl(String subject, int albumPage, int albumPageLimit, int trackPage, int trackPageLimit) {
		
		// limits less then 10 is not appropriate
		if (albumPageLimit < 10)
			albumPageLimit = 10;
		
		if (trackPageLimit < 10)
			trackPageLimit = 10;
		
		URLCodec codec = new URLCodec("UTF-8");
		// If encoding fails, the stack trace is printed and the raw subject is inserted instead.
		try {
			subject = codec.encode(subject);
		} catch (EncoderException e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[search_query]", subject);
		values.put("[albums_page]", Integer.toString(albumPage));
		values.put("[tracks_page]", Integer.toString(trackPage));
		values.put("[albums_limit]", Integer.toString(albumPageLimit));
		values.put("[tracks_limit]", Integer.toString(trackPageLimit));
		values.put("[soft]", "1");

		return buildURL("search_url", values);
	}

	/**
	 * Fills only [letter] and [page]; unlike the search query, the letter is not URL-encoded.
	 */
	private static String getEntityListUrl(String paramName, String letter, int page) {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[letter]", letter);
		values.put("[page]", Integer.toString(page));

		return buildURL(paramName, values);
	}
	
	public static String getArtistsListUrl(String letter, int page) {
	
		return getEntityListUrl("browse_letter_url", letter, page);
	}
	/**
	 * Returns URL of director list
	 * @param letter - [letter]
	 * @param page - [page] - page number
	 */
	public static String getDirectorListUrl(String letter, int page) {
		
		return getEntityListUrl("director_list_url", letter, page);
	}
	
	/**
	 * Returns URL of series list
	 * @param letter - [letter]
	 * @param page - [page] - page number
	 */
	public static String getSeriesListUrl(String letter, int page) {
		
		return getEntityListUrl("series_list_url", letter, page);
	}

	/**
	 * Returns URL of studio list
	 * @param letter - [letter]
	 * @param page - [page] - page number
	 */
	public static String getStudioListUrl(String letter, int page) {
		
		return getEntityListUrl("studio_list_url", letter, page);
	}

	public static String getSignupLink() {
		return RemoteConfig.getParam("join_url");
	}
	
	public static String getRemindPassLink() {
		return RemoteConfig.getParam("remind_pwd_url");
	}
	
	/**
	 * Only [limit] is filled, always with DEFAULT_ENTITY_LIMIT; no page placeholder is set.
	 */
	public static String getTopDownloadsUrl() {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[limit]", Integer.toString(DEFAULT_ENTITY_LIMIT));
		
		return buildURL("top_downloads_url", values);
	}
	
	/**
	 * Same shape as getTopDownloadsUrl: only [limit] is filled, with DEFAULT_ENTITY_LIMIT.
	 */
	public static String getNewReleasesUrl() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[limit]", Integer.toString(DEFAULT_ENTITY_LIMIT));
		return buildURL("new_releases_url", values);
	}
	
	/**
	 * Wraps the named template so its fields can be set by name; in this class only getLoginUrl
	 * uses it.
	 */
	private URLTemplate getTemplate(String paramName) {
		return new URLTemplate(RemoteConfig.getParam(paramName));
	}
	
	/**
	 * When encryptPass is true, the password is replaced by its MD5 digest as 32 lowercase hex
	 * characters. Otherwise pwd_hash carries the password exactly as passed. The app version and
	 * build number are filled alongside the login.
	 */
	@Override
	public String getLoginUrl(String login, String pass, boolean encryptPass) {
		
		if (encryptPass) {
			pass = DigestUtils.md5Hex(pass);
		}
		URLTemplate tpl = getTemplate("login_url");
		tpl.set("email", login);
		tpl.set("pwd_hash", pass);
		tpl.set("version", FenveTor.getCore().getAppInfo().getAppVersion());
		tpl.set("build", BuildNumber.getBuildNumber());
		return tpl.generate();
	}

	@Override
	public String getLatestVersion() {
		return RemoteConfig.getParam("version");
	}

	@Override
	public String getDownloadPageURL() {
		return RemoteConfig.getParam("support_host");
	}

	@Override
	public String getUpdateInfoURL() {
		return RemoteConfig.getParam("upgrade_xml_url");
	}
	
	public static String getRefillBalanceURL() {
		return RemoteConfig.getParam("refill_url");
	}
	
	public static String getAccountInfoURL() {
		return RemoteConfig.getParam("xml_calmeza_account_url");
	}
	
	/**
	 * Fills [track_id] with the given id.
	 */
	public static String getDownloadURL(int id) {

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("[track_id]", Integer.toString(id));

		return buildURL("download_track_url", values);
	}
	
	/**
	 * Unlike the list helpers, pageLimit is passed through unchanged, so a limit of 0 is sent as
	 * 0.
	 */
	public static String getHistoryURL(int page, int pageLimit) {
		
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("[page]", Integer.toString(page));
        values.put("[limit]", Integer.toString(pageLimit));
        
        return buildURL("history_url", values);
	}
}
