package org.jvnet.substance.skinpack;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.colorscheme.CremeColorScheme;
import org.jvnet.substance.colorscheme.OrangeColorScheme;
import org.jvnet.substance.colorscheme.SunsetColorScheme;

/**
 * Plain stand-in, for local runs, of the "Mango" look and feel of Substance's skin
 * pack, which no package registry serves: a Substance 5.3 look and feel whose skin is made
 * of 5.3's own colour schemes (orange on creme, sunset bars).
 */
public class SubstanceMangoLookAndFeel extends SubstanceLookAndFeel {
	public SubstanceMangoLookAndFeel() {
		super(new SubstanceFieldOfWheatLookAndFeel.Skin("Mango", new OrangeColorScheme(),
				new CremeColorScheme(), new SunsetColorScheme()));
	}
}
