/*
 * Builds a Swing panel that shows the tool's version, the vendor and homepage, the Java version
 * and process id, a button that opens the log file, and one version row per included library. The
 * constructor first calls initComponents to create every widget. It then fills each row through
 * VersionObjectPanel.setVersionObject, hides all library rows, and shows only those listed by
 * UpgradeAndVersionTool. The button handler asks getLogFilePath for the path of the first logback
 * FileAppender, opens it with the desktop's default application, and shows a dialog when that is
 * not possible.
 */
package com.belrarix.amm.client.version.gui;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.belrarix.amm.client.version.IVersionManager;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JPanel with tool version information
 *
 */
public class ToolVersionPanel extends JPanel {
    /**
     * Shared by all instances. It records unsupported version objects in setLibVersionObjects and
     * failures in the log-file button handler.
     */
    private static Logger log = LoggerFactory.getLogger(ToolVersionPanel.class);
	
    /**
     * Creates new form ToolVersionPanel
     */
    public ToolVersionPanel() {
        // Must run first: it creates every VersionObjectPanel field used below, so calling
        // setVersionObject before it would dereference null fields.
        initComponents();

        // Set other objects
        mainToolPanel.setVersionObject(IVersionManager.VersionObject.MainTool);
        // Runs after setVersionObject, which had set the caption from the enum name. This call
        // overrides that caption with "Tool Version:". Swapping the two calls would lose the
        // custom caption.
        mainToolPanel.setLabelText("Tool Version");
        // Replaces the placeholder text from initComponents with "<java version> / PID:<pid>".
        appJavaVersionPIDLabel.setText(UpgradeAndVersionTool.getJavaVersion() + " / PID:" + UpgradeAndVersionTool.getProcessId());

        // All library panels are initially invisible and only displays those used.
        smiPanel.setVersionObject(IVersionManager.VersionObject.Smi);
        protocolLibPanel.setVersionObject(IVersionManager.VersionObject.ProtocolLib);
        singleGatewayPanel.setVersionObject(IVersionManager.VersionObject.SingleGateway);
        prodDBPanel.setVersionObject(IVersionManager.VersionObject.ProdDB);
        radiocraftsMbusPanel.setVersionObject(IVersionManager.VersionObject.RadiocraftsMbus);
        commonDPPanel.setVersionObject(IVersionManager.VersionObject.CommonDP);
        // Every library row gets its version texts above, but all rows start hidden. The next call
        // then reveals only the rows the running tool reports. Because GroupLayout by default
        // leaves invisible components out of the layout, hidden rows take no space.
        smiPanel.setVisible(false);
        protocolLibPanel.setVisible(false);
        singleGatewayPanel.setVisible(false);
        prodDBPanel.setVisible(false);
        radiocraftsMbusPanel.setVisible(false);
        commonDPPanel.setVisible(false);
        // Visibility is driven entirely by the array from the singleton, so a row appears only if
        // its object is listed there.
        setLibVersionObjects(UpgradeAndVersionTool.getInstance().getLibVersionObjects());
    }

