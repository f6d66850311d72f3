/*
 * Presents a DownloadGroup tree as a JXTreeTable model whose columns are typed by the COL_
 * constants. A ColumnList maps each model column index to one of those types, and getColumnName
 * and getValueAt switch on the type, not the index, so the column order can change without
 * touching the formatting. Values come back as display strings, except the percent column, which
 * returns an Integer; CellRenderer casts to exactly these types. The node* methods only fire
 * events through modelSupport, so callers must change the DownloadGroup first and then report it.
 */
package com.fenvetor.panels.downloader.data;

import com.lorsavan.StrUtils;
import com.fenvetor.common.ColumnList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class DownloaderModel extends AbstractTreeTableModel {

	public static final int COL_TITLE = 0;
	public static final int COL_STATE = 1;
	public static final int COL_SIZE = 2;
	public static final int COL_DOWNLOADED = 3;
	public static final int COL_REMAINED = 4;
	public static final int COL_SPEED = 5;
	public static final int COL_DATE = 6;
	public static final int COL_ELAPSED = 7;
	public static final int COL_ESTIMATED = 8;
	public static final int COL_PATH = 9;
	public static final int COL_PERCENT = 10;
	
	private TableCellRenderer cellRenderer = null;
	
	/**
	 * Column types in the order they were added; that order is the model column index.
	 */
	private ColumnList colList = new ColumnList();
	
	private DownloadGroup rootGroup = null;
	

	
	public DownloaderModel(DownloadGroup downloadList) {
		super();
		
		// Checked first because getRoot and every tree method dereference rootGroup.
		if (downloadList == null) throw new RuntimeException(
				"DownloadGroup cannot be null");
		
		
		rootGroup = downloadList;
		
		// The call order sets the index: model column 2 is COL_PERCENT even though its constant is
		// 10, and COL_SIZE (constant 2) lands at index 3.
		addColType(COL_TITLE);
		addColType(COL_STATE);
		addColType(COL_PERCENT);
		addColType(COL_SIZE);
		addColType(COL_DOWNLOADED);
		addColType(COL_REMAINED);
		addColType(COL_SPEED);
		addColType(COL_DATE);
		addColType(COL_ELAPSED);
		addColType(COL_ESTIMATED);
		addColType(COL_PATH);
	}

	
	/**
	 * вернуть дополнительную информцию о списке колонок
	 */
	public ColumnList getColumnList() {
		return colList;
	}
	
	
	/**
	 * получить тип колонки для индекса.
	 */
	public int getColType(int index) {
		return colList.getColType(index);
	}
	
	private void addColType(int type) {
		colList.addColInfo(type);
	}
	
	/**
	 * получить колиндекс по колтипу
	 */
	public int getColIndex(int colType) {
		return colList.indexOf(colType);
	}
	

	

	@Override
	public Object getRoot() {
		return rootGroup;
	}

	
	
	
	
	
	@Override
	public Object getChild(Object parent, int index) {
		// A negative index yields null without reaching the group.
		if (index < 0) return null;
		return ((DownloadGroup) parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((DownloadGroup) parent).getCount();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Leaf status comes from the entity itself, so an empty container still shows as a
		// non-leaf node.
		return !((DownloadEntity) node).isContainer();
	}
	
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		DownloadGroup group = (DownloadGroup) parent;
		DownloadEntity entity = (DownloadEntity) child;
		return group.indexOf(entity);
	}
	
	
	
	
	public DownloadEntity[] getPathToRoot(DownloadEntity aNode) {
		if (aNode == null) return null;
		
		List<DownloadEntity> path = new ArrayList<DownloadEntity>();
		DownloadEntity node;
		for (node = aNode; node != getRoot(); node = node.getVirtualParent()) {
			path.add(0, node);
		}
		// The loop stops only at the root, so here the root itself is prepended.
		if (node == getRoot()) {
			path.add(0, node);
		}
		return path.toArray(new DownloadEntity[path.size()]);
	}
	
	
	
	
	
	
    /**
     * отослать событие изменения потомка с индексом 0 по указанному пути
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        modelSupport.fireChildChanged(path, 0, newValue);
    }
    
	/**
	 * отослать события update этой ноды
	 */
	public void nodeChanged(TreePath path) {
		modelSupport.firePathChanged(path);
	}

	
	/**
	 * обновить модель разом.
	 */
	public void modelUpdated() {
	    // Tells listeners to reload the whole tree from the root rather than single rows.
	    modelSupport.fireNewRoot();
	}
	
    
    /**
     * сообщение что узел был добавлен.
     * Перед вызовом метода узел должен быть реально добавлен в родителя
     */
    public void nodeWasAdded(DownloadEntity newEntity) {
    	DownloadGroup parentGrp = newEntity.getVirtualParent();
    	TreePath parentPath = new TreePath(getPathToRoot(parentGrp));
    	// The index is looked up after insertion, which is why the entity must already be in its
    	// parent; if it is not found, no event is sent.
    	int index = parentGrp.indexOf(newEntity);
    	if (index >= 0) {
    		modelSupport.fireChildAdded(parentPath, index, newEntity);
    	}
    }
    
    /**
     * сообщение что узел был изменён.
     */
    public void nodeWasChanged(DownloadEntity entity) {
    	DownloadGroup parentGrp = entity.getVirtualParent();
    	// An entity without a parent produces no event.
    	if (parentGrp != null) {
        	TreePath parentPath = new TreePath(getPathToRoot(parentGrp));
        	int index = parentGrp.indexOf(entity);
        	modelSupport.fireChildChanged(parentPath, index, entity);
    	}
    }

    
    /*
     * сообщение что узел был удалён.
     * Вызывать следует после удаления узла
     */
    public void nodeWasRemoved(DownloadEntity entity, DownloadGroup entityParent, int childIndex) {
        // The entity is already gone from its group, so its old parent and index must come from
        // the caller instead of being looked up.
        if (entityParent == null) {
            throw new IllegalArgumentException("node does not have a parent.");
        }
        
        TreePath parentPath = new TreePath(getPathToRoot(entityParent));
        modelSupport.fireChildRemoved(parentPath, childIndex, entity);
    }
	

    
    /**
     * обновить все строки.
     */
    public void updateRows() {
    	// A single path-changed event for the root path is all that is sent.
    	TreePath path = new TreePath(rootGroup);
    	modelSupport.firePathChanged(path);
    }
    
	
	@Override
	public int getColumnCount() {
		return colList.getColCount();
	}

	
	
	@Override
	public String getColumnName(int column) {
		int colType = getColType(column);
		switch (colType) {
		case COL_TITLE: return "Title";
		case COL_STATE: return "State";
		case COL_SIZE: return "Size";
		case COL_DOWNLOADED: return "Downloaded";
		case COL_REMAINED: return "Remain";
		case COL_SPEED: return "Speed";
		case COL_DATE: return "Date";
		case COL_ELAPSED: return "Elapsed time";
		case COL_ESTIMATED: return "Estimated time";
		case COL_PATH: return "Path";
		case COL_PERCENT : return "Percent";
		default : return "Unspecified";
		}
	}
	
	
	public static String getStateStr(int state) {
		switch (state) {
			case DownloadEntity.STATE_PROCESSING: return "Processing";	
			case DownloadEntity.STATE_PAUSED: return "Paused";	
			case DownloadEntity.STATE_QUEUED: return "Queued";
			case DownloadEntity.STATE_DOWNLOADING: return "Downloading";	
			case DownloadEntity.STATE_COMPLETED: return "Completed";	
			case DownloadEntity.STATE_ERROR: return "Error";	
			case DownloadEntity.STATE_CONNECTING: return "Connecting";
			default: return "Unknown";
		}
	}
	
	
	@Override
	public Object getValueAt(Object obj, int column) {
		
		// Blank strings stand for missing data: non-positive sizes, negative dates and negative
		// times.
		int colType = getColType(column);
		DownloadEntity node = (DownloadEntity) obj;
		switch (colType) {
		case COL_TITLE:
			return node.toString();
		case COL_STATE:
			return getStateStr(node.getState());
		case COL_SIZE:
			return node.getSize()>0 ? 
					StrUtils.getScaledSizeStr(node.getSize(), 2) : 
					"";
		case COL_DOWNLOADED:
			if (node.getDownloadedSize() <= 0) return "";
			return StrUtils.getScaledSizeStr(
					node.getDownloadedSize(), 2);
		case COL_REMAINED:
			// Example: size 1000 and downloaded 1000 give remain 0, so the cell is blank once the
			// download is complete.
			long remain = node.getSize() - node.getDownloadedSize();
			return remain > 0 ? 
					StrUtils.getScaledSizeStr(remain, 2) : 
						"";
		// Speed is shown only while downloading and is cast to int before formatting.
		case COL_SPEED:
			// 4 - состояние загрузки
			return node.getState() == DownloadEntity.STATE_DOWNLOADING ? 
					StrUtils.getScaledSpeedStr((int) node.getSpeed(), 1) : 
						"";
		case COL_DATE:
			long date = node.getDate();
			if (date < 0) return "";
			return StrUtils.formatDateLocal(
					DateFormat.SHORT, DateFormat.MEDIUM, date);
		case COL_ELAPSED: 
			long elTime = node.getElapsedTime();
			if (elTime < 0) return "";
			return StrUtils.formatSeconds((int)elTime);
		case COL_ESTIMATED:
			long time = node.getEstimatedTime();
			if (time < 0) return "";
			return StrUtils.formatSeconds((int)time);
		case COL_PATH:
			return node.getTargetPath();
		case COL_PERCENT:
			// Flooring before rounding keeps partial downloads below 100: 999 of 1000 bytes gives
			// 99.9, floored to 99. Math.round then turns the float into an int, boxed as the
			// Integer that CellRenderer expects. A size of 0 or less returns 0.
			if (node.getSize() <= 0) return 0;
			float percent = (float) Math.floor(
					(float)node.getDownloadedSize() /
					node.getSize() * 100.0f);
			return Math.round(percent);
			
			
		default :
			return "Unspecified";
		}
	}
	
	
	@Override 
	public void setValueAt(Object value, Object node, int column) {
	} 

	
	public boolean isFlatList() {
		return rootGroup.isFlatListMode();
	}
	
	
	public void setFlatList(boolean flatList) {
		// No-op when the mode is unchanged; otherwise the root switches mode and a structure
		// change from the root makes the view rebuild every row.
		if (isFlatList() == flatList) return;
		rootGroup.setFlatListMode(flatList);
		modelSupport.fireTreeStructureChanged(new TreePath(rootGroup));
	}



	
	
}
