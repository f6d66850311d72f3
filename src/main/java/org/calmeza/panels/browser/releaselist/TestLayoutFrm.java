/*
 * Standalone test form that puts a four-column read-only string table into a JXTable, with a
 * button that sets a random row count, for checking how the layout copes with a changing number of
 * rows. main builds and shows the form on the Swing event thread.
 */
package org.calmeza.panels.browser.releaselist;

import com.fenvetor.gui.jfd.JFDForm;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

public class TestLayoutFrm extends JFDForm {

	private JButton testBtn = getButton("testBtn");
	private JXTable testTbl = (JXTable)getComponent("testTbl");
	private TestTableModel model = new TestTableModel();
	
	public TestLayoutFrm() {
		testTbl.setModel(model);
		// Shrinks the first column and the header to 10 px to check that narrow sizes are honored.
		testTbl.getColumn(0).setMinWidth(10);
		testTbl.getColumn(0).setPreferredWidth(10);
		testTbl.getTableHeader().setMinimumSize(new Dimension(10, 10));
		
		
		testBtn.setAction(new AbstractAction("Add test row") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Math.random returns a value in [0, 1), so the result is rounded from [1, 21) to
				// a count from 1 to 21. For example, 0.5 gives 11.
				model.setRowsCount((int)Math.round(Math.random() * 20 + 1.0));
			}
		});
	}
	
	private class TestTableModel extends AbstractTableModel{
		
		private int count = 4; 
		
		public void setRowsCount(int num) {
			count = num;
			// The notification makes the table query the row count again and repaint.
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return count;
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return "Column " + columnIndex;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return String.format("Cell[%d, %d]", rowIndex, columnIndex);
		}
		
	}
	
	public static void main(String[] args) {
		// The form is created inside invokeLater so that its Swing components are built on the
		// event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				TestLayoutFrm form = new TestLayoutFrm();
				form.show();
			}
		});
	}

}
