/*
 * Contract for rendering an XML element and reporting the page count and current page.
 */
package com.fenvetor.gui.common;

import net.n3.nanoxml.IXMLElement;

public interface DataRenderer {
        public void renderData(IXMLElement input);
        
        public int getPagesCount();
        public int getCurrentPage();
    }
