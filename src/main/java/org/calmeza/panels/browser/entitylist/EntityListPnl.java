/*
 * Shows a paged list of entities loaded from XML and turns user clicks into browse commands.
 * renderData reads the root element, sets the list type from the panel path, picks tag names from
 * that type, and refills the shared CommonEntityList before notifying the list model. Clicking a
 * row builds a ReleaseListPath filtered by that entity's ID. Pressing a letter button builds an
 * EntityListPath for that letter. Both paths go to the browser controller fetched in init, so init
 * has to run before any user action. The innerChange flag mutes both handlers while renderData
 * changes the selection itself.
 */
package org.calmeza.panels.browser.entitylist;

import com.lorsavan.IconMap;
import com.fenvetor.gui.common.ContentViewPanel;
import com.fenvetor.gui.common.DataRenderer;
import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.panels.IPanelController;
import com.fenvetor.panels.PanelCommand;
import com.fenvetor.service.PathElement;
import com.fenvetor.service.data.DataEntityList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.n3.nanoxml.IXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.HyperlinkProvider;
import org.jdesktop.swingx.renderer.ListCellContext;
import org.calmeza.models.CommonEntity;
import org.calmeza.models.CommonEntityList;
import org.calmeza.panels.browser.BrowserPanel;
import org.calmeza.panels.browser.paths.EntityListPath;
import org.calmeza.panels.browser.paths.ReleaseListPath;

public class EntityListPnl extends ContentViewPanel implements DataRenderer {
	private Log log = LogFactory.getLog(EntityListPnl.class);

	public static final int TYPE_UNKNOWN	 = 0;
	public static final int TYPE_ARTISTS	 = 1;
	public static final int TYPE_GENRES      = 3;

	private int listType = TYPE_UNKNOWN;
	private int totalEntities = -1;
	private int currentPage = -1;
	private JXList mainLst = null;

	/**
	 * renderData refills this same object in place and then calls notifyDataUpdate on the model
	 * built from it, so the list and the model must stay paired.
	 */
	private CommonEntityList entities = new CommonEntityList();
	private EntityListModel listModel = new EntityListModel(entities);
	/**
	 * True only for the duration of renderData, so selection and button events caused by loading
	 * data are not taken as user navigation.
	 */
	private boolean innerChange = false;
	/**
	 * Keyed by the one-character button text, as filled in by createLetters. selectLetterBtn looks
	 * buttons up here.
	 */
	private Map<String, JToggleButton> letterBtns = new HashMap<String, JToggleButton>();
	/**
	 * Holds the "letter" attribute of the last rendered list, or "" when the XML has none.
	 */
	private String letter = "";
	private IPanelController browserCtrl;

	public EntityListPnl() {
		initComponents();
	}

	private void initComponents() {
		// Components are looked up by name from the panel's layout. The cast assumes "mainLst" is
		// a JXList.
		mainLst = (JXList) getComponent("mainLst");
		mainLst.setModel(listModel);
		// Rollover lets the hyperlink cells react to the mouse pointer.
		mainLst.setRolloverEnabled(true);
		mainLst.getSelectionModel().addListSelectionListener(new SelectionHandler());
		getSelf().remove(getToolBar("lettersPnl"));
	}

	/**
	 * Builds 27 toggle buttons, A to Z plus "#". Each button's action command is its own text,
	 * which LettersHandler reads. The shared ButtonGroup keeps at most one of them selected.
	 */
	private void createLetters() {
		JToolBar lettersPnl = getToolBar("lettersPnl");
		LettersHandler lettersHandler = new LettersHandler();
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		Insets insets = new Insets(2, 1, 2, 1);
		Dimension sizes = new Dimension(24, 24);
		ButtonGroup btnGrp = new ButtonGroup();

		for (int i = 0; i < letters.length(); i++) {
			String btnText = letters.substring(i, i + 1);
			JToggleButton btn = new JToggleButton(btnText);
			btn.setMargin(insets);
			btn.setPreferredSize(sizes);
			btn.setMinimumSize(sizes);
			btn.setFocusable(false);
			btn.setRolloverEnabled(true);
			btn.setActionCommand(btnText);
			btn.addActionListener(lettersHandler);
			lettersPnl.add(btn);
			btnGrp.add(btn);
			letterBtns.put(btnText, btn);
		}
	}

