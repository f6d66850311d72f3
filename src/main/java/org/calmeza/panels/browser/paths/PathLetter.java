/*
 * A browser path for the artists under one letter: the title reads "Artists for " plus the letter,
 * and the URL comes from RemoteConfigHelper with the letter and the page, which defaults to 0.
 */
package org.calmeza.panels.browser.paths;

import com.fenvetor.service.PathElement;

import org.calmeza.config.RemoteConfigHelper;

public class PathLetter extends PathElement {
  private String letter = "?";

  public PathLetter( String letter, int page ) {
    super( page, "" );
    this.letter = letter;
  }

  public PathLetter( String letter ) {
    this(letter, 0);
  }

  public String getTitle() {
    return "Artists for " + this.letter;
  }

  public String getDataSourceURL() {
    return RemoteConfigHelper.getLetterUrl( letter, getPageNum() );
  }
}
