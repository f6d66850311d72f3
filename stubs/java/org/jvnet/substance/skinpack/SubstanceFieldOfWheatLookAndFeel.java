package org.jvnet.substance.skinpack;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.SubstanceColorScheme;
import org.jvnet.substance.api.SubstanceColorSchemeBundle;
import org.jvnet.substance.api.SubstanceSkin;
import org.jvnet.substance.colorscheme.CremeColorScheme;
import org.jvnet.substance.colorscheme.DesertSandColorScheme;
import org.jvnet.substance.colorscheme.LightGrayColorScheme;
import org.jvnet.substance.colorscheme.SunGlareColorScheme;
import org.jvnet.substance.painter.border.ClassicBorderPainter;
import org.jvnet.substance.painter.decoration.ArcDecorationPainter;
import org.jvnet.substance.painter.decoration.DecorationAreaType;
import org.jvnet.substance.painter.gradient.ClassicGradientPainter;
import org.jvnet.substance.painter.highlight.ClassicHighlightPainter;
import org.jvnet.substance.shaper.ClassicButtonShaper;

/**
 * Plain stand-in, for local runs, of the "Field Of Wheat" look and feel of Substance's skin
 * pack, which no package registry serves: a Substance 5.3 look and feel whose skin is made
 * of 5.3's own colour schemes (sun glare on creme, desert sand bars).
 */
public class SubstanceFieldOfWheatLookAndFeel extends SubstanceLookAndFeel {
	public SubstanceFieldOfWheatLookAndFeel() {
		super(new Skin("Field Of Wheat", new SunGlareColorScheme(), new CremeColorScheme(),
				new DesertSandColorScheme()));
	}

	/** The skin of the three skin-pack stand-ins, made of the given schemes. */
	static class Skin extends SubstanceSkin {
		private final String name;

		Skin(String name, SubstanceColorScheme active, SubstanceColorScheme enabled,
				SubstanceColorScheme bars) {
			this.name = name;
			registerDecorationAreaSchemeBundle(new SubstanceColorSchemeBundle(
					active, enabled, new LightGrayColorScheme().tint(0.35)),
					DecorationAreaType.NONE);
			registerAsDecorationArea(bars,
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
			return name;
		}
	}
}
