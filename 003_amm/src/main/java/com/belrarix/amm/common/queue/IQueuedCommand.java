/*
 * Command whose execute result tells ActiveCommandQueue whether to re-queue it.
 */
package com.belrarix.amm.common.queue;

public interface IQueuedCommand {

	public boolean execute();
}
