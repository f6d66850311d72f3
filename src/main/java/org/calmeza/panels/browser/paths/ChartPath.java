/*
 * A browser path for a chart list. The type given at construction picks the top-downloads or
 * new-releases URL from RemoteConfigHelper, and any other type makes getDataSourceURL throw
 * IllegalArgumentException.
 */
package org.calmeza.panels.browser.paths;

import com.fenvetor.service.PathElement;

import org.calmeza.config.RemoteConfigHelper;

public class ChartPath extends PathElement {
  public static final int TOP_DOWNLOADS = 1;
  public static final int NEW_RELEASES = 2;

  private int type;

  public ChartPath( String title, int listType ) {
    super( title );
    this.type = listType;
  }

  public String getDataSourceURL() {
    switch( type ) {
    case TOP_DOWNLOADS:
      return RemoteConfigHelper.getTopDownloadsUrl();
    case NEW_RELEASES:
      return RemoteConfigHelper.getNewReleasesUrl();
    }

    throw new IllegalArgumentException( "Wrong chart type specified" );
  }
}
