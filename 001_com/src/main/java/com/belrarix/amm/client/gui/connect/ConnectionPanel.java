/*
 * Edits one server connection as four text fields (name, host, port, queue) and converts between
 * those fields and a ConnectionInfo. setServer copies an object's values into the fields and keeps
 * that object. getServer writes the current field text back into the kept object, creating one on
 * first use, so both directions work on the same instance. The generated initComponents must run
 * before either method, because both read or write the text fields it creates.
 */
package com.belrarix.amm.client.gui.connect;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.common.Tools;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ConnectionPanel
	extends JPanel {

	/**
	 * Holds the object last passed to setServer, or the one getServer created lazily. getServer
	 * updates it in place instead of returning a fresh copy, so a caller holding it sees later
	 * edits.
	 */
	private ConnectionInfo server;
	
	/**
	 * Creates new form ConnectionPanel
	 */
	public ConnectionPanel() {
		// Builds the fields with defaults: name Localhost Server, host localhost, port 62000,
		// queue client. A getServer call made before any setServer returns these values.
		initComponents();
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel labelHostName;
	private javax.swing.JLabel labelHostPort;
	private javax.swing.JLabel labelName;
	private javax.swing.JTextField textHost;
	private javax.swing.JTextField textHostPort;
	private javax.swing.JTextField textName;
	private javax.swing.JLabel labelQueueName;
	private javax.swing.JTextField textQueueName;
	// End of variables declaration//GEN-END:variables

	private void initComponents() {//GEN-BEGIN:initComponents

		labelName = new javax.swing.JLabel();
		textName = new javax.swing.JTextField();
		labelHostName = new javax.swing.JLabel();
		textHost = new javax.swing.JTextField();
		labelHostPort = new javax.swing.JLabel();
		textHostPort = new javax.swing.JTextField();
		labelQueueName = new javax.swing.JLabel();
		textQueueName = new javax.swing.JTextField();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Connection"));

		labelName.setText("Name:");

		textName.setText("Localhost Server");
		textName.setMinimumSize(new java.awt.Dimension(72, 28));
		textName.setPreferredSize(new java.awt.Dimension(72, 28));

		labelHostName.setText("Host:");

		textHost.setText("localhost");
		textHost.setMinimumSize(new java.awt.Dimension(72, 28));

		labelHostPort.setText("Port:");

		textHostPort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
		textHostPort.setText("62000");

		labelQueueName.setText("Queue:");

		textQueueName.setText("client");

		// Horizontally the three labels share one column and the fields share another. The port
		// field and the queue label and field sit in one sequential row, so port and queue appear
		// side by side.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
							.addComponent(labelHostName, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(labelHostPort, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addComponent(labelName, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 38, Short.MAX_VALUE)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
						.addGroup(layout.createSequentialGroup()
							.addComponent(textHostPort, javax.swing.GroupLayout.PREFERRED_SIZE, 66, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(16, 16, 16)
							.addComponent(labelQueueName, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(textQueueName, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addComponent(textName, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(textHost, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
		);
		// Vertically the rows are name, host, then port with queue. Each row is baseline-aligned
		// so the label text lines up with the field text.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(textName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(labelName))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(textHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(labelHostName))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(labelQueueName)
							.addComponent(textHostPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(labelHostPort))
						.addComponent(textQueueName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

  public ConnectionInfo getServer() {
  	if (server == null) {
  		server = new ConnectionInfo();
  	}

  	String txt = textName.getText();
  	server.setName(Tools.isNullOrEmpty(txt) ? textHost.getText() : txt);

    server.setHost(textHost.getText());
    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so 62000 gives 62000 and
    // 0x10 gives 16. Empty or non-numeric text throws NumberFormatException out of getServer,
    // after the name and host have already been written.
    server.setPort(Integer.decode(textHostPort.getText()));
    server.setQueue(textQueueName.getText());

    return server;
  }

  public void setServer(ConnectionInfo server) {
    // A null argument is replaced by a new default ConnectionInfo, so the fields are refilled from
    // a default object instead of keeping the previous values.
    if (server == null) {
      server = new ConnectionInfo();
    }
    // The caller's object is kept, not copied, so later getServer calls write the field text into
    // it.
    this.server = server;

    textName.setText(server.getName());
    textHost.setText(server.getHost());
    textHostPort.setText(Integer.toString(server.getPort()));
    textQueueName.setText(server.getQueue());
  }
}
