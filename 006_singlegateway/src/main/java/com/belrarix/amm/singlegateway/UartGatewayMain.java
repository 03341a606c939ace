/*
 * Starts a UART gateway from the command line. The options give a COM port, baud rate and framing
 * mode, plus either a local SingleGatewayServer or a remote server proxy. The connection manager
 * and the proxy are then handed to one UartGatewayMain. start() runs run() on its own thread,
 * which starts the connection manager before the proxy, tells an optional startup listener the
 * outcome, then checks the proxy once a second until it stops or stop() clears the run flag.
 * stop() is reached from run(), start() and a JVM shutdown hook, so it can run more than once.
 */
package com.belrarix.amm.singlegateway;

import com.belrarix.amm.singlegateway.interfaces.IGatewayStartupListener;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.uartconnection.UartConnectionManager;
import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;

import java.net.UnknownHostException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry class for the UART Gateway. 
 * This class takes care of intializing both the UartConnectionManager and the SingleGatewayProxy
 */
public class UartGatewayMain implements Runnable
{

	private static Logger log = LoggerFactory.getLogger(UartGatewayMain.class);
	private ISingleGatewayProxy     myUartProxy = null;
	private UartConnectionManager   myUartConnectionManager = null;
	private IGatewayStartupListener myStartupListener = null;
	private Thread                  myThread = null;
	/**
	 * Loop flag for run(): it becomes true only after both components started, and stop() clears
	 * it so the loop ends at its next check.
	 */
	private boolean run;
	
	/**
	 * Creates an UartGatewayMain using an existing UartConnectionManager and an existing GatewayServerProxy
	 * 
	 * @param myUartConnectionManager
	 * @param myUartProxy
	 */
	public UartGatewayMain(UartConnectionManager myUartConnectionManager, ISingleGatewayProxy myUartProxy)
	{
		this.myUartConnectionManager = myUartConnectionManager;
		this.myUartProxy = myUartProxy;
	}
	
	/**
	 * Same as the two-argument constructor, plus a listener told once, from run(), whether startup
	 * succeeded.
	 */
	public UartGatewayMain(UartConnectionManager myUartConnectionManager, ISingleGatewayProxy myUartProxy, IGatewayStartupListener myStartupListener)
	{
		this(myUartConnectionManager, myUartProxy);
		this.myStartupListener = myStartupListener;
	}

	
	public UartConnectionManager getUartConnectionManager() {
		return myUartConnectionManager;
	}


