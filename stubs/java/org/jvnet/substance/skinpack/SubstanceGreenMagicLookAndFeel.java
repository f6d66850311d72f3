package org.jvnet.substance.skinpack;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.SubstanceColorSchemeBundle;
import org.jvnet.substance.api.SubstanceSkin;
import org.jvnet.substance.colorscheme.JadeForestColorScheme;
import org.jvnet.substance.colorscheme.LightGrayColorScheme;
import org.jvnet.substance.colorscheme.LimeGreenColorScheme;
import org.jvnet.substance.painter.border.ClassicBorderPainter;
import org.jvnet.substance.painter.decoration.ArcDecorationPainter;
import org.jvnet.substance.painter.decoration.DecorationAreaType;
import org.jvnet.substance.painter.gradient.ClassicGradientPainter;
import org.jvnet.substance.painter.highlight.ClassicHighlightPainter;
import org.jvnet.substance.shaper.ClassicButtonShaper;

/**
 * Plain stand-in, for local runs, of the "Green Magic" look and feel of Substance's skin
 * pack, which no package registry serves: a Substance 5.3 look and feel whose skin is made
 * of 5.3's own colour schemes (lime green on light gray, jade forest bars).
 */
public class SubstanceGreenMagicLookAndFeel extends SubstanceLookAndFeel {
	public SubstanceGreenMagicLookAndFeel() {
		super(new Skin());
	}

	static class Skin extends SubstanceSkin {
		Skin() {
			registerDecorationAreaSchemeBundle(new SubstanceColorSchemeBundle(
					new LimeGreenColorScheme(), new LightGrayColorScheme(),
					new LightGrayColorScheme().tint(0.35)),
					DecorationAreaType.NONE);
			registerAsDecorationArea(new JadeForestColorScheme(),
					DecorationAreaType.PRIMARY_TITLE_PANE, DecorationAreaType.SECONDARY_TITLE_PANE,
					DecorationAreaType.HEADER, DecorationAreaType.FOOTER,
					DecorationAreaType.GENERAL, DecorationAreaType.TOOLBAR);
			buttonShaper = new ClassicButtonShaper();
			gradientPainter = new ClassicGradientPainter();
			decorationPainter = new ArcDecorationPainter();
			highlightPainter = new ClassicHighlightPainter();
			borderPainter = new ClassicBorderPainter();
		}

		@Override
		public String getDisplayName() {
			return "Green Magic";
		}
	}
}
