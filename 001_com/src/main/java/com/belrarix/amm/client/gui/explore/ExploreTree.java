/*
 * Shows protocol parts as text nodes in a scrollable JTree backed by a DefaultTreeModel. Callers
 * first create a root with addRoot. They then add nodes under it with addNode, or with
 * addProtocolPartNode(s), which turn a protocol field into its interpreted text. Each insertion
 * goes through the model, so the tree redraws and the parent is expanded. Null arguments make the
 * add methods return null instead of inserting anything.
 */
package com.belrarix.amm.client.gui.explore;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel showing protocol parts as an expandable tree.
 *
 */
public class ExploreTree extends javax.swing.JPanel {
    
    /**
     * The same model the JTree shows; setModel keeps the two in step, and insertions must go
     * through it for the view to update.
     */
    private javax.swing.tree.DefaultTreeModel model;

    /**
     * Creates new form ExploreTree
     */
    public ExploreTree() {
        // initComponents installs a placeholder model with a root node, which is replaced next by
        // an empty one, so getRoot returns null until addRoot is called.
        initComponents();
        
        // Create an empty model
        setModel(new javax.swing.tree.DefaultTreeModel(null));
        // Leaf icons are removed, so rows of field text show without an icon.
        javax.swing.tree.DefaultTreeCellRenderer renderer = 
            (javax.swing.tree.DefaultTreeCellRenderer) jTree.getCellRenderer();
        renderer.setLeafIcon(null);
    }
    
    protected final void setModel(javax.swing.tree.DefaultTreeModel model) {
        this.model = model;
        this.jTree.setModel(model);
    }

    /**
     * The cast holds for roots made by addRoot; with the empty initial model this returns null.
     */
    public ExploreTreeNode getRoot() {
        return (ExploreTreeNode) model.getRoot();
    }

    public ExploreTreeNode addRoot(String text) {
        ExploreTreeNode node = new ExploreTreeNode(text);
        // setRoot replaces the previous tree entirely, dropping all nodes under the old root.
        model.setRoot(node);
        return node;
    }
    
    public ExploreTreeNode addNode(String text, ExploreTreeNode parent) {
        if (parent == null) {
            return null;
        }
        ExploreTreeNode node = new ExploreTreeNode(text);
        // Inserting at getChildCount appends after the existing children; parent must already be
        // in this model for the insert to show.
        model.insertNodeInto(node, parent, parent.getChildCount());
        // Expanding the parent makes the new child visible at once.
        jTree.expandPath(new javax.swing.tree.TreePath(parent.getPath()));
        return node;
    }
    public ExploreTreeNode addProtocolPartNode(IProtocolPart protocolPart, ExploreTreeNode parent, IProtocolPart.IFieldId field) throws ProtocolPartException {
        if ((parent == null) || (protocolPart == null) || (field == null)) {
            return null;
        }
        // The field's interpreted text, as returned by getInterpretedField with " ", becomes the
        // node label.
        String text = protocolPart.getInterpretedField(field, " ");
        return addNode(text, parent);
    }
    public List<ExploreTreeNode> addProtocolPartNodes(IProtocolPart protocolPart, ExploreTreeNode parent, IProtocolPart.IFieldId... fields) throws ProtocolPartException {
        if ((parent == null) || (protocolPart == null) || (fields == null) || (fields.length == 0)) {
            return null;
        }
        // A null field gives a null entry, so list positions still match the order of fields; a
        // ProtocolPartException ends the loop with earlier nodes already added.
        List<ExploreTreeNode> nodesList = new ArrayList<ExploreTreeNode>(fields.length);
        for (IProtocolPart.IFieldId field: fields) {
            nodesList.add(addProtocolPartNode(protocolPart, parent, field));
        }
        return nodesList;
    }
    
    /**
     * Brings the last row into view, then sets the vertical scrollbar to its maximum, leaving the
     * view at the bottom.
     */
    protected void scrollToBottom() {
        jTree.scrollRowToVisible(jTree.getRowCount() - 1);
        jScrollPaneTree.getVerticalScrollBar().setValue(jScrollPaneTree.getVerticalScrollBar().getMaximum());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPaneTree = new javax.swing.JScrollPane();
        jTree = new javax.swing.JTree();

        jScrollPaneTree.setName("jScrollPaneTree"); // NOI18N

        // A placeholder model that the constructor replaces with an empty one.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("root");
        jTree.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        jTree.setName("jTree"); // NOI18N
        jScrollPaneTree.setViewportView(jTree);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPaneTree, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPaneTree, javax.swing.GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
        );
    }

    // Variables declaration
    private javax.swing.JScrollPane jScrollPaneTree;
    private javax.swing.JTree jTree;
    // End of variables declaration
}
