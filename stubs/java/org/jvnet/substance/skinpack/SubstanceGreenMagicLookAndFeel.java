package org.jvnet.substance.skinpack;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.colorscheme.JadeForestColorScheme;
import org.jvnet.substance.colorscheme.LightGrayColorScheme;
import org.jvnet.substance.colorscheme.LimeGreenColorScheme;

/**
 * Plain stand-in, for local runs, of the "Green Magic" look and feel of Substance's skin
 * pack, which no package registry serves: a Substance 5.3 look and feel whose skin is made
 * of 5.3's own colour schemes (lime green on light gray, jade forest bars).
 */
public class SubstanceGreenMagicLookAndFeel extends SubstanceLookAndFeel {
	public SubstanceGreenMagicLookAndFeel() {
		super(new SubstanceFieldOfWheatLookAndFeel.Skin("Green Magic", new LimeGreenColorScheme(),
				new LightGrayColorScheme(), new JadeForestColorScheme()));
	}
}
