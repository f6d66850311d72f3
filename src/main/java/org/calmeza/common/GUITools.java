/*
 * Builds the status text of a pager title label. getPaginationText turns page number, page size
 * and total count into a range string, and setPagerTitleStatus chooses between loading, error,
 * that range text or an empty string, depending on the status constant.
 */
package org.calmeza.common;

import com.fenvetor.service.data.DataEntityList;

import javax.swing.JLabel;

public class GUITools
{
    public final static int PAGER_TITLE_LOADING  = 1;
    public final static int PAGER_TITLE_ERROR    = 2;
    public final static int PAGER_TITLE_READY    = 3;
    
    /**
     * Page 0 is treated as page 1. Example: page 3, limit 20, total 45 gives from 40 and to 60,
     * which is clipped to 45, then from becomes 41, giving "Showing 41 - 45 from 45". A total of 0
     * always gives "No results found".
     */
    public static String getPaginationText(int pageNum, int pageLimit, int totalEntitiesCount)
    {
        if (pageNum == 0)
        {
            pageNum = 1;
        }
        
        int fromNum = (pageNum - 1) * pageLimit;
        int toNum = fromNum + pageLimit;
        
        if (toNum > totalEntitiesCount) toNum = totalEntitiesCount;
        
        fromNum++;
        
        if (totalEntitiesCount == 0)
        {
            return "No results found";
        }
        
        return String.format("Showing %d - %d from %d", fromNum, toNum, totalEntitiesCount);
    }
    
    /**
     * A null label throws. source is read only for PAGER_TITLE_READY, and any unknown status
     * clears the label.
     */
    public static void setPagerTitleStatus(int titleStatus, JLabel titleLbl, DataEntityList source)
    {
        if (titleLbl == null)
        {
            throw new IllegalArgumentException("Pager title label cannot be null.");
        }
        
        String text;
        
        switch (titleStatus)
        {
            case PAGER_TITLE_LOADING:
                text = "Loading...";
                break;
                
            case PAGER_TITLE_ERROR:
                text = "Error";
                break;
                
            case PAGER_TITLE_READY:
                text = getPaginationText(source.getPageNum(), source.getPageLimit(), source.getTotalCount());
                break;
             
            default:
                text = "";
        }
        
        titleLbl.setText(text);
    }
}
