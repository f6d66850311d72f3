package org.calmeza.panels.browser;

import com.lorsavan.IconMap;

import java.awt.Image;
import java.io.IOException;

public class CoverUtils {

    private static IconMap coverIcons = new IconMap();

    static {
        // A failed load is only printed. The class still initialises, but with an empty icon map.
        try {
            coverIcons.loadIconsFileRes("org/calmeza/res/images/covers.properties");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns no-cover icon depending on album source
     * <p/>
     * If no source found, null is returned
     *
     * @param sourceStr Source description found at release page
     *
     * @return Image or null
     */
    public static Image getNoCoverIcon(String sourceStr) {
        if (sourceStr == null) {
            return null;
        }

        // Each "(...)" group is removed together with the whitespace around it, then the text is
        // lowercased. For example, "CD Mix (2 discs)" becomes "cd mix", but "CD (x) Mix" becomes
        // "cdmix" and matches nothing.
        String src = sourceStr.replaceAll("\\s*\\([^\\)]*\\)\\s*", "").toLowerCase();
        // CD and CD Mix
        if (src.equals("cd") || src.equals("cd mix")) {
            return coverIcons.getImage("cover.cd");
        } else if (src.equals("dvd")) {
            return coverIcons.getImage("cover.dvd");
        } else if (src.equals("vinyl")) {
            return coverIcons.getImage("cover.vinyl");
        } else if (src.equals("live")) {
            return coverIcons.getImage("cover.live");
        } else if (src.equals("radio")) {
            return coverIcons.getImage("cover.radio");
        } else if (src.equals("tape")) {
            return coverIcons.getImage("cover.tape");
        } else {
            return null;
        }
    }

    /**
     * Returns loading icon image
     *
     * @return  image icon
     */
    public static Image getLoadingIcon() {
        return coverIcons.getImage("cover.loading");
    }


}
