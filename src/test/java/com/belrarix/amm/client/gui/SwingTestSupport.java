package com.belrarix.amm.client.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;

import com.belrarix.amm.client.gui.tools.EnumHexElement;

/** Finds and sets the components of a panel, which the tests create headless and never show. */
public final class SwingTestSupport {

	private SwingTestSupport() {
	}

	/** @return the component of that name in the container or below it */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, String name) {
		for (Component child : container.getComponents()) {
			if (name.equals(child.getName())) {
				return (T) child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (found != null) {
					return (T) found;
				}
			}
		}
		return null;
	}

	/** Selects the item that is the constant, or an EnumHexElement of it. */
	public static void select(JComboBox<?> comboBox, Enum<?> constant) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			Object item = comboBox.getItemAt(i);
			if (item == constant || (item instanceof EnumHexElement && ((EnumHexElement) item).getEnum() == constant)) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError(constant + " is not offered");
	}
}
