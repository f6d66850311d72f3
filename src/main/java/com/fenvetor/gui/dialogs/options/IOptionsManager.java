package com.fenvetor.gui.dialogs.options;

/**
 * Registry of options pages; each page is referred to by the ID returned at registration.
 */
public interface IOptionsManager {
    
    /**
     * Registers an options page.
     * @param title title of the page.
     * @param panel class of the page panel.
     * @return ID of the registered page.
     */
    public int registerOptionsPanel(String title, Class<? extends OptionsPagePanel> panel);

}
