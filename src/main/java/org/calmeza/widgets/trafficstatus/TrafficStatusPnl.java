/*
 * A Swing widget that shows the account balance as a two-decimal label and keeps it current by
 * listening to the shared AccountInfo instance. The constructor and each change notification both
 * go through updateTrafficLbl, which passes the label update to SwingTools.invokeOptimal. A double
 * click on the panel opens the account panel through the panel manager.
 */
package org.calmeza.widgets.trafficstatus;

import com.lorsavan.SwingTools;
import com.fenvetor.FenveTor;
import com.fenvetor.gui.jfd.JFDPanel;
import com.fenvetor.gui.widgets.IWidget;
import com.fenvetor.panels.PanelController;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calmeza.models.AccountInfo;

public class TrafficStatusPnl extends JFDPanel implements IWidget {

    private JLabel trafficLbl;
    private Log log;

    public TrafficStatusPnl() {
        log = LogFactory.getLog(TrafficStatusPnl.class);

        // Get widgets and items from the JFD editor
        trafficLbl = getLabel("trafficLbl");

        // Register listeners
        AccountInfo.getInstance().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                updateTrafficLbl();
            }
        });
        getSelf().addMouseListener(new ClickHandler());

        // Initialize data
        updateTrafficLbl();
    }

    private void updateTrafficLbl() {
        Runnable proc = new Runnable() {

            @Override
            public void run() {
                setTrafficBalance(AccountInfo.getInstance().getAccountBalance());
            }
        };
        SwingTools.invokeOptimal(proc);
    }

    @Override
    public Component getComponent() {
        return getSelf();
    }

    public void setTrafficBalance(float value) {
        // Uses the default locale, so 3.5f shows as "3.50" with that locale's decimal separator.
        trafficLbl.setText(String.format("%.2f", value));
    }

    /**
     * Opens the account panel.
     */
    private void openMyAccountPanel() {
        PanelController panelCtrl = FenveTor.getCore().getPanelsManager().getPanel("org.calmeza.panels.account.AccountPanel");
        // Does nothing if the manager has no panel under that name.
        if (panelCtrl != null) {
            panelCtrl.activate();
        }
    }

    private class ClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a count of exactly 2 opens the panel, so single clicks and the third event of a
            // triple click do nothing.
            if (e.getClickCount() == 2) {
                openMyAccountPanel();
            }
        }
    }
}
