/*
 * A browser path listing releases filtered by an artist or genre ID, with the page defaulting to
 * 1. The title adds an "Artist:" or "Genre:" prefix to the base title set from outside, and the
 * URL comes from RemoteConfigHelper.
 */
package org.calmeza.panels.browser.paths;

import com.fenvetor.service.PathElement;

import org.calmeza.config.RemoteConfigHelper;

public class ReleaseListPath extends PathElement {
  public static final int FILTER_ARTIST = 1;
  public static final int FILTER_GENRE  = 2;

  private int filterType = -1;
  private int filterID   = -1;

  public ReleaseListPath( int filterType, int filterID, int page ) {
    super( page, "" );
    this.filterType = filterType;
    this.filterID   = filterID;
  }

  public ReleaseListPath( int filterType, int filterID) {
    this(filterType, filterID, 1);
  }

  public int getFilterType() {
    return this.filterType;
  }

  public int getFilterID() {
    return this.filterID;
  }

  public String getTitle() {
    switch( this.filterType ) {
    // With the base title "Abc" and FILTER_ARTIST this returns "Artist: Abc".
    case FILTER_ARTIST: return String.format( "Artist: %s", super.getTitle() );
    case FILTER_GENRE:  return String.format( "Genre: %s",  super.getTitle() );
    }

    return "Unknown filter type";
  }

  public String getDataSourceURL() {
    switch( this.filterType ) {
    case ReleaseListPath.FILTER_ARTIST:
      return RemoteConfigHelper.getReleasesOfArtistUrl( this.filterID, getPageNum());
    case ReleaseListPath.FILTER_GENRE:
      return RemoteConfigHelper.getArtistsByGenreUrl( this.filterID, getPageNum(), 300);
    }

    // An unknown filter type yields an empty URL rather than an exception.
    return "";
  }
}
