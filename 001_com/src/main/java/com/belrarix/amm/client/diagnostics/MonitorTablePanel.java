/*
 * Swing panel that shows a MonitorTableModel in a sortable, scrolling table and passes every
 * IMonitorTable call straight on to that model. The constructor builds the components first and
 * then puts the monitor model and the colour renderer in place, so item colours show in every
 * cell.
 */
package com.belrarix.amm.client.diagnostics;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class MonitorTablePanel extends JPanel implements IMonitorTable {

    private MonitorTableModel tablemodel;
    private JScrollPane jScrollPane1;
    private JTable tblMonitorData;

    public MonitorTablePanel() {
        initComponents();
        // initComponents installs an empty placeholder model, which is replaced here so the table
        // always ends up using this monitor model.
        tablemodel = new MonitorTableModel();
        tblMonitorData.setModel(tablemodel);
        // AbstractTableModel reports Object as the class of every column, so this renderer is used
        // for all cells.
        tblMonitorData.setDefaultRenderer(Object.class, new MonitorTableModel.ColorCoderRenderer());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        tblMonitorData = new JTable();

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Sorting by column header is why the renderer has to convert view rows to model rows
        // before asking for colours.
        tblMonitorData.setAutoCreateRowSorter(true);
        tblMonitorData.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // Allows selecting separate blocks of single cells rather than only whole rows.
        tblMonitorData.setCellSelectionEnabled(true);
        tblMonitorData.setName("tblMonitorData"); // NOI18N
        tblMonitorData.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(tblMonitorData);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the panel and can grow without limit; 524 and 391 are only its
        // preferred width and height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void setItemType(IMonitorTableItem dummyItem) {
        tablemodel.setItemType(dummyItem);
    }

    @Override
    public Class<? extends IMonitorTableItem> getItemType() {
        return tablemodel.getItemType();
    }

    @Override
    public void addItem(IMonitorTableItem item) {
        tablemodel.addItem(item);
    }

    @Override
    public void removeItem(IMonitorTableItem item) {
        tablemodel.removeItem(item);
    }

    @Override
    public int getItemCount() {
        return tablemodel.getItemCount();
    }
}