	@Override
	public void init(IPanelController panelCtrl, IconMap skinIcons,
			PathElement pathElement) {
		// The renderer is created after super.init because it needs the skin icons that init
		// supplies.
		super.init(panelCtrl, skinIcons, pathElement);

		HyperlinkProvider provider = new HyperlinkProvider();
		mainLst.setCellRenderer(new EntityListRenderer(provider, getSkinIcons()));

		// The browser controller is looked up by class name. browseTo depends on it, so any click
		// before init has nothing to send to.
		browserCtrl = panelCtrl.getController("org.calmeza.panels.browser.BrowserPanel");
	}

	private int stringToType(String listType) {
		// Maps "artist_list" to TYPE_ARTISTS and "genre_list" to TYPE_GENRES, and any other text
		// to TYPE_UNKNOWN. A null argument throws on equals.
		if (listType.equals("artist_list")) {return TYPE_ARTISTS;}
		if (listType.equals("genre_list")) {return TYPE_GENRES;}

		return TYPE_UNKNOWN;
	}

	@Override
	public DataEntityList getSourceDataList() {
		return entities;
	}

	@Override
	public void renderData(IXMLElement rootNode) {
		// Set before clearSelection so the selection change it causes is ignored by
		// SelectionHandler. The finally block resets it even on an early return or an exception.
		innerChange = true;
		mainLst.clearSelection();

		try {
			if (rootNode == null) {
				return;
			}
			
			// A missing version attribute reads as 0 and is rejected.
			int version = rootNode.getIntAttr("version", 0);
			if (version == 0) {
				throw new RuntimeException("Wrong entity list data version.");
			}
	
			if (!(getPanelPath() instanceof EntityListPath)) {
				throw new RuntimeException("Wrong path class for entity list panel.");
			}
			
			// Has to come before getListTagName and getItemNodeName, because both switch on
			// listType. With LIST_ARTISTS the code expects an "artists" element holding "artist"
			// items.
			updateListType((EntityListPath)getPanelPath());
	
			IXMLElement listElem = rootNode.getFirstChildNamed(getListTagName());
			if (listElem == null) {
				throw new RuntimeException("Wrong entity list format");
			}
	
			// A missing attribute gives "", which matches no button, so the current button
			// selection stays as it is.
			letter = listElem.getAttr("letter", "");
			selectLetterBtn(letter);
			// The item node name has to be set before loadFromXML so the right child elements are
			// read.
			entities.setItemNodeName(getItemNodeName());
			entities.loadFromXML(listElem);
			listModel.notifyDataUpdate();
		}
		finally {
			innerChange = false;
		}
	}

	private void updateListType(EntityListPath entityListPath) {
		// Only LIST_ARTISTS maps to artists. Any other value gives TYPE_UNKNOWN and the generic
		// "list_items"/"item" tags.
		switch (entityListPath.getListType()) {
		case EntityListPath.LIST_ARTISTS:
			listType = TYPE_ARTISTS;
			break;
		
		default:
			listType = TYPE_UNKNOWN;
			break;
		}
	}

	private String getItemNodeName() {
		switch (listType) {
		case TYPE_ARTISTS:
			return "artist";

		default:
			return "item";
		}
	}

	private String getListTagName() {
		switch (listType) {
		case TYPE_ARTISTS:
			return "artists";
			
		default:
			return "list_items";
		}
	}

	private void selectLetterBtn(String letter) {
		// Upper-cased so that "a" selects the "A" button. A value such as "0-9" has no button and
		// is ignored. Through the ButtonGroup, selecting one button clears the previously selected
		// one.
		letter = letter.toUpperCase();
		if (!letterBtns.containsKey(letter)) {return;}

		JToggleButton btn = letterBtns.get(letter);
		btn.setSelected(true);
	}

	@Override
	public int getPagesCount() {
		// The page count comes from the loaded list's total count and page size, not from the rows
		// currently shown.
		return PagerTBar.calcPagesCount(entities.getTotalCount(), entities.getPageLimit());
	}

	@Override
	public int getCurrentPage() {
		return entities.getPageNum();
	}

	public int getListType() {return listType;}