    /**
     * Makes the library panels of the specified version objects visible.
     * @param objects version objects of the libraries to be visble.
     */
    private void setLibVersionObjects(IVersionManager.VersionObject objects[]) {
    	// An empty array leaves every library row hidden, and a duplicate entry just sets the same
    	// row visible again. A null array makes the for-each throw NullPointerException.
    	for (IVersionManager.VersionObject object : objects ) {
    		switch (object) {
            	case Smi:
                	smiPanel.setVisible(true);
            		break;
            		
            	case ProtocolLib:
                	protocolLibPanel.setVisible(true);
            		break;
            		
            	case SingleGateway:
                	singleGatewayPanel.setVisible(true);
            		break;
            		
            	case ProdDB:
                	prodDBPanel.setVisible(true);
            		break;
            		
            	case RadiocraftsMbus:
                	radiocraftsMbusPanel.setVisible(true);
            		break;
            		
            	case CommonDP:
                	commonDPPanel.setVisible(true);
            		break;
            		
            	// Constants without a row here, such as MainTool, are logged and skipped instead
            	// of failing, so the remaining entries are still processed.
            	default:
            		log.warn("Unsupported version object: {}", object);
    		}
    	}
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Labels whose text never changes after setup stay local; only components touched later
        // (version rows, the button, the Java/PID label) are fields.
        JLabel vendorLabel = new JLabel();
        JLabel appVendorLabel = new JLabel();
        JLabel appHomepageLabel = new JLabel();
        JLabel homepageLabel = new JLabel();
        mainToolPanel = new VersionObjectPanel();
        JLabel javaVersionPIDLabel = new JLabel();
        JLabel logFilePathLabel = new JLabel();
        btnOpenLogFile = new JButton();
        JLabel includedLibrariesLabel = new JLabel();
        libsPanel = new JPanel();
        smiPanel = new VersionObjectPanel();
        protocolLibPanel = new VersionObjectPanel();
        singleGatewayPanel = new VersionObjectPanel();
        prodDBPanel = new VersionObjectPanel();
        radiocraftsMbusPanel = new VersionObjectPanel();
        commonDPPanel = new VersionObjectPanel();

        // OR-ing Font.BOLD into the current style keeps any existing style bits and adds bold. The
        // same pattern marks every caption label in this method.
        vendorLabel.setFont(vendorLabel.getFont().deriveFont(vendorLabel.getFont().getStyle() | Font.BOLD));
        vendorLabel.setText("Vendor:");
        vendorLabel.setName("vendorLabel"); // NOI18N

        // The vendor and homepage values are fixed text; nothing else in this class changes them.
        appVendorLabel.setText("Sample Devices Inc.");
        appVendorLabel.setName("appVendorLabel"); // NOI18N

        appHomepageLabel.setText("http://www.sample-devices.example");
        appHomepageLabel.setName("appHomepageLabel"); // NOI18N

        homepageLabel.setFont(homepageLabel.getFont().deriveFont(homepageLabel.getFont().getStyle() | Font.BOLD));
        homepageLabel.setText("Homepage:");
        homepageLabel.setName("homepageLabel"); // NOI18N

        mainToolPanel.setName("mainToolPanel"); // NOI18N

        javaVersionPIDLabel.setFont(javaVersionPIDLabel.getFont().deriveFont(javaVersionPIDLabel.getFont().getStyle() | Font.BOLD));
        javaVersionPIDLabel.setText("Java version/PID:");
        javaVersionPIDLabel.setName("javaVersionPIDLabel"); // NOI18N

        // Placeholder only; the constructor overwrites it once initComponents returns.
        appJavaVersionPIDLabel.setText("<<java version/PID>>");
        appJavaVersionPIDLabel.setName("appJavaVersionPIDLabel"); // NOI18N

        logFilePathLabel.setFont(logFilePathLabel.getFont().deriveFont(logFilePathLabel.getFont().getStyle() | Font.BOLD));
        logFilePathLabel.setText("Log File Path");
        logFilePathLabel.setName("logFilePathLabel"); // NOI18N

        btnOpenLogFile.setText("Open File");
        btnOpenLogFile.setName("btnOpenLogFile"); // NOI18N
        // Delegates to btnOpenLogFileActionPerformed, so clicks are handled on the Swing event
        // thread.
        btnOpenLogFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenLogFileActionPerformed(evt);
            }
        });

        includedLibrariesLabel.setFont(includedLibrariesLabel.getFont().deriveFont(includedLibrariesLabel.getFont().getStyle() | Font.BOLD));
        includedLibrariesLabel.setText("Included Libraries");
        includedLibrariesLabel.setName("includedLibrariesLabel"); // NOI18N

        libsPanel.setName("libsPanel"); // NOI18N

        // Library rows are created disabled. Later code changes only their visibility and texts,
        // never their enabled state.
        smiPanel.setEnabled(false);
        smiPanel.setName("smiPanel"); // NOI18N

        protocolLibPanel.setEnabled(false);
        protocolLibPanel.setName("protocolLibPanel"); // NOI18N

        singleGatewayPanel.setEnabled(false);
        singleGatewayPanel.setName("singleGatewayPanel"); // NOI18N

        prodDBPanel.setEnabled(false);
        prodDBPanel.setName("prodDBPanel"); // NOI18N

        radiocraftsMbusPanel.setEnabled(false);
        radiocraftsMbusPanel.setName("radiocraftsMbusPanel"); // NOI18N

        commonDPPanel.setEnabled(false);
        commonDPPanel.setName("commonDPPanel"); // NOI18N

        // Horizontally, each library row has a preferred width of 370 and may grow without limit.
        // commonDPPanel is the exception: it sits in a sequential group with a trailing container
        // gap, so it prefers 360 plus that gap.
        GroupLayout libsPanelLayout = new GroupLayout(libsPanel);
        libsPanel.setLayout(libsPanelLayout);
        libsPanelLayout.setHorizontalGroup(
            libsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(protocolLibPanel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addComponent(smiPanel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addComponent(singleGatewayPanel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addComponent(prodDBPanel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addComponent(radiocraftsMbusPanel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addGroup(libsPanelLayout.createSequentialGroup()
                .addComponent(commonDPPanel, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Stacks the rows in a fixed order (Smi, ProtocolLib, SingleGateway, ProdDB,
        // RadiocraftsMbus, CommonDP) at their preferred heights with related gaps. A trailing gap
        // of at least 29 absorbs extra height.
        libsPanelLayout.setVerticalGroup(
            libsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(libsPanelLayout.createSequentialGroup()
                .addComponent(smiPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(protocolLibPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(singleGatewayPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prodDBPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(radiocraftsMbusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(commonDPPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(29, Short.MAX_VALUE))
        );

        // Horizontally, mainToolPanel, libsPanel and the heading span the full width. Captions and
        // values form two columns separated by a fixed 70-pixel gap.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(mainToolPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(vendorLabel)
                            .addComponent(homepageLabel)
                            .addComponent(logFilePathLabel)
                            .addComponent(javaVersionPIDLabel))
                        .addGap(70, 70, 70)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(appJavaVersionPIDLabel)
                            .addComponent(btnOpenLogFile)
                            .addComponent(appVendorLabel)
                            .addComponent(appHomepageLabel)))
                    .addComponent(libsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(includedLibrariesLabel))
                .addContainerGap())
        );
        // Vertically: the main tool row, then the vendor/homepage pairs, then the Java/PID and
        // log-file pairs, then the library heading. libsPanel comes next, is the only part allowed
        // to grow, and ends with a fixed 11-pixel bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mainToolPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(vendorLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(homepageLabel))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(appVendorLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(appHomepageLabel)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(javaVersionPIDLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(logFilePathLabel))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(appJavaVersionPIDLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnOpenLogFile)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(includedLibrariesLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(libsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(11, 11, 11))
        );
    }// </editor-fold>

    /**
     * Opens the log file with the desktop's default application. On success the method returns
     * early. When no path is found or opening fails, control falls through to the dialog, which
     * shows the path, or "null" when none was found. IOException and unchecked exceptions are caught here.
     */
    private void btnOpenLogFileActionPerformed(ActionEvent evt) {
    	
    	// The path is looked up again on every click, so it follows the logback configuration at
    	// click time. The lookup sits outside the try, so an exception it throws is not handled
    	// here.
    	String logPath = getLogFilePath();
    	
    	try {
    		if (logPath != null) {
    			log.debug("Opening log file: {}", logPath);
                // Desktop.getDesktop throws UnsupportedOperationException where desktop actions
                // are unsupported, and open throws IllegalArgumentException for a missing file.
                // Both are unchecked and land in the RuntimeException handler; an I/O failure in
                // open lands in the IOException handler.
                Desktop.getDesktop().open(new File(logPath));
                // Returning here is the only way to skip the error dialog below.
                return;
    		}
    		else {
    			// No return in this branch: control falls to the dialog, which then shows "null"
    			// as the path.
    			log.debug("Cannot open null file");
    		}
		} 
    	catch (IOException ex) {
			// The path is included so the log shows which file failed; the dialog still appears
			// afterwards.
			log.warn("Failed opening tool log file from path: " + logPath, ex);
		}
    	catch (RuntimeException ex) {
			log.warn("Failed opening tool log file from path: " + logPath, ex);
		}

    	// Reached when no log path was found or opening it failed
    	JOptionPane.showMessageDialog(this, "Cannot open log file from path:\n" + logPath);
    }
    
    /**
     * Returns the path of the first FileAppender found, scanning each logger in the logback
     * context's list order and then each appender. Backslashes become forward slashes, for example
     * "C:\logs\tool.log" becomes "C:/logs/tool.log". The cast requires the SLF4J factory to be a
     * logback LoggerContext; any other binding throws ClassCastException.
     */
    private String getLogFilePath()
    {
    	LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    	for (ch.qos.logback.classic.Logger logger : loggerContext.getLoggerList())
    	{
    		for (Iterator<Appender<ILoggingEvent>> index = logger.iteratorForAppenders(); index.hasNext();)
    		{
    			Appender<ILoggingEvent> appender = index.next();
    			// instanceof also matches FileAppender subclasses, such as logback's rolling file
    			// appenders, so those count as file appenders too.
    			if (appender != null && appender instanceof FileAppender<?>)
    			{
    				FileAppender<ILoggingEvent> fileAppender = (FileAppender<ILoggingEvent>)appender;
    				if( fileAppender != null )
    				{
    					String logFilePath = fileAppender.getFile();
    					logFilePath = logFilePath.replace('\\', '/');
    					return logFilePath;
    				}
    			}
    		}
    	}
    	
    	// Reached only when no logger has a file appender; the caller then shows the dialog with
    	// "null".
    	return null;
    }
    	

    // Variables declaration - do not modify
    private JLabel appJavaVersionPIDLabel = new JLabel();
    /**
     * Created in initComponents; the constructor and setLibVersionObjects rely on these fields
     * being non-null afterwards.
     */
    private VersionObjectPanel mainToolPanel;
    private VersionObjectPanel prodDBPanel;
    private VersionObjectPanel protocolLibPanel;
    private VersionObjectPanel radiocraftsMbusPanel;
    private JButton btnOpenLogFile;
    private VersionObjectPanel singleGatewayPanel;
    private VersionObjectPanel smiPanel;
    private VersionObjectPanel commonDPPanel;
    private JPanel libsPanel;
    // End of variables declaration
}
