package com.belrarix.tools.dpproductiondatabasetool.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the menu and its modal dialogs: items and buttons are clicked later on the event thread,
 * so the test goes on while a dialog is open; it waits for the dialog and works its components on
 * the event thread.
 */
final class SwingDriver {

	private SwingDriver() {
	}

	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void edt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	static void clickLater(JMenu menu, String item) {
		SwingUtilities.invokeLater(() -> {
			for (Component c : menu.getMenuComponents()) {
				if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
					((JMenuItem) c).doClick(0);
				}
			}
		});
	}

	static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(() -> button.doClick(0));
	}

	/** @return the showing dialog of the title, or (title null) holding a component of the type */
	static Dialog await(String title, Class<?> holding) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog && (title == null ? find(w, holding, null) != null : title.equals(((Dialog) w).getTitle()))) {
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
		return null;
	}

	static void awaitClosed(Window window) throws InterruptedException {
		for (int i = 0; i < 400 && window.isShowing(); i++) {
			Thread.sleep(50);
		}
	}

	/** @return the first component of the type with the name or button text (any, if null) */
	@SuppressWarnings("unchecked")
	static <T> T find(Container in, Class<T> type, String nameOrText) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && (nameOrText == null || nameOrText.equals(c.getName())
					|| (c instanceof AbstractButton && nameOrText.equals(((AbstractButton) c).getText())))) {
				return (T) c;
			}
			T inner = (c instanceof Container) ? find((Container) c, type, nameOrText) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	static void type(Container in, String name, String text) throws Exception {
		edt(() -> find(in, JTextField.class, name).setText(text));
	}

	static String ok(Dialog dialog) throws Exception {
		return ok(dialog, null);
	}

	/** Types the input (unless null) in an option pane, and returns its message after OK. */
	static String ok(Dialog dialog, String input) throws Exception {
		if (input != null) {
			type(dialog, null, input);
		}
		return edt(() -> {
			String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
			find(dialog, AbstractButton.class, "OK").doClick(0);
			return message;
		});
	}

	static void choose(File file) throws Exception {
		JFileChooser chooser = find(await(null, JFileChooser.class), JFileChooser.class, null);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