	public ISingleGatewayProxy getUartProxy() {
		return myUartProxy;
	}
	
	
	/**
	 * Used to start the UartGatewayMain
	 * To run the UartGatewayMain the parameter -com is mandatory
	 * 
	 * @param args
	 */
	public static void main(String[] args) 
	{
		Options options = initOptions();
		// parseOptions returns null after printing help or an error, and main then exits without
		// starting anything.
		final UartGatewayMain myMain = parseOptions(args, options);
		if(myMain==null)
		{
			log.debug("Failed starting UartGatewayMain");
			return;
		}
		

		myMain.start();
		// The hook is registered after start() so that a normal JVM shutdown, such as Ctrl+C,
		// stops the proxy and the UART connection.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				myMain.stop();
			}
		}));

		//run forever
		while(true)
		{
			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) 
			{
				log.debug("Main() interrupted from sleep");
			} 
		}

	}


	private static UartGatewayMain parseOptions(String[] args, Options options) {
		String com = null;
		// Defaults used when an option is absent: 9600 baud, StxLenEtx framing, ACK enabled,
		// listener port -1 and remote port 0, all passed unchanged to the constructors below.
		int baudrate = 9600;
		String remoteServer = null;
		int remoteServerPort = 0;
		UartFramingMode framingMode = UartFramingMode.StxLenEtx;
		String temp = null;
		boolean disableAck = false;
		int listenerport = -1;
		
		//Parse arguments
		CommandLineParser parser = new GnuParser();
		try 
		{
			CommandLine l = parser.parse(options, args);

			// A missing -com prints the usage text exactly as -help does.
			if(l.hasOption("help") || !l.hasOption("com")){
				HelpFormatter f = new HelpFormatter();
				f.printHelp("UartGateway", options);
				return null;
			}

			if(!l.hasOption("com"))
			{
				System.err.println("Error: No COM port set");
				return null;
			}
			com = l.getOptionValue("com");
			
			
			if(l.hasOption("baudrate"))
			{
				temp = l.getOptionValue("baudrate");
				// A non-numeric value such as -baudrate fast throws NumberFormatException, which
				// is caught below to print usage and return null.
				baudrate = Integer.valueOf(temp);
			}
			
			if(l.hasOption("listenerport"))
			{
				temp = l.getOptionValue("listenerport");
				listenerport = Integer.valueOf(temp);
			}
			
			if(l.hasOption("remoteServer"))
			{
			    remoteServer = l.getOptionValue("remoteServer");
			}
			
			
			if(l.hasOption("remoteServerPort"))
			{
				temp = l.getOptionValue("remoteServerPort");
				remoteServerPort = Integer.valueOf(temp);				
			}
			
			
			if(l.hasOption("framingmode"))
			{
				temp = l.getOptionValue("framingmode");
				try
				{
					// valueOf needs the exact constant name; an unknown name only prints a
					// warning, framingMode keeps StxLenEtx and parsing continues.
					framingMode = UartFramingMode.valueOf(temp);
				}catch(Exception e)
				{
					System.err.println("Error: Invalid framingmode option. Using default: StxLenEtx.");
					
				}
			}
			
			if(l.hasOption("disableAck"))
			{
				disableAck = true;
			}
			
			
		} 
		catch (ParseException e) 
		{
			
			
			log.warn("Parsing failed.  Reason: "+e.getMessage());
			System.err.println("Parsing failed.  Reason: "+e.getMessage());
			return null;
		}
		catch (NumberFormatException e)
		{
			System.err.println("Parsing failed.  Reason: "+e.getMessage());
			HelpFormatter f = new HelpFormatter();
			f.printHelp("UartGateway", options);
			return null;
		}
	
		ISingleGatewayProxy proxy =null;
		//if remoteServer is null, run server locally
		if(remoteServer==null)
		{
		   // Without -remoteServer a local server is built on listenerport; with it,
		   // remoteServerPort is used and -listenerport has no effect.
		   proxy =  new SingleGatewayServer(listenerport, 0, ConnectionAddressFormat.Win32_COMport, com);
		  
		}else
		{
		   try {
		         proxy = new SingleGatewayRemoteServerProxy(remoteServer, remoteServerPort);
		   }catch (UnknownHostException e) 
		   {
			 System.err.println("Failed parsing unknow server host:" + e.getMessage());
			 return null;
		   } 
		}
		
		// The same proxy instance goes to the connection manager and to UartGatewayMain, so both
		// work on one proxy.
		UartConnectionManager connection = new UartConnectionManager(com, baudrate, framingMode, disableAck, proxy);
		UartGatewayMain myMain =  new UartGatewayMain(connection, proxy);
		return myMain;  
	}


	@SuppressWarnings("static-access")
	private static Options initOptions() {
		Option help         = new Option( "help", "print this message" );

		// OptionBuilder keeps static state between calls, so each withArgName, hasArg and
		// withDescription group must end with create() before the next option begins.
		OptionBuilder.withArgName( "address" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("use given remote server address " +
				         "(if left blank Single Gateway Server is run)" );
		Option remoteServer = OptionBuilder.create( "remoteServer" );
		
		OptionBuilder.withArgName( "port" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "use given server port " +
				 " (if left blank Single Gateway Server is run)" );
		Option remoteServerPort = OptionBuilder.create( "remoteServerPort" );
		
		
		OptionBuilder.withArgName( "listener" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Single Gateway Server will listen on this port" );
		Option listenerport         = OptionBuilder.create( "listenerport" );	
		
		OptionBuilder.withArgName( "port" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "use given com port" );
		Option com         = OptionBuilder.create( "com" );

		OptionBuilder.withArgName( "baud" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "use given baud rate" );
		Option baudrate    = OptionBuilder.create( "baudrate" );

		OptionBuilder.withArgName( "framingmode" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "use given framingmode\n valid modes: "+UartFramingMode.listModes() );
		Option framingmode = OptionBuilder.create( "framingmode");
		
		// Takes no argument; its mere presence sets disableAck.
		Option disableAck  = new Option("disableAck", "used to disable ACK in ExtKMP framingMode");
		
		Options options = new Options();
		options.addOption(help);
		options.addOption(remoteServer);
		options.addOption(listenerport);
		options.addOption(remoteServerPort);
		options.addOption(com);
		options.addOption(baudrate);
		options.addOption(framingmode);
		options.addOption(disableAck);
		return options;
	}

	/**
	 * Starts the UartGatewayMain as a separate thread
	 */
	public void start()
	{
		// A second start() stops the current run and waits for the old thread to end, except when
		// called from that thread, where join would wait on itself forever.
		if(myThread!=null)
		{
			log.info("Thread already running! Killing thread before starting again");
			Thread oldThread = myThread;
			stop();
			if(oldThread!=Thread.currentThread())
			{
				try 
				{
					oldThread.join();
				} catch (InterruptedException e) 
				{
					// Restores the interrupt flag instead of dropping it; a new thread is still
					// started.
					Thread.currentThread().interrupt();
				}
			}
		}
		
		myThread = new Thread(this, "UartGatewayMain");
		myThread.start();
	}
	
	
	
	@Override
	public void run() 
	{
		
		boolean ok = true;
		log.info("Running UART Gateway Main");
		// Null components skip both starts, but the listener still hears false and run() still
		// falls through to stop().
		if(myUartConnectionManager==null || myUartProxy==null)
		{
			log.error("Cannot run when myUartConnectionManager or myUartProxy is null");
			ok = false;
		}
		// The proxy is started only if the connection manager started; any failure leaves run
		// false so the loop below is skipped.
		if(ok && !myUartConnectionManager.startUartGatewayConnectionManager(true))
		{
			log.warn("Failed starting UART Connection Manager");
			ok = false;
		}
		
		if(ok && !myUartProxy.start())
		{
			log.warn("Failed starting UART proxy");
			ok = false;
		}

		run = ok;
		if(myStartupListener!=null)
		{
			myStartupListener.gatewayStarted(ok);
		}
		
		while(run)
		{
			// When the proxy reports it is no longer running, the whole gateway shuts down.
			if(myUartProxy!=null && myUartProxy.isRunning())
			{
				try 
				{
					Thread.sleep(1000);
				} catch (InterruptedException e) 
				{
					// An interrupt from stop() only ends the sleep; the loop then exits because
					// run is false.
					log.debug("UartGatewayMain interrupted from sleep");
				} 
			}
			else
			{
				log.info("Uart Proxy is not running. Stopping entire Uart Gateway Main");
				break;
			}
			
		}
		

		// Reached on every exit path, including a failed startup, so a manager that started before
		// the proxy failed is stopped again.
		stop();		
		

		log.info("Stopping UART Gateway Main");
	}

	
	/**
	 * Stops the UartGatewayMain
	 */
	public void stop()
	{
		if(myUartProxy!=null)
		    myUartProxy.stop();
		
		if(myUartConnectionManager!=null)
		   myUartConnectionManager.stopUartConnectionManager();
		
		run = false;
		// Called at the end of run(), the thread is still alive, so it interrupts itself and
		// myThread becomes null; a dead thread leaves myThread set, which start() then treats as
		// an earlier run.
		if(myThread!=null && myThread.isAlive())
		{
			myThread.interrupt();
			myThread=null;
		}
		log.info("Stopping UART Gateway");
	}


	/**
	 * Returns true is UartGatewayMain is running, otherwise false
	 * @return true if the gateway thread is alive
	 */
	public boolean isRunning() 
	{
		
		// Checks the thread, not the run flag, so it is already true during startup and false as
		// soon as stop() clears myThread.
		if(myThread!=null)
		{
			return myThread.isAlive();
		}
		else
		{
			return false;
		}
	}

	/**
	 *Returns true if the UartConnectionManager is running, otherwise false
	 * @return true if the UART connection is running
	 */
	public boolean isUartConnectionRunning() {
		if(myUartConnectionManager!=null)
		{
			return myUartConnectionManager.isUartConnectionRunning();
		}
		return false;
	}


}
