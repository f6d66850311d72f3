/*
 * A download group tied to a release ID and persisted as a "release" XML element with an "rid"
 * attribute; DownloadTools.getTrackGroup matches groups by this ID.
 */
package org.calmeza.common;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.manager.model.DownloadGroup;

public class SkyDownloadGroup extends DownloadGroup
{
    private int releaseID = 0;
    
    private static final String ENTITY_XML_IDENTIFIER = "release";
    
    /**
     * Creates a group with no title and release ID 0, which loadFromXML then fills in.
     */
    public SkyDownloadGroup()
    {
        this(null, 0);
    }
    
    public SkyDownloadGroup(String title, int releaseID)
    {
        super(null, title);
        
        this.releaseID = releaseID;
    }
    
    public int getReleaseID()
    {
        return releaseID;
    }
    
    @Override
    public String getXmlElementName()
    {
        return ENTITY_XML_IDENTIFIER;
    }
    
    /**
     * Fails if the base load fails, or if rid is missing or not positive, because the
     * missing-attribute default is 0.
     */
    @Override
    public boolean loadFromXML(IXMLElement elem)
    {
        if (!super.loadFromXML(elem))
        {
            return false;
        }
        
        releaseID = elem.getIntAttr("rid", 0);
        
        return releaseID > 0;
    }
    
    /**
     * Writes rid after the base attributes; this returns false only when the base save fails.
     */
    @Override
    public boolean saveToXML(IXMLElement elem)
    {
        if (!super.saveToXML(elem))
        {
            return false;
        }
        
        elem.setIntAttr("rid", releaseID);
        
        return true;
    }
}
