package com.belrarix.amm.common.queue;

public class ActiveCommandQueue<T extends IQueuedCommand> extends ActiveQueue<T> implements IActiveQueueSubscriber<T> {
	
	public ActiveCommandQueue(String id) {
		super(id);
		super.addSubscriber(this);
	}

	// Commands that fail to execute are put back on the queue
	public void elementFromQueue(T rec) {
		if( !rec.execute() ) this.add(rec);
	}

}
