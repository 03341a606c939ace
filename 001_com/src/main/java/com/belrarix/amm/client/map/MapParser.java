/*
 * Reads a map file line by line through a small state machine and builds a FreescaleMap of
 * modules, each holding its procedure and variable entries. The program name must appear within
 * the first five lines. Parsing then skips to the object-allocation section and walks each
 * module's procedure and variable lists. It stops at the first empty line in a variable list or at
 * end of file, and the reader is closed in every case.
 */
package com.belrarix.amm.client.map;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Parser for Freescale map files
 *
 */
public class MapParser
{
	private enum States {ProgramName, SearchForObjectAlloc, SearchForModule, Module, Procedure, Variables, Finish};
	
	public static FreescaleMap Parse(String filename) throws FileNotFoundException, IOException
	{
		States state = States.ProgramName;
		FreescaleMap ret = new FreescaleMap();
		Module currentmodule = new Module();
		int lineNumber = 0;
		
		File file = new File(filename);
		BufferedReader br = new BufferedReader(new FileReader(file));
		try
		{
			String line = null;
			
			// Reaching Finish ends the loop before another line is read.
			while ((line = br.readLine()) != null && state != States.Finish)
			{
				lineNumber++;
				
				switch (state)
				{
				case ProgramName:
					if (lineNumber > 5)
					{
						throw new IOException("Not a valid Map file");
					}
					if (line.startsWith("PROGRAM "))
					{
						ret.setProgram(getProgramName(line));
						state = States.SearchForObjectAlloc;
					}
					break;
				case SearchForObjectAlloc:	
					if (line.equals("OBJECT-ALLOCATION SECTION"))
					{
						state = States.SearchForModule;
					}
					break;
				case SearchForModule:
					if (line.startsWith("MODULE:"))
					{
						state = States.Module;
						// Re-read the module line in the Module state
						br.reset();
					}
					break;
				case Module:
					if (line.startsWith("MODULE:"))
					{
						currentmodule = new Module();
						currentmodule.setName(getModuleName(line));
						ret.addModule(currentmodule);
					}
					
					if (line.startsWith("- PROCEDURES:"))
					{
						state = States.Procedure;
					}
					
					break;
				case Procedure:
					// Every line up to "- VARIABLES:" is parsed as a memory entry, so a line of
					// another shape makes getMemoryEntry throw.
					if (line.startsWith("- VARIABLES:"))
					{
						state = States.Variables;
					}
					else
					{
						MemoryEntry entry = getMemoryEntry(line);
						currentmodule.addProcedure(entry);
					}
					break;
					
				case Variables:
					if (line.isEmpty())
					{
						state = States.Finish;
					}
					else if (line.startsWith("MODULE:"))
					{
						state = States.Module;
						br.reset();
					}
					else if (line.startsWith("- LABELS:"))
					{
						// "- LABELS:" sends the parser back to look for the next module header.
						state = States.SearchForModule;
					}
					else
					{
						currentmodule.addVariable(getMemoryEntry(line));
					}
					
					break;
					
				}
				// Marking after each line puts the mark at the start of the next line, so a reset
				// in the following iteration goes back and re-reads that line. 512 is the
				// read-ahead limit for the mark.
				br.mark(512);
			}
			
			while ((line = br.readLine()) != null && !line.startsWith("MODULE:"))
				;
			
			return ret;
		}
		finally
		{
			br.close();
		}
	}
	
	/**
	 * Example: "MODULE: -- C:\src\main.c.o (main.c)" gives "main.c.o". The path is taken as the
	 * text after the first "--", so a '-' inside the path is kept.
	 */
	private static String getModuleName(String line)
	{
		String name = "";
		
		// Removing all whitespace first means any spaces inside a path are dropped from the
		// result.
		name = StringUtils.deleteWhitespace(line);
		name = StringUtils.substringAfter(name, "--");
		name = StringUtils.split(name, "(")[0];
		String[] temp = StringUtils.split(name, "\\");
		name = temp[temp.length - 1];
		
		return name;
	}
	
	private static String getProgramName(String line)
	{
		String name = "";
		
		// Takes the text between the first pair of double quotes and keeps its last
		// backslash-separated part, so PROGRAM "C:\bin\app.abs" gives "app.abs".
		name = StringUtils.split(line, "\"")[1];

		String[] temp = StringUtils.split(name, "\\");
		name = temp[temp.length - 1];
		
		return name;
	}
	
	
	/**
	 * Splits on whitespace and reads the name, hex address, hex size and section from fields 0, 1,
	 * 2 and 5. For "main 8000 1A x y .text" the address is 32768 and the size is 26. Fewer than
	 * six fields, or a number that is not hex, throws.
	 */
	private static MemoryEntry getMemoryEntry(String line)
	{
		int itx_name = 0;
		int itx_address = 1;
		int itx_size = 2;
		int itx_section = 5;
		String[] temp;
		
		
		MemoryEntry ret = new MemoryEntry();
		
		temp = StringUtils.split(line);
		
		ret.setName(temp[itx_name]);
		int address = Integer.parseInt(temp[itx_address], 16);
		ret.setAddress(address);
		int size = Integer.parseInt(temp[itx_size], 16);
		ret.setSize(size);
		ret.setSection(temp[itx_section]);
			
		return ret;
	}
}
