/*
 * Shows one telegram, protocol part or transport as an expandable field tree above a tabbed
 * hex/comment area, keeping the tree and the hex text linked in both directions. New content comes
 * in through telegramSelected, setTelegram or setProtocolPart. Each hands the data to the
 * TelegramTreeBuilder model, which returns a flat list of field nodes, and then calls
 * modelUpdated. modelUpdated rebuilds the hex text, records each node's character range,
 * re-expands rows and scrolls to the end. Collapse and expand events save node titles through
 * UserSettings, and builder edits return through telegramChanged, which redisplays them and passes
 * them on to changeListener.
 */
package com.belrarix.amm.client.gui.telegram;

import com.belrarix.amm.client.settings.TelegramTreeSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.amm.client.telegram.TelegramFieldNode;
import com.belrarix.amm.client.telegram.TelegramTreeBuilder;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control for displaying the content of a telegram in a tree view. 
 */
public class TelegramTreeControl 
    extends JPanel
    implements TelegramListControl.ITelegramSelectionListener, ITelegramFieldsProvider, ITreeViewChangeListener, ClipboardOwner 
{
    
    private static Logger log = LoggerFactory.getLogger (TelegramTreeControl.class);
    /**
     * Source and store of per-row comments; telegramSelected reads from it with no null check, so
     * it has to be set before a transport is selected.
     */
    private ITelegramRepository myTelegramRepos;
    /**
     * Builder that also serves as the JTree model; setModel replaces it and registers this control
     * as its change listener in one step.
     */
    private TelegramTreeBuilder model;
    
    /**
     * Highlighter of the hex area; every caller clears all highlights before adding new ones, so
     * only the ranges of the latest selection are shown.
     */
    private Highlighter hexHighlighter;
    private Highlighter.HighlightPainter hexPainter;

    /**
     * Flat node list from the last model.update, or null when nothing is shown; its order decides
     * the order of the hex text built in setRawHex and which node wins a hex click.
     */
    private List<TelegramFieldNode> treeList;

    private enum TextAreaView {
        NotSet,
        HexView,
        CommentView
    };


    /**
     * Row of the transport last shown by telegramSelected, -1 before any; comment edits are
     * written to the repository under this id.
     */
    private int currentRowId = -1;

    /**
     * Hex of the whole telegram computed apart from the tree; setRawHex compares it with the
     * joined node hex, and null skips that check.
     */
    private String currentProtocolPartHex = null;

    private DefaultTreeCellEditor editor;

    /**
     * Optional receiver of telegramChanged calls, after this control has shown or rejected the
     * change.
     */
    private ITreeViewChangeListener changeListener = null;

    // Variables declaration - do not modify
    private JTextArea jCommentDisplay;
    private JTextArea jHexDisplay;
    private JLabel jLabelHeader;
    private JPopupMenu jPopupMenu;
    private JScrollPane jScrollPaneComment;
    private JScrollPane jScrollPaneHex;
    private JScrollPane jScrollPaneTree;
    private JSplitPane jSplitPane;
    private JTabbedPane jTabbedPaneViews;
    private JTree jTree;
    private JMenuItem menuCopyRawHex;
    private JMenuItem menuEdit;
    private JMenuItem menuResetCollapse;

    /**
     * initComponents must run first because everything after it uses its widgets. The cast of the
     * renderer holds because MyTreeCellRenderer extends DefaultTreeCellRenderer, and the editor
     * wraps that same renderer. JTree shows tooltips only after registering with ToolTipManager.
     */
    public TelegramTreeControl() {
        initComponents();
        // Edit stays hidden until setEditable(true) turns it on together with tree editing.
        menuEdit.setVisible(false);
        setModel(new TelegramTreeBuilder (new TelegramFieldNode ("Telegram", "", null, null)));
        
        jTree.setCellRenderer(new MyTreeCellRenderer ());
        
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)jTree.getCellRenderer();
        renderer.setLeafIcon(null);
        editor = new MyTreeCellEditor (jTree, renderer);
        jTree.setCellEditor(editor);
        
        
        this.hexHighlighter = jHexDisplay.getHighlighter();
        hexPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.LIGHT_GRAY);

        ToolTipManager.sharedInstance().registerComponent(jTree);
    }

    protected final void setModel (TelegramTreeBuilder model) {
        this.model = model;
        model.setChangeListener(this);
        jTree.setModel(model);
    }

    /**
     * Keeps tree editing and the Edit menu entry in step, so the menu never offers editing on a
     * read-only tree.
     */
    public final void setEditable(final boolean editable) {
        jTree.setEditable(editable);
        menuEdit.setVisible(editable);
    }
    
    public void setChangeListener(ITreeViewChangeListener changeListener) {
        this.changeListener = changeListener;
    }
    
    private void initComponents() {
        
        jPopupMenu = new JPopupMenu();
        menuResetCollapse = new JMenuItem();
        menuCopyRawHex = new JMenuItem();
        menuEdit = new JMenuItem();
        jLabelHeader = new JLabel();
        jSplitPane = new JSplitPane();
        jScrollPaneTree = new JScrollPane();
        jTree = new JTree();
        jTabbedPaneViews = new JTabbedPane();
        jScrollPaneHex = new JScrollPane();
        jHexDisplay = new JTextArea();
        jScrollPaneComment = new JScrollPane();
        jCommentDisplay = new JTextArea();

        menuResetCollapse.setText("Reset Collapse Settings");
        menuResetCollapse.addActionListener((ActionEvent evt) -> {
            menuResetCollapseActionPerformed(evt);
        });
        jPopupMenu.add(menuResetCollapse);

        menuCopyRawHex.setText("Copy raw hex of current selection");
        menuCopyRawHex.addActionListener((ActionEvent evt) -> {
            menuCopyRawHexActionPerformed(evt);
        });
        jPopupMenu.add(menuCopyRawHex);

        menuEdit.setText("Edit");
        menuEdit.addActionListener((ActionEvent evt) -> {
            menuEditActionPerformed(evt);
        });
        jPopupMenu.add(menuEdit);

        setLayout(new java.awt.BorderLayout());

        jLabelHeader.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabelHeader.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelHeader.setEnabled(false);
        add(jLabelHeader, java.awt.BorderLayout.PAGE_START);

        jSplitPane.setDividerSize(3);
        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A weight of 1.0 gives all extra height from resizing to the tree, so the hex/comment
        // tabs keep their preferred size.
        jSplitPane.setResizeWeight(1.0);

        jScrollPaneTree.setAutoscrolls(true);

        // Placeholder model only; the constructor replaces it with the builder through setModel.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("root");
        jTree.setModel(new DefaultTreeModel(treeNode1));
        jTree.setDoubleBuffered(true);
        jTree.setRootVisible(false);
        jTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTreeMouseClicked(evt);
            }
           
        });
        jTree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent evt) {
                jTreeTreeCollapsed(evt);
            }
            public void treeExpanded(TreeExpansionEvent evt) {
                jTreeTreeExpanded(evt);
            }
        });
        // Refreshing on key release keeps the hex highlight in line when the selection is moved
        // with arrow keys.
        jTree.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTreeKeyReleased(evt);
            }
        });
        
        jScrollPaneTree.setViewportView(jTree);

        jSplitPane.setTopComponent(jScrollPaneTree);

        jScrollPaneHex.setAutoscrolls(true);
        jScrollPaneHex.setPreferredSize(new java.awt.Dimension(166, 80));

        jHexDisplay.setColumns(20);
        jHexDisplay.setEditable(false);
        jHexDisplay.setLineWrap(true);
        jHexDisplay.setRows(4);
        // The hex area is read-only and unfocusable; its caret still moves on mouse clicks, and
        // jHexDisplayCaretUpdate maps each move back to a tree node.
        jHexDisplay.setFocusable(false);
        jHexDisplay.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                jHexDisplayCaretUpdate(evt);
            }
        });
        jScrollPaneHex.setViewportView(jHexDisplay);

        jTabbedPaneViews.addTab("HEX view", jScrollPaneHex);

        jScrollPaneComment.setAutoscrolls(true);
        jScrollPaneComment.setPreferredSize(new java.awt.Dimension(166, 80));

        jCommentDisplay.setColumns(20);
        jCommentDisplay.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        jCommentDisplay.setLineWrap(true);
        jCommentDisplay.setRows(4);
        // Fires on every caret move, including each typed character, and every call writes the
        // full comment text again.
        jCommentDisplay.addCaretListener(new javax.swing.event.CaretListener() {
            @Override
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                jCommentDisplayCaretUpdate(evt);
            }
        });
        jScrollPaneComment.setViewportView(jCommentDisplay);

        jTabbedPaneViews.addTab("Comment view", jScrollPaneComment);

        jSplitPane.setBottomComponent(jTabbedPaneViews);
        jTabbedPaneViews.getAccessibleContext().setAccessibleName("Tabbed Views");

        add(jSplitPane, java.awt.BorderLayout.CENTER);
        getAccessibleContext().setAccessibleParent(jSplitPane);

    }

    /**
     * A right click first selects the row under the pointer, so the popup menu acts on that row
     * and not on an older selection; every click then refreshes the hex highlight.
     */
    private void jTreeMouseClicked(java.awt.event.MouseEvent evt) {
        switch (evt.getButton()) {
            case MouseEvent.BUTTON3:
                TreePath path = jTree.getPathForLocation(evt.getX(), evt.getY());
                if (path != null) {
                    jTree.setSelectionPath(path);
                    jPopupMenu.show(jTree, evt.getX(), evt.getY());
                }   break;
            default:
        }
        updateRawHex();
    }

    private void jTreeKeyReleased(java.awt.event.KeyEvent evt) {
        updateRawHex();
    }

    /**
     * setText in telegramSelected also fires this; currentRowId is set before that call, so the
     * comment is written back under the row just shown.
     */
    private void jCommentDisplayCaretUpdate(javax.swing.event.CaretEvent evt) {
        if (myTelegramRepos != null) {
            myTelegramRepos.setTelegramComment(currentRowId, jCommentDisplay.getText(), false);        
        }
    }

    /**
     * Collapse state is keyed by the node's toString, so all nodes with the same title share one
     * collapsed flag.
     */
    private void jTreeTreeCollapsed(TreeExpansionEvent evt) {
        addToCollapsedList (evt.getPath().getLastPathComponent().toString());
    }

    private void jTreeTreeExpanded(TreeExpansionEvent evt) {
        removeFromCollapsedList (evt.getPath().getLastPathComponent().toString());
    }

    /**
     * Storing the defaults replaces the cached settings, and modelUpdated then expands every row
     * that the default list does not name.
     */
    private void menuResetCollapseActionPerformed(java.awt.event.ActionEvent evt) {
        log.debug("Resetting node collapse");
        TelegramTreeSettings settings = TelegramTreeSettings.getDefaultSettings();
        storeTelegramTreeSettings(settings);
        modelUpdated();
    }

    /**
     * Copies the joined text of all current highlights, so selecting a group node copies the hex
     * of all its highlighted descendants; this control is passed as ClipboardOwner.
     */
    private void menuCopyRawHexActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            StringSelection stringSelection = new StringSelection (getCurrentHighlightedHex());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents (stringSelection,this);
            log.debug("Copied raw hex to clipboard: {}", stringSelection);
        }
        catch (BadLocationException ex) {
            log.warn("Failed copying raw hex to clipboard", ex);
        }
    }

    /**
     * Takes the selection start offset and picks the first node in treeList whose recorded range
     * matches it. Selecting a path in code does not fire the tree mouse listener, so the highlight
     * is redrawn here.
     */
    private void jHexDisplayCaretUpdate(javax.swing.event.CaretEvent evt) {
        if (treeList == null) {
            return;
        }
        
        int index = jHexDisplay.getSelectionStart();
        for (TelegramFieldNode node : treeList) {
            if (node.doMatchIndex(index)) {
                jTree.setSelectionPath( new TreePath (node.getPath()));
                hexHighlighter.removeAllHighlights();
                highLightRawHex (node);
                break;
            }
        }
        
    }

    /**
     * Starts editing the selected path; MyTreeCellEditor still refuses nodes without hex text.
     */
    private void menuEditActionPerformed(java.awt.event.ActionEvent evt) {
        TreePath path = jTree.getSelectionPath();
        if (path != null) {
            jTree.startEditingAtPath(path);
        }
    }

    public void setITelegramRepository (ITelegramRepository repos) {
        log.debug("Telegram repos has been set");
        myTelegramRepos = repos;
    }
   
    
    /**
     * Cached settings; getTelegramTreeSettings fills it once and storeTelegramTreeSettings keeps
     * it current.
     */
    private TelegramTreeSettings myTreeSettings = null;

    /**
     * Loads from UserSettings on first use; when nothing is saved yet, it stores the defaults so
     * later loads find them.
     */
    private TelegramTreeSettings getTelegramTreeSettings() {
        if (myTreeSettings != null) {
            return myTreeSettings;
        }
        myTreeSettings = UserSettings.get(TelegramTreeSettings.class);
        if (myTreeSettings == null) {
            log.debug("Loading default Telegram Tree Settings");
            myTreeSettings = TelegramTreeSettings.getDefaultSettings();
            storeTelegramTreeSettings(myTreeSettings);
        }
        else {
            log.trace("Getting Telegram Tree Settings");
        }
        return myTreeSettings;
    }

    private void storeTelegramTreeSettings(TelegramTreeSettings settings) {
        myTreeSettings = settings;
        log.debug("Storing Telegram Tree Settings");
        UserSettings.set(settings);
    }

    /**
     * Saves only when the settings report a change, so collapsing a node already listed writes
     * nothing.
     */
    private void addToCollapsedList(String nodeTitle) {
        TelegramTreeSettings settings = getTelegramTreeSettings();
        if (settings.addToCollapseNodeList(nodeTitle)) {
            log.debug("Added to collapsed node list: "+nodeTitle);
            storeTelegramTreeSettings(settings);
        }        
    }

    private void removeFromCollapsedList(String nodeTitle) {
        TelegramTreeSettings settings = getTelegramTreeSettings();
        if (settings.removeFromCollapseNodeList(nodeTitle)) {
            log.debug("Removed from collapsed node list: "+nodeTitle);
            storeTelegramTreeSettings(settings);
        }        
    }

    /**
     * Redraws the highlight from the lead selection; with no field node selected the old highlight
     * stays.
     */
    private void updateRawHex() {
        TelegramFieldNode node = getSelectedNode();
        if (node != null) {
            hexHighlighter.removeAllHighlights();
            highLightRawHex (node);
        }
    }

    /**
     * Uses only the lead selection path, and returns null for nodes that are not
     * TelegramFieldNode, such as the placeholder root.
     */
    private TelegramFieldNode getSelectedNode() {
        TreePath path = jTree.getSelectionPath();
        if (path != null && path.getLastPathComponent() != null
                && path.getLastPathComponent() instanceof TelegramFieldNode ) {
            return (TelegramFieldNode)path.getLastPathComponent();
        }
        return null;    
    }
    
    /**
     * Panel tooltip taken from the selected node's description, not the node under the pointer; an
     * empty or missing description gives null, which shows no tooltip.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        TelegramFieldNode node = getSelectedNode();
        if (node != null && node.getDescription() != null && !node.getDescription().isEmpty()) {
            return node.getDescription();
        }
        return null;
    }
    
    
    /**
     * A null transport is only logged, and the previous display stays unchanged. The row id is
     * stored before the comment text is set so the comment caret listener writes to the right row.
     */
    @Override
    public void telegramSelected(final IGenericTelegramTransport transport, final int rowId) {
        if (transport != null) {
            
            jLabelHeader.setEnabled(true);
            
            currentRowId = rowId;
            
            jLabelHeader.setText("Telegram - Row " + rowId);            
            log.debug("Displaying telegram with row no {} in tree view", rowId);
            
            jCommentDisplay.setText(myTelegramRepos.getTelegramComment(rowId));

            treeList = model.update (transport);
            currentProtocolPartHex = getTelegramHex (transport);

            modelUpdated();
            
        } else {
            log.warn("Cannot display null transport with rowId {} in tree view", rowId);
        }
        
    }

    /**
     * Gives "" when the transport or its bytes are null. Because "" is not null, setRawHex still
     * compares it, so any node hex shown then marks a mismatch.
     */
    protected String getTelegramHex (IGenericTelegramTransport transport) {
        if (transport == null) {
            return "";
        }
        byte[] tgBytes = transport.getTelegramBytes();
        if (tgBytes == null) {
            return "";
        }        
        return Tools.toHexString(transport.getTelegramBytes());
    }
    
    
    /**
     * A null telegram is ignored; the header label and the comment view are not touched on this
     * path.
     */
    public void setTelegram (final SmartAMMTelegram telegram) {
        if (telegram != null) {
            treeList = model.update (telegram);
            currentProtocolPartHex = Tools.toHexString(telegram.getBytes());
            
            log.debug("Displaying telegram with TG no {} in tree view", telegram.getTelegramNumber());
            
            modelUpdated();
        }
    }

    /**
     * If model.update throws, the exception leaves before treeList or the hex reference change, so
     * the previous display stays consistent.
     */
    public void setProtocolPart (final IProtocolPart part, final Object... constructorParams) 
            throws ProtocolPartException 
    {
        if (part != null) {
            treeList = model.update (part, constructorParams);
            currentProtocolPartHex = part.getToHexString();
            
            log.debug("Displaying protocol part {} in tree view", part.getProtocolName());
            
            modelUpdated();
        }
        
    }

    /**
     * Clearing both the hex reference and treeList makes setRawHex show an empty white area
     * without a mismatch check.
     */
    public void clear() {
        log.debug("Clearing tree view");
        
        currentProtocolPartHex = null;
        model.clear();
        treeList = null;
        
        modelUpdated();
    }

    
    /**
     * Collects builder field names for every selected path, skipping nodes the builder names null;
     * with no selection it returns an empty list, never null.
     */
    @Override
    public List<String> getSelectedFields() {
        TreePath[] paths = jTree.getSelectionPaths();
        if (paths == null) {
            log.debug("No fields selected in tree");
            return new ArrayList<> (0);
        }
        
        List<String> fields = new ArrayList<> (paths.length);

        for (TreePath path: paths) {
            Object component = path.getLastPathComponent();
            if (component instanceof TelegramFieldNode) {
                String field = model.getFieldName ((TelegramFieldNode)component);
                if (field != null) {
                    log.trace("Adding field name to selection list: {}", field);
                    fields.add (field);
                }
            } else {
                log.warn("Component {} is not instance of TelegramFieldNode", component);
            }
        }
        return fields;        
    }

    /**
     * Same walk as getSelectedFields, but collects the builder's interpreted text for each
     * selected field node.
     */
    @Override
    public List<String> getSelectedInterpretedTexts() {
        TreePath[] paths = jTree.getSelectionPaths();
        if (paths == null) {
            log.debug("No interpreted texts selected in tree");
            return new ArrayList<> (0);
        }
        
        List<String> texts = new ArrayList<> (paths.length);

        for (TreePath path: paths) {
            Object component = path.getLastPathComponent();
            if (component instanceof TelegramFieldNode) {
                String text = model.getInterpretedText ((TelegramFieldNode)component);
                if (text != null) {
                    log.trace("Adding interpreted text to selection list: {}", text);
                    texts.add (text);
                }
            } else {
                log.warn("Component {} is not instance of TelegramFieldNode", component);
            }
        }
        return texts;        
    }

    /**
     * getRowCount is read on each pass, and it grows as rows expand, so children revealed by an
     * expand are checked in the same loop. Example: with top rows A (listed) and B, row 0 stays
     * collapsed, and row 1 expands so that B's children become rows 2 onward and are visited next.
     */
    private void modelUpdated() {
        setRawHex();
        
        TelegramTreeSettings settings = getTelegramTreeSettings();
        for (int i = 0; i < jTree.getRowCount(); i++) {
            TreePath path = jTree.getPathForRow(i);
            if (!settings.isInCollapseNodeList(path.getLastPathComponent().toString())) {
                jTree.expandRow(i);
            }
        }
        scrollToBottom();
    }

    /**
     * Scrolling the last row into view and then moving the scrollbar to its maximum leaves the
     * newest fields at the bottom visible.
     */
    private void scrollToBottom() {
        jTree.scrollRowToVisible (jTree.getRowCount() - 1);
        jScrollPaneTree.getVerticalScrollBar().setValue(
                jScrollPaneTree.getVerticalScrollBar().getMaximum());        
    }

    /**
     * Ranges come from the caret, which follows each append to the end of the text. Example: nodes
     * "0A0B" then "FF" get ranges 0–4 and 4–6. Nodes with empty raw hex get no range here.
     */
    private void setRawHex() {
        jHexDisplay.setText("");
        jHexDisplay.setBackground(Color.WHITE);
        
        if (treeList == null) {
            return;
        }
        
        for (TelegramFieldNode node : treeList) {
            if (node.getRawHexText().isEmpty()) {
                continue;
            }

            int beginIndex = jHexDisplay.getCaretPosition();
            jHexDisplay.append(node.getRawHexText());
            int endIndex = jHexDisplay.getCaretPosition();
            node.setHexTextPosition(beginIndex, endIndex);
        }

        // The whole joined text must equal the reference hex exactly; any difference turns the
        // area red and adds a warning tooltip.
        if (currentProtocolPartHex != null && !jHexDisplay.getText().equals(currentProtocolPartHex)) {
            jHexDisplay.setToolTipText("WARNING: Displayed HEX telegram does not match the real telegram/IProtocolPart");
            jHexDisplay.setBackground(Color.red);
            log.warn("Displayed hex telegram does not match real telegram/IProtocolPart: {} vs. {}",
                    jHexDisplay.getText(), currentProtocolPartHex);            
        }
        
    }

    /**
     * Uses the node's own range if it has one. A leaf without one falls back to its direct
     * parent's range, and only that one level up. Any other node with children highlights every
     * descendant range recursively, so selecting a group marks all of its fields.
     */
    private void highLightRawHex(TelegramFieldNode node) {
        if (node.hasHexText()) {
            try {
                hexHighlighter.addHighlight(node.getHexTextBeginIndex(), node.getHexTextEndIndex(), hexPainter);
            } catch (BadLocationException ex) {
                log.warn("Excepting while highlighting raw hex", ex);
            }
        }
        else if (node.isLeaf() && node.getParent() instanceof TelegramFieldNode) {
            TelegramFieldNode parent = (TelegramFieldNode)node.getParent();
            if (parent.hasHexText()) {
                highLightRawHex (parent);
            }
        }
        else if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i) instanceof TelegramFieldNode) {
                    highLightRawHex ((TelegramFieldNode)node.getChildAt(i));                
                }
            }
        }
    }

    /**
     * Joins the highlighted substrings in the order the highlighter returns them, with no
     * separator; ranges "0A" and "FF" give "0AFF".
     */
    private String getCurrentHighlightedHex() throws BadLocationException {
        StringBuilder res = new StringBuilder();
        Highlighter.Highlight[] highlights = hexHighlighter.getHighlights();
        for (Highlighter.Highlight highlight : highlights) {
            res.append(jHexDisplay.getText(highlight.getStartOffset(), 
                    highlight.getEndOffset()-highlight.getStartOffset()));
        }
        return res.toString();
    }

    /**
     * Nothing is held that would need releasing when another owner takes the clipboard.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Index 1 is the comment tab because it was added second in initComponents; the hex tab is
     * selected first so the disabled tab is not left showing.
     */
    public void disableCommentView() {
        jTabbedPaneViews.setSelectedComponent(jScrollPaneHex);
        jTabbedPaneViews.setEnabledAt(1, false);
        jScrollPaneComment.setEnabled(false);
    }

    /**
     * Called by the builder registered in setModel. A null telegram, or one that setProtocolPart
     * rejects, shows an error dialog. In both failure cases changeListener receives a null
     * telegram, so downstream code can tell a rejected change from a valid one.
     */
    @Override
    public void telegramChanged(IProtocolPart newTelegram, final Object[] constructorParams, 
            final String changeText) 
    {
        String invalidChange = null;
        if (newTelegram != null) {
            try {
                setProtocolPart(newTelegram, constructorParams);
            }
            catch (ProtocolPartException ex) {
                log.warn("Failed showing telegram based on change "+changeText+": ", ex);
                invalidChange = changeText;
                newTelegram = null;
            }
        }
        else {
            invalidChange = changeText;
        }
        
        if (invalidChange != null) {
            log.debug("Invalid tree view change: "+changeText);
            JOptionPane.showMessageDialog(this, "Invalid change: "+changeText, 
                        "Invalid telegram change", JOptionPane.ERROR_MESSAGE);
        }
        else {
            log.trace("Valid tree view change: "+changeText);
        }

        if (changeListener != null) {
            changeListener.telegramChanged(newTelegram, constructorParams, changeText);
        }

    }
    
    
    /**
     * Allows editing only when the default checks pass and the last clicked node (lastPath, set by
     * DefaultTreeCellEditor) has its own hex range; the cast assumes that node is a
     * TelegramFieldNode.
     */
    private static class MyTreeCellEditor extends DefaultTreeCellEditor {
        
        public MyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super (tree ,renderer);
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            return super.isCellEditable(e) 
                    && ((TelegramFieldNode)lastPath.getLastPathComponent()).hasHexText();
        }
        
    }
    
    /**
     * Sets a tooltip per rendered row from the node's description. Non-field rows set null, which
     * clears the tooltip left from the previous row because the same renderer component is reused.
     */
    private static class MyTreeCellRenderer extends DefaultTreeCellRenderer {
        public MyTreeCellRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, 
                boolean leaf, int row, boolean hasFocus) 
        {
            Component rc = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            String tooltip = null;
            if (value instanceof TelegramFieldNode) {
                TelegramFieldNode node = (TelegramFieldNode)value;
                tooltip = node.getDescription();
            }
            setToolTipText(tooltip);
            return rc;
        }
        
        
    }    
    
}
