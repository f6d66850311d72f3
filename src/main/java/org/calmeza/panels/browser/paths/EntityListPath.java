/*
 * A browser path for an artist list, filtered either by a letter or by a genre ID depending on
 * which constructor is used. getTitle and getDataSourceURL both branch first on the filter and
 * then on the list type, and build their text or a RemoteConfigHelper URL from the stored letter
 * or ID and the current page number.
 */
package org.calmeza.panels.browser.paths;

import com.fenvetor.service.PathElement;

import org.calmeza.config.RemoteConfigHelper;
import org.calmeza.models.GenreList;

public class EntityListPath extends PathElement {

  public static final int LIST_UNKNOWN         = 0;
  public static final int LIST_ARTISTS         = 1;
  public static final int LIST_ARTISTS_BY_GENRE = 2;

  public static final int FILTER_LETTER = 0;
  public static final int FILTER_GENRE  = 1;

  private int listType   = LIST_UNKNOWN;
  private int filterType = FILTER_LETTER;

  private String letter = "?";
  private int filterID;

  private String title = null;

  public EntityListPath( int listType, String letter ) {
    this.letter     = letter;
    this.listType   = listType;
    this.filterType = FILTER_LETTER;
  }

  public EntityListPath( int listType, int genreID ) {
    this.title      = title;
    this.filterID   = genreID;
    this.listType   = listType;
    this.filterType = FILTER_GENRE;
  }

  public int getListType() {
    return this.listType;
  }

  public String getTitle() {
    switch( filterType ) {
    case FILTER_LETTER:
      switch( listType ) {
      // For the letter "B" this gives: Artists by letter "B". Any list type other than
      // LIST_ARTISTS breaks out to the unknown-type text below.
      case LIST_ARTISTS: return String.format( "Artists by letter \"%s\"", letter );
      }
      break;
    case FILTER_GENRE:
      // Genre titles ignore the list type and take the name from GenreList for the stored ID.
      return String.format( "Artists by genre: \"%s\"", GenreList.getGenreName( filterID ) );
    }

    return "Unknown list type: " + listType;
  }

  public String getDataSourceURL() {
    if ( filterType == FILTER_LETTER )
      switch( listType ) {
      case LIST_ARTISTS: return RemoteConfigHelper.getArtistsListUrl( letter, getPageNum() );
      }
    else
      switch( listType ) {
      case LIST_ARTISTS:
        return RemoteConfigHelper.getArtistsByGenreUrl( filterID, getPageNum(), 300 );
      }

    // Reached for any list type other than LIST_ARTISTS, under either filter.
    throw new RuntimeException( "Cannot generate URL for unknown list type" );
  }
}
