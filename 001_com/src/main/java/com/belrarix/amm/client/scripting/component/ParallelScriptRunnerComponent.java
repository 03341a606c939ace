/*
 * Starts every XML script found under a path as its own sequence runner, and later stops that
 * group by a UID chosen by the caller. A static map, shared by every instance and guarded by one
 * read-write lock, holds the group of handlers for each UID. A launch registers its group before
 * starting any runner. Each handler removes itself from its group when it is terminated, either by
 * a terminate call or by an end event from its own runner. The UID entry is removed once its last
 * handler is gone, which frees the UID for reuse.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.ExtendedSequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and executes XML scripts in parallel.
 *
 */
public class ParallelScriptRunnerComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(ParallelScriptRunnerComponent.class);
    private static final String SHAREREPOS = "sharesubstituterepos";
    private static final String INCLUDEPATH = "includepath";
    private static final String LOOPSCRIPTS = "loopscripts";
    private static final String SCRIPTUID = "uid";
    private static final String TERMINATE = "terminate";

    protected static final String COMPONENT_NAME = "Parallel script runner";
    /**
     * Keyed by script UID; each value is the live collection of handlers still registered for one
     * launch, and complete changes it in place.
     */
    private static Map<String,Collection<ScriptHandler>> parallelInstances = new HashMap<String,Collection<ScriptHandler>>();
    /**
     * Guards both the map and the handler collections inside it; code that iterates copies what it
     * needs under the read lock first.
     */
    private static ReadWriteLock parallelRWLock = new ReentrantReadWriteLock();

    public ParallelScriptRunnerComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(SHAREREPOS, "true");
        inputArgsMap.put(INCLUDEPATH, "path/to/include_dir");
        inputArgsMap.put(LOOPSCRIPTS, "true");
        // A launch fails while its UID is still registered, so two launches that both keep this
        // default cannot run at the same time.
        inputArgsMap.put(SCRIPTUID, "4965fcb03d72d4eb9faf");
        inputArgsMap.put(TERMINATE, "false");
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    /**
     * The script will be loaded and run. 
     */
    @Override
    public void runComponent() throws SequenceException {
        Boolean shareRepos = getArgBoolean(SHAREREPOS);
        Boolean doLoop = getArgBoolean(LOOPSCRIPTS);
        Boolean terminate = getArgBoolean(TERMINATE);
        Path includepath = Paths.get(getArgText(INCLUDEPATH));
        String scriptuid = getArgText(SCRIPTUID);

        // In terminate mode only the UID matters; the other arguments are read above but not used.
        if(terminate) {
            terminateScripts(scriptuid); 
            return;
        }
        // Refuses an empty UID or one that still has registered handlers, so two launches cannot
        // share one entry.
        if(scriptuid.isEmpty() || getScriptHandlers(scriptuid) != null) {
            throw new SequenceException("scriptUID isn't set or is already in use.");
        }
        
        Collection<ScriptHandler> scriptHandlers;
        
    	try {
            // A relative include path is resolved against the BASE_PATH substitute, so a base of
            // "/scripts" and an argument of "sub" give "/scripts/sub".
            if (!includepath.isAbsolute()) {
                String basepath = getSubstitute("BASE_PATH");
                includepath = Paths.get(basepath, getArgText(INCLUDEPATH));
            }
            // Listing and loading both finish before anything is registered or started, so an I/O
            // or XML failure leaves the shared map unchanged.
            Collection<Path> scriptPaths = getListOfscripts(includepath);
            scriptHandlers = loadScripts(scriptPaths, shareRepos);
        }catch (IOException ex) {
        	throw new SequenceException("Failed listing scripts. " + ex.getMessage());
        }catch (XMLSequenceSerializer.XMLSequenceSerializeException ex) {
        	throw new SequenceException("Failed loading scripts. " + ex.getMessage());
		}
    	
    	if (scriptHandlers.isEmpty()) {
    		throw new SequenceException("Path doesn't contain any XML scripts. Searched in:  " + includepath);
    	}
    	
        // The group is registered before its scripts start, so a script that ends at once can
        // still deregister itself. The first start failure stops the scripts already started and
        // aborts with an exception.
        Collection<ScriptHandler> toStart = new ArrayList<ScriptHandler>(scriptHandlers);

        parallelRWLock.writeLock().lock();
        try{
            // Checked again under the write lock because the earlier check ran under a separate
            // read lock, and another launch with the same UID may have registered in between.
            if(parallelInstances.get(scriptuid) != null) {
                throw new SequenceException("scriptUID isn't set or is already in use.");
            }
            parallelInstances.put(scriptuid, scriptHandlers);
        } finally {
            parallelRWLock.writeLock().unlock();
        }

        Collection<ScriptHandler> started = new ArrayList<ScriptHandler>();
        for (ScriptHandler handler : toStart) {
            // A false return stops the loop. The handlers already started are terminated, and
            // terminating them also removes them from the group.
            if(!handler.run(doLoop)) {
                for (ScriptHandler startedHandler : started) {
                    startedHandler.terminate();
                }
                parallelRWLock.writeLock().lock();
                try{
                    // The two-argument remove drops the entry only while it still maps to this
                    // launch's group; if the rollback already emptied the group and removed the
                    // UID, or another launch has since taken it, nothing changes.
                    parallelInstances.remove(scriptuid, scriptHandlers);
                } finally {
                    parallelRWLock.writeLock().unlock();
                }
                throw new SequenceException("Failed starting scripts");
            }
            // Only handlers whose run returned true are recorded, so the rollback leaves out the
            // handler that failed and any not yet tried.
            started.add(handler);
        }
    }
    
    @Override
    public RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

    /**
     * Get the a string describing the component.
     *
     * @return Documentation describing the component.
     */
    @Override
    public String getHelpText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<pre>");
        sb.append("-"+SHAREREPOS+" [true|false] (Share SubstituteTextRepos with main script)");
        sb.append("\n");
        sb.append("-"+INCLUDEPATH+" [string] (Relative or absolute path to script or to directory containing scripts to be loaded)");
        sb.append("\n");
        sb.append("-"+LOOPSCRIPTS+" [true|false] (Loop the loaded scripts. This cannot be true if nonblocking is false.)");
        sb.append("\n");
        sb.append("-"+SCRIPTUID+" [string] (Unique script identifier.)");
        sb.append("\n");
        sb.append("-"+TERMINATE+" [true|false] (Terminate all scripts. Should be run at the end of the sequence and on failure.\n" + 
        		"All parameters except uid is ignored when terminate is true.)");
        sb.append("\n");
        sb.append("</pre>");
        return sb.toString();
    }
    
    private Collection<Path> getListOfscripts(Path directory) throws IOException
    {
    	Collection<Path> scriptPaths = new ArrayList<Path>();
    	
    	// walkFileTree descends into subdirectories, and when given a single file it visits only
    	// that file, so includepath may name one script or a directory.
    	Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
    	    @Override
    	    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    	        // The extension check ignores case, so "A.XML" is collected too.
    	        if (attrs.isRegularFile() && file.toString().toLowerCase().endsWith(".xml")) {
    	            scriptPaths.add(file);
    	        }
    	        return FileVisitResult.CONTINUE;
    	    }
    	});
    	return scriptPaths;
    }
    
    private Collection<ScriptHandler> loadScripts(Collection<Path> scriptPaths, boolean shareRepos) throws XMLSequenceSerializer.XMLSequenceSerializeException {
    	Collection<ScriptHandler> scripts = new ArrayList<ScriptHandler>();
    	
        for (Path scriptPath : scriptPaths) {
            // With sharing on, every loaded script gets this component's substitute repository;
            // otherwise null is passed.
            SequenceOfSteps steps = XMLSequenceSerializer.importFromXML(scriptPath.toString(), shareRepos ? getSubstituteTextRepos() : null, true, false);
            scripts.add(new ScriptHandler(steps, transmitter, telegramRepos));
        }
        
        return scripts;
    }
    
    private void terminateScripts(String scriptuid) throws SequenceException {
    	// This is the live collection from the map, and each terminate call removes its handler
    	// from that same collection, so it is copied under the read lock before the loop.
    	Collection<ScriptHandler> handlers = getScriptHandlers(scriptuid);
    	if(handlers == null) {
    		log.warn("No scripts to terminate.");
    		return;
    	}
    	Collection<ScriptHandler> handlersCopy;
    	parallelRWLock.readLock().lock();
    	try{
    		handlersCopy = new ArrayList<ScriptHandler>(handlers);
    	} finally {
    		parallelRWLock.readLock().unlock();
    	}
    	for (ScriptHandler handler : handlersCopy) {
            handler.terminate();
        }
    }
    
    /**
     * Removes the handler from the first group that contains it and deletes that UID once its
     * group is empty. The keys are copied under the read lock, then each group is checked under
     * its own write lock, so a key removed in the meantime just returns null and is skipped.
     */
    private void complete(ScriptHandler handler) {
        Collection<String> instanceList;
        parallelRWLock.readLock().lock();
        try{
            instanceList = new ArrayList<String>(parallelInstances.keySet());
        } finally {
            parallelRWLock.readLock().unlock();
        }

        for (String uid : instanceList ) {
            parallelRWLock.writeLock().lock();
            try{
                Collection<ScriptHandler> handlers = parallelInstances.get(uid);
                if(handlers != null && handlers.remove(handler)) {
                    if(handlers.isEmpty()) parallelInstances.remove(uid);
                    break;
                }
            } finally {
                parallelRWLock.writeLock().unlock();
            }
        }
    }
    
    private Collection<ScriptHandler> getScriptHandlers(String scriptuid) {
        parallelRWLock.readLock().lock();
        try{
            // An empty UID is never looked up and returns null, the same as an unknown one.
            if (scriptuid.isEmpty() || parallelInstances.get(scriptuid) == null) {
            	return null;
            }
            return parallelInstances.get(scriptuid);
        } finally {
            parallelRWLock.readLock().unlock();
        }
	}
    
    
    
    /**
     * Wraps one loaded script in its own runner, wired to this component's transmitter and
     * telegram repository, with a listener that terminates the handler when the run ends.
     */
    private class ScriptHandler {
    	private ExtendedSequenceRunner sequenceRunner = new ExtendedSequenceRunner();
    	
    	public ScriptHandler(SequenceOfSteps steps, IProtocolPartTransmitter transmitter, ITelegramRepository telegramRepos) 
    	{
    		sequenceRunner.setTransmitter(transmitter);
    		sequenceRunner.setTelegramRepos(telegramRepos);
    		sequenceRunner.addSequenceRunEventListener(new sequenceEventListener());
    		sequenceRunner.setSequence(steps);
    	}
    	
    	public boolean run(boolean doLoop) {
    		sequenceRunner.setDoLoop(doLoop);
    		return sequenceRunner.run();
    	}

    	public void terminate() {
    		// The runner is killed before the handler is removed from its group; a second call
    		// finds the handler already gone from the map.
    		sequenceRunner.kill();
    		complete(this);
    	}
    	
    	public ExtendedSequenceRunner getSequenceRunner() {
    		return sequenceRunner;
    	}
    	
    	class sequenceEventListener implements ISequenceRunner.SequenceRunEventListener {
        	
    		@Override
    		public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
    			// Aborted, failed and timed-out runs always end the handler. A completed run ends
    			// it only when not looping, so a looping script stays registered until it is
    			// terminated.
    			switch (event) {
    	    		case Aborted:
    	    		case Failed:
    	    		case TimedOut:
    	    			terminate();
    	    			break;
    	    		case Completed:
    	    			if (!sequenceRunner.isDoLoop()) terminate();
    	    			break;
    	    			
    	    		default:
    	    			break;
    				}
    		}
    	}
    }


}