	/**
	 * Maps the list type to a release-list filter: artists give FILTER_ARTIST and genres give
	 * FILTER_GENRE. Other types have no target and return null.
	 */
	private PathElement getBrowsePath(int id) {
		int filterType = 0;
		
		switch (listType) {
			case TYPE_ARTISTS:
				filterType = ReleaseListPath.FILTER_ARTIST;
				break;
				
			case TYPE_GENRES:
				filterType = ReleaseListPath.FILTER_GENRE;
				break;

			default:
				return null;
		}

		return new ReleaseListPath(filterType, id);
	}

	/**
	 * This is the reverse mapping for EntityListPath: artists give LIST_ARTISTS and everything
	 * else gives LIST_UNKNOWN.
	 */
	private int getEntityListType(int listType) {
		switch (listType) {
		case TYPE_ARTISTS:
			return EntityListPath.LIST_ARTISTS;

		default:
			return EntityListPath.LIST_UNKNOWN;
		}
	}

	@Override
	public String getTitle() {
		// The title is whatever the entity list's toString returns.
		return entities.toString();
	}

	/**
	 * Wraps the path in a CMD_BROWSE command under the "path" parameter and hands it to the
	 * browser controller.
	 */
	private void browseTo(PathElement path) {
		PanelCommand cmd = new PanelCommand(BrowserPanel.CMD_BROWSE);
		cmd.setParam("path", path);
		browserCtrl.execute(cmd);
	}

	private class LinkProvider extends HyperlinkProvider {
		@Override
		protected JXHyperlink createRendererComponent() {
			return super.createRendererComponent();
		}
		
	}

	private class SelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Adjusting events are skipped so that a drag produces one navigation, when the
			// selection settles.
			if (e.getValueIsAdjusting()) {return;}
			if (innerChange) {return;}

			ListSelectionModel selModel = (ListSelectionModel) e.getSource();
			// The first selected row decides the target.
			int index = selModel.getMinSelectionIndex();
			// An emptied selection (ctrl-click on the selected row) has nothing to browse to.
			if (index < 0) {return;}
			CommonEntity ent = ((CommonEntity)mainLst.getModel().getElementAt(index));

			PathElement path = getBrowsePath(ent.getID());
			// No browse path exists for unknown list types
			if (path != null) {
				// The entity title becomes the title of the target path.
				path.setTitle(ent.getTitle());
				browseTo(path);
			}
		}

	}
	
	private class LettersHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (innerChange) {return;}

			String letter = evt.getActionCommand();
			// "#" is sent as the range "0-9", so the path carries "0-9" rather than the button
			// text.
			if (letter.equals("#")) {
				letter = "0-9";
			}

			// Letter navigation keeps the current kind of list: artists stay artists, and anything
			// else becomes LIST_UNKNOWN.
			int type = getEntityListType(listType);
			EntityListPath path = new EntityListPath(type, letter);
			browseTo(path);
		}

	}

	/**
	 * Adds 2 px of vertical and 6 px of horizontal padding. It also paints selected cells in the
	 * normal colours, so a click navigates away without leaving a visible highlight.
	 */
	private class EntityCellContext extends ListCellContext {
		private Border border = new EmptyBorder(2, 6, 2, 6);

		@Override
		protected Border getBorder() {
			return border;
		}

		@Override
		protected Color getSelectionBackground() {
			return getBackground();
		}
		
		@Override
		protected Color getSelectionForeground() {
			return getForeground();
		}
		
	}

	private class EntityListRenderer extends DefaultListRenderer {
		private IconMap iconMap = null;
		
		public EntityListRenderer(ComponentProvider componentProvider, IconMap iconMap) {
			super(componentProvider);
			// Replaces the inherited cell context so the border and colours above take effect.
			cellContext = new EntityCellContext();
			this.iconMap = iconMap;
		}

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Component comp = super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);
			
			if (comp instanceof JXHyperlink) {
				JXHyperlink linkComp = (JXHyperlink)comp;
				if (iconMap != null) {
					// Every hyperlink cell gets the same icon, chosen from the panel's current
					// listType rather than from the entity.
					linkComp.setIcon(iconMap.getIcon( BrowserPanel.listTypeToIconID(listType) ));
				}
			}
			else {
				// Any non-hyperlink component is returned without an icon.
				log.warn("Unknown rendering component");
			}

			return comp;
		}
	}

}
