/*
 * Column sizing helpers for a JXTable whose model implements TypedColumnTableModel. A column type
 * is mapped to a model index by the model, then to a view index, then to a TableColumnExt. The
 * width setters do nothing when no column is found.
 */
package org.calmeza.common;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class SwingXTools
{
    /**
     * Same as the four-argument form with strict set to false.
     */
    public static void setColWidth(JXTable table, int colType, int width)
    {
        setColWidth(table, colType, width, false);
    }
    
    /**
     * Sets the preferred width and a minimum of 10 pixels.
     */
    public static void setColWidth(JXTable table, int colType, int width, boolean strict)
    {
        TableColumnExt colExt = getColumnExt(table, colType);
        
        if (colExt == null)
        {
            return;
        }
        
        colExt.setPreferredWidth(width);
        colExt.setMinWidth(10);
    }
    
    /**
     * Pins the width: preferred, current and minimum all equal width, and the maximum is maxWidth.
     * For example, 80 and 120 let the column range from 80 to 120 pixels.
     */
    public static void setColWidths(JXTable table, int colType, int width, int maxWidth)
    {
        TableColumnExt colExt = getColumnExt(table, colType);
        
        if (colExt == null)
        {
            return;
        }
        
        colExt.setPreferredWidth(width);
        colExt.setWidth(width);
        colExt.setMinWidth(width);
        colExt.setMaxWidth(maxWidth);
    }
    
    public static TableColumnExt getColumnExt(JXTable table, int colType)
    {
        int index = getViewColumnIndex(table, colType);
        
        if (index < 0)
        {
            return null;
        }
        
        return table.getColumnExt(index);
    }
    
    /**
     * A null model returns -1, and a model of any other type throws a RuntimeException. A column
     * type the model does not know returns -1. A model column that has no view column also yields
     * -1 from convertColumnIndexToView, so getColumnExt then returns null.
     */
    public static int getViewColumnIndex(JXTable table, int colType)
    {
        TableModel model = table.getModel();
        
        if (model == null)
        {
            return -1;
        }
        
        if (!(model instanceof TypedColumnTableModel))
        {
            throw new RuntimeException("Specified table does not have model of type " + TypedColumnTableModel.class.getName());
        }
        
        int index = ((TypedColumnTableModel) model).getColIndex(colType);
        if (index < 0)
        {
            return -1;
        }
        
        return table.convertColumnIndexToView(index);
    }
}
