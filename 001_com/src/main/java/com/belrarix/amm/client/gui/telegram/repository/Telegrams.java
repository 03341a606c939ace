/*
 * Holds the list of saved telegrams that Settings stores and loads.
 */
package com.belrarix.amm.client.gui.telegram.repository;

import java.util.ArrayList;
import java.util.Collection;

public class Telegrams {
	private ArrayList<TelegramInfo> telegrams = new ArrayList<>();

	public ArrayList<TelegramInfo> getTelegrams() {
		return telegrams;
	}

	public void setTelegrams(ArrayList<TelegramInfo> telegrams) {
		this.telegrams = telegrams;
	}

	public boolean remove(TelegramInfo telegram) {
		return telegrams.remove(telegram);
	}

	public void add(TelegramInfo telegram) {
		// contains uses equals, which TelegramInfo does not override, so only the very same object
		// is skipped.
		if(telegrams.contains(telegram)) {
			return;
		}
		telegrams.add(telegram);
	}

    void addAll(Collection<? extends TelegramInfo> tgs) {
        telegrams.addAll(tgs);
    }

}
