/*
 * Builds an atomic model from a sectioned text description: the File and line-list constructors
 * both go through readFile, which clears every collection and feeds each line, in order, to
 * treatLine. treatLine watches for bracketed section headers and sends every other line to the
 * handler for the current section, filling parameters, ports, states, time advances, output
 * functions and internal and external transitions. Braced blocks are parsed by a small state
 * machine whose brace count, indentation baseline and open-block flags are fields shared across
 * handlers, so lines must arrive in file order. The File and String constructors bind an
 * AtomicDEVSPersistence that save() delegates to.
 */
package fennorex.thesis.uantwerp.model;

import java.io.File;
import java.util.ArrayList;

import fennorex.thesis.uantwerp.model.persistence.AtomicDEVSPersistence;

/**
 * The name field is inherited from DEVS; each constructor sets a default that a [name] header line
 * overwrites.
 */
public class AtomicDEVS extends DEVS{

	private ArrayList<String> parameters;
	private ArrayList<String> ports;
	private ArrayList<String> states;
	/**
	 * Each inner list is one time-advance block: element 0 is the state name taken from before the
	 * colon, and every later element is one body line with its indentation rebased to the block's
	 * first body line.
	 */
	private ArrayList<ArrayList<String>> TAs;
	/**
	 * Same layout as TAs, filled from the output function section.
	 */
	private ArrayList<ArrayList<String>> OFs;
	/**
	 * A flat sequence of entries, not one list per transition: either a one-element list holding a
	 * raw from_state or to_state line, or a list headed by the word condition or action followed
	 * by its body lines, in file order.
	 */
	private ArrayList<ArrayList<String>> ITs;
	/**
	 * Same entry layout as ITs, filled from the external transition section.
	 */
	private ArrayList<ArrayList<String>> ETs;
	
	private boolean isRoot;
	/**
	 * 0 until the first recognised header, so earlier lines are dropped; 1 to 7 follow the header
	 * order tested in treatLine.
	 */
	private int type; // section of the file currently being read
	/**
	 * 1 while a time-advance block is open and lines are body text, 0 when the next non-blank line
	 * must open a new 'state: {' block.
	 */
	private int ta_number;
	/**
	 * Same role as ta_number for output function blocks.
	 */
	private int of_number;
	private int it_number;
	private int et_number;
	/**
	 * Set by the File and String constructors only; the line-list constructor does not assign it.
	 */
	private AtomicDEVSPersistence persistence;
	/**
	 * Tab count treated as zero indentation for the open block; Integer.MAX_VALUE means no body
	 * line has been seen yet, and the first one then fixes it. Shared by all block handlers.
	 */
	int lowestnumbertabs;
	/**
	 * Running count of '{' minus '}' since the open block's header line; the block closes when it
	 * returns to 0.
	 */
	int numberaccolades;
	/**
	 * True while a condition body is open. Shared by the internal and external transition handlers
	 * and reset only by readFile, so a header line does not clear it.
	 */
	private boolean readingCondition;
	private boolean readingAction;
	
	
	/**
	 * Binds persistence to the same File before parsing, so save() later targets the file the
	 * model was read from.
	 */
	public AtomicDEVS(File file) {
		name = "new AtomicDEVS";
		parameters = new ArrayList<String>();
		ports = new ArrayList<String>();
		states = new ArrayList<String>();
		TAs = new ArrayList<ArrayList<String>>();
		OFs = new ArrayList<ArrayList<String>>();
		ITs = new ArrayList<ArrayList<String>>();
		ETs = new ArrayList<ArrayList<String>>();
		persistence = new AtomicDEVSPersistence(file, this);
		readFile(file);
	}
	
	/**
	 * Parses lines already held in memory; no persistence object is bound here.
	 */
	public AtomicDEVS(ArrayList<String> file) {
		name = "new AtomicDEVS";
		parameters = new ArrayList<String>();
		ports = new ArrayList<String>();
		states = new ArrayList<String>();
		TAs = new ArrayList<ArrayList<String>>();
		OFs = new ArrayList<ArrayList<String>>();
		ITs = new ArrayList<ArrayList<String>>();
		ETs = new ArrayList<ArrayList<String>>();
		readFile(file);
	}
	/**
	 * Binds persistence to the path but parses nothing, so the collections stay empty and the name
	 * keeps its default.
	 */
	public AtomicDEVS(String location) {
		name = "new AtomicDEVS";
		parameters = new ArrayList<String>();
		ports = new ArrayList<String>();
		states = new ArrayList<String>();
		TAs = new ArrayList<ArrayList<String>>();
		OFs = new ArrayList<ArrayList<String>>();
		ITs = new ArrayList<ArrayList<String>>();
		ETs = new ArrayList<ArrayList<String>>();
		persistence = new AtomicDEVSPersistence(new File(location), this);
	}

	public void setRoot(boolean root) {
		isRoot = root;
	}
	
	
	/**
	 * Resets all parse state first, so the counters and flags from an earlier parse cannot leak
	 * in; when Project.readFromFile returns null the model is left with empty collections.
	 */
	private void readFile(File file) {
		// everything after the TA should be concatenated, until another '{' is found (and succeeeded with the same number of accolades)
		type = 0;
		of_number = 0;
		ta_number = 0;
		it_number = 0;
		et_number = 0;
		
		parameters.clear();
		ports.clear();
		states.clear();
		TAs.clear();
		OFs.clear();
		ITs.clear();
		ETs.clear();
		
		readingCondition = false;
		readingAction = false;
		
		ArrayList<String> lines = Project.readFromFile(file);
		if(lines == null) {
			return;
		}
		for(int i=0; i<lines.size(); i++) {
			treatLine(lines.get(i));
		}
	}
	
	/**
	 * Same reset and line loop as the File overload; the reset happens before the null check, so a
	 * null list still leaves everything cleared.
	 */
	private void readFile(ArrayList<String> file) {
		// everything after the TA should be concatenated, until another '{' is found (and succeeeded with the same number of accolades)
		type = 0;
		of_number = 0;
		ta_number = 0;
		it_number = 0;
		et_number = 0;
		
		parameters.clear();
		ports.clear();
		states.clear();
		TAs.clear();
		OFs.clear();
		ITs.clear();
		ETs.clear();
		
		readingCondition = false;
		readingAction = false;
		
		if(file == null) {
			return;
		}
		for(int i=0; i<file.size(); i++) {
			treatLine(file.get(i));
		}
	}
	
	/**
	 * Header tests run before the section dispatch, so a header line is never stored as content.
	 * They also fire inside an open block: the section switches while ta_number, of_number and the
	 * reading flags keep their values.
	 */
	private void treatLine(String line) {
		// Tested first and matched by prefix; the name is the trimmed text between the first '='
		// and the last ']', e.g. '[name = Generator]' gives 'Generator'.
		if(line.contains("[name")) {
			name = line.substring(line.indexOf("=")+1, line.lastIndexOf("]")).trim();
			return;
		} else if(line.contains("[state parameters]")) {
			type = 1;
			return;
		} else if(line.contains("[ports]")) {
			type = 2;
			return;
		} else if(line.contains("[states]")) {
			type = 3;
			return;
		} else if(line.contains("[time advance]")) {
			type = 4;
			return;
		} else if(line.contains("[output function]")) {
			type = 5;
			return;
		} else if(line.contains("[internal transition]")) {
			type = 6;
			return;
		} else if(line.contains("[external transition")) {
			type = 7;
			return;
		}
		switch(type) {
		case 1:
			handleStateParameters(line);
			break;
		case 2:
			handlePort(line);
			break;
		case 3:
			handleStates(line);
			break;
		case 4:
			handleTA(line);
			break;
		case 5:
			handleOF(line);
			break;
		case 6:
			handleIT(line);
			break;
		case 7:
			handleET(line);
			break;
		// Type 0, before any recognised header: the line is ignored.
		default:
			return;
		}
	}

	/**
	 * Each non-blank line is stored trimmed as one entry, in file order, with duplicates kept;
	 * handlePort and handleStates follow the same rule.
	 */
	private void handleStateParameters(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		parameters.add(line.trim());
	}
	
	private void handlePort(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		ports.add(line.trim());
	}
	
	private void handleStates(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		states.add(line.trim());
	}
	
	// number of occurrences of a single-character needle
	private int count(String s, String p) {
		// Removes every occurrence and compares lengths, e.g. two tabs followed by 'x {' gives 5 -
		// 3 = 2; a longer needle would give its length times the number of occurrences.
		return (s.length() - s.replace(p, "").length());
	}
	
	/**
	 * Two-state machine on ta_number: at 0 a non-blank line opens a block named by the text before
	 * its first ':', at 1 lines are appended as body until the braces balance. Example: 'passive:
	 * { INFINITY }' opens and closes on one line and yields [passive, 'INFINITY '], the trailing
	 * space left where the '}' was cut.
	 */
	private void handleTA(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		if(ta_number == 0) {
			// The line must contain ':'; the state name is the trimmed text before the first one.
			String state = line.substring(0, line.indexOf(":")).trim();
			if(state == null) {	
				return;
			} else {
				// Reset so the first body line can set the baseline.
				lowestnumbertabs = Integer.MAX_VALUE;
				ta_number = 1;
				TAs.add(new ArrayList<String>());
				TAs.get(TAs.size()-1).add(state);
				// The balance counts every brace on the header line, including any in an inline
				// body.
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				
				// True when the first '{' is the last character of the trimmed line; the body then
				// starts on the next line and the block stays open.
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after TA
					return;
				} else {
					// Inline body after '{': the baseline is the tab count of the whole header
					// line when the body part contains a tab, otherwise 0, and that many tabs are
					// put back in front of the inline text.
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					// When the braces already balance, the last '}' is cut by reversing the text,
					// removing the first '}' and reversing back.
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					TAs.get(TAs.size()-1).add(adder);
					if(numberaccolades == 0) {
						ta_number = 0; // everything in one line
					} 
				}
			}
		} else {
			// The balance is updated before deciding whether this line closes the block.
			numberaccolades += count(line, "{");
			numberaccolades -= count(line, "}");
			
			// After a bare '{' header, the first body line fixes the baseline at its own tab
			// count, so its text is stored without leading tabs.
			if(lowestnumbertabs == Integer.MAX_VALUE) {
				lowestnumbertabs = count(line, "\t");
			}
			if(line.trim().length() != 0) {
				if(numberaccolades != 0) {
					// Tabs are counted anywhere in the line, not only leading ones; the surplus
					// over the baseline becomes leading tabs, e.g. baseline 2 and a line with 3
					// tabs gives one. A negative difference adds none because the loop does not
					// run.
					int tabcount = count(line, "\t") - lowestnumbertabs;
					String adder = "";
					for(int i=0; i<tabcount; i++) {
						adder += "\t";
					}
					adder += line.trim();
					TAs.get(TAs.size()-1).add(adder);
				} else {
					// The balancing line closes the block and keeps only the text before its last
					// '}', so a line holding just '}' adds an empty string to the entry.
					ta_number = 0;
					int tabcount = count(line, "\t") - lowestnumbertabs;
					String adder = "";
					for(int i=0; i<tabcount; i++) {
						adder += "\t";
					}
					adder +=  line.substring(0, line.lastIndexOf("}")).trim();
					TAs.get(TAs.size()-1).add(adder);
				}
			}
		}
	}
	
	/**
	 * Same block parser as handleTA, driven by of_number and writing into OFs; numberaccolades and
	 * lowestnumbertabs are the same fields handleTA uses.
	 */
	private void handleOF(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		if(of_number == 0) {
			// As in handleTA, the state name is the trimmed text before the first ':'.
			String state = line.substring(0, line.indexOf(":")).trim();
			if(state == null) {	
				return;
			} else {
				lowestnumbertabs = Integer.MAX_VALUE;
				of_number = 1;
				OFs.add(new ArrayList<String>());
				OFs.get(OFs.size()-1).add(state);
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after OF
					return;
				} else {
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					// A one-line block loses its final '}' through the same reverse, replace and
					// reverse steps.
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					OFs.get(OFs.size()-1).add(adder);
					if(numberaccolades == 0) {
						of_number = 0; // everything in one line
					} 
				}
			}
		} else {
			numberaccolades += count(line, "{");
			numberaccolades -= count(line, "}");
			
			// Same baseline rule: the first body line after a bare '{' sets it.
			if(lowestnumbertabs == Integer.MAX_VALUE) {
				lowestnumbertabs = count(line, "\t");
			}
			if(line.trim().length() != 0) {
				if(numberaccolades != 0) {
					int tabcount = count(line, "\t") - lowestnumbertabs;
					String adder = "";
					for(int i=0; i<tabcount; i++) {
						adder += "\t";
					}
					adder += line.trim();
					OFs.get(OFs.size()-1).add(adder);
				} else {
					of_number = 0;
					int tabcount = count(line, "\t") - lowestnumbertabs;
					String adder = "";
					for(int i=0; i<tabcount; i++) {
						adder += "\t";
					}
					// Only the text before the last '}' survives on the closing line.
					adder +=  line.substring(0, line.lastIndexOf("}")).trim();
					OFs.get(OFs.size()-1).add(adder);
				}
			}
		}
	}

	/**
	 * Outside a block a line is classified by substring test in the order from_state or to_state,
	 * condition, action; anything else is dropped. Inside a condition or action block lines skip
	 * classification and are appended to that block until its braces balance, using the same
	 * indentation rules as handleTA.
	 */
	private void handleIT(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		if(!readingCondition && !readingAction) {
			// The raw, untrimmed line becomes a one-element entry; a line containing both words
			// still yields a single entry.
			if(line.contains("from_state")|| line.contains("to_state")) {
				ITs.add(new ArrayList<String>());
				ITs.get(ITs.size()-1).add(line);
			} else if(line.contains("condition")) {
				ITs.add(new ArrayList<String>());
				ITs.get(ITs.size()-1).add("condition");
				// From here until the braces balance, lines bypass classification, so a body line
				// mentioning from_state is still stored as condition text.
				readingCondition = true;
				lowestnumbertabs = Integer.MAX_VALUE;
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after condition
					return;
				} else {
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					// Scans back for the newest entry headed 'condition', which is the one just
					// added.
					for(int i=ITs.size() -1; i>=0; i--) {
						if(ITs.get(i).get(0).equals("condition")) {
							ITs.get(i).add(adder);
							break;
						}
					}
					if(numberaccolades == 0) {
						readingCondition = false; // everything in one line
					} 
				}
			} else if(line.contains("action")) {
				// Action blocks use the same brace and indentation handling as condition blocks.
				readingAction = true;
				ITs.add(new ArrayList<String>());
				ITs.get(ITs.size()-1).add("action");
				lowestnumbertabs = Integer.MAX_VALUE;
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after action
					return;
				} else {
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					for(int i=ITs.size() -1; i>=0; i--) {
						if(ITs.get(i).get(0).equals("action")) {
							ITs.get(i).add(adder);
							break;
						}
					}
					if(numberaccolades == 0) {
						readingAction = false; // everything in one line
					} 
				}
			}
		} else {
			// The block-opening branches set one flag at a time, so the else branch below handles
			// an open action block.
			if(readingCondition) {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				// Clearing the flag here already ends the block; the code below still stores the
				// closing line's text.
				if(numberaccolades == 0) {
					readingCondition = false;
				}
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(int i=ITs.size() -1; i>=0; i--) {
							if(ITs.get(i).get(0).equals("condition")) {
								ITs.get(i).add(adder);
								break;
							}
						}
					} else {
						readingCondition = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						// Text before the last '}' is kept, so 'x > 0 }' contributes 'x > 0' and a
						// lone '}' an empty string.
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(int i=ITs.size() -1; i>=0; i--) {
							if(ITs.get(i).get(0).equals("condition")) {
								ITs.get(i).add(adder);
								break;
							}
						}
					}
				}
			} else {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				if(numberaccolades == 0) {
					// Mirrors the condition branch for action bodies, appending to the newest
					// entry headed 'action'.
					readingAction = false;
				}
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(int i=ITs.size() -1; i>=0; i--) {
							if(ITs.get(i).get(0).equals("action")) {
								ITs.get(i).add(adder);
								break;
							}
						}
					} else {
						readingAction = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(int i=ITs.size() -1; i>=0; i--) {
							if(ITs.get(i).get(0).equals("action")) {
								ITs.get(i).add(adder);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private void handleIT2(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		if(!readingCondition && !readingAction) {
			if(line.contains("from_state") || line.contains("to_state")) {
				ITs.add(new ArrayList<String>());
				ITs.get(ITs.size()-1).add(line);
			} else {
				if(line.contains("condition")) {
					ITs.add(new ArrayList<String>());
					ITs.get(ITs.size()-1).add("condition");
					readingCondition = true;
					lowestnumbertabs = Integer.MAX_VALUE;
					numberaccolades = count(line, "{");
					numberaccolades -= count(line, "}");
					if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after condition
						return;
					} else {
						if(line.substring(line.indexOf("{")+1).contains("\t")) {
							lowestnumbertabs = count(line, "\t");
						} else {
							lowestnumbertabs = 0;
						}
						String adder = "";
						for(int i=0; i<lowestnumbertabs; i++) {
							adder+="\t";
						}
						adder += line.substring(line.indexOf("{") +1).trim();
						if(numberaccolades == 0) {
							String adderRE = new StringBuilder(adder).reverse().toString();
							adderRE = adderRE.replaceFirst("}", "");
							adder = new StringBuilder(adderRE).reverse().toString();
						}
						for(ArrayList<String> ar : ITs) {
							if(ar.get(0).equals("condition")) {
								ar.add(adder);
							}
						}
						if(numberaccolades == 0) {
							readingCondition = false; // everything in one line
						} 
					}
				} else {
					if(line.contains("action")) {
						readingAction = true;
						ITs.add(new ArrayList<String>());
						ITs.get(ITs.size()-1).add("action");
						lowestnumbertabs = Integer.MAX_VALUE;
						numberaccolades = count(line, "{");
						numberaccolades -= count(line, "}");
						if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after action
							return;
						} else {
							if(line.substring(line.indexOf("{")+1).contains("\t")) {
								lowestnumbertabs = count(line, "\t");
							} else {
								lowestnumbertabs = 0;
							}
							String adder = "";
							for(int i=0; i<lowestnumbertabs; i++) {
								adder+="\t";
							}
							adder += line.substring(line.indexOf("{") +1).trim();
							for(ArrayList<String> ar : ITs) {
								if(ar.get(0).equals("action")) {
									ar.add(adder);
								}
							}
							if(numberaccolades == 0) {
								readingAction = false; // everything in one line
							} 
						}
					}
				}
			}
		} else {
			if(readingCondition) {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				if(numberaccolades == 0) {
					readingCondition = false;
				}
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(ArrayList<String> ar2 : ITs) {
							if(ar2.get(0).equals("condition")) {
								ar2.add(adder);
							}
						}
						
					} else {
						readingCondition = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(ArrayList<String> ar2 : ITs) {
							if(ar2.get(0).equals("condition")) {
								ar2.add(adder);
							}
						}
						
					}
				}
			} else {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				if(numberaccolades == 0) {
					readingAction = false;
				}
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(ArrayList<String> ar2 : ITs) {
							if(ar2.get(0).equals("action")) {
								ar2.add(adder);
							}
						}
						
					} else {
						readingAction = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(ArrayList<String> ar2 : ITs) {
							if(ar2.get(0).equals("action")) {
								ar2.add(adder);
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Same classification and block parsing as handleIT, writing entries into ETs; the reading
	 * flags, brace counter and baseline are the same fields handleIT uses.
	 */
	private void handleET(String line) {
		if(line.trim().length() == 0) {
			return;
		}
		if(!readingCondition && !readingAction) {
			if(line.contains("from_state")|| line.contains("to_state")) {
				ETs.add(new ArrayList<String>());
				ETs.get(ETs.size()-1).add(line);
			} else if(line.contains("condition")) {
				ETs.add(new ArrayList<String>());
				ETs.get(ETs.size()-1).add("condition");
				readingCondition = true;
				lowestnumbertabs = Integer.MAX_VALUE;
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after condition
					return;
				} else {
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					// The backward scan finds the newest 'condition' head in ETs, the entry added
					// just above.
					for(int i=ETs.size() -1; i>=0; i--) {
						if(ETs.get(i).get(0).equals("condition")) {
							ETs.get(i).add(adder);
							break;
						}
					}
					if(numberaccolades == 0) {
						readingCondition = false; // everything in one line
					} 
				}
			} else if(line.contains("action")) {
				readingAction = true;
				ETs.add(new ArrayList<String>());
				ETs.get(ETs.size()-1).add("action");
				lowestnumbertabs = Integer.MAX_VALUE;
				numberaccolades = count(line, "{");
				numberaccolades -= count(line, "}");
				if(line.trim().indexOf("{") == line.trim().length()-1 ) { // only { after action
					return;
				} else {
					if(line.substring(line.indexOf("{")+1).contains("\t")) {
						lowestnumbertabs = count(line, "\t");
					} else {
						lowestnumbertabs = 0;
					}
					String adder = "";
					for(int i=0; i<lowestnumbertabs; i++) {
						adder+="\t";
					}
					adder += line.substring(line.indexOf("{") +1).trim();
					if(numberaccolades == 0) {
						String adderRE = new StringBuilder(adder).reverse().toString();
						adderRE = adderRE.replaceFirst("}", "");
						adder = new StringBuilder(adderRE).reverse().toString();
					}
					// Likewise finds the 'action' entry just added.
					for(int i=ETs.size() -1; i>=0; i--) {
						if(ETs.get(i).get(0).equals("action")) {
							ETs.get(i).add(adder);
							break;
						}
					}
					if(numberaccolades == 0) {
						readingAction = false; // everything in one line
					} 
				}
			}
		} else {
			if(readingCondition) {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				// Balance reaching 0 ends the condition block; its closing text is still stored
				// below.
				if(numberaccolades == 0) {
					readingCondition = false;
				}
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(int i=ETs.size() -1; i>=0; i--) {
							if(ETs.get(i).get(0).equals("condition")) {
								ETs.get(i).add(adder);
								break;
							}
						}
					} else {
						readingCondition = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(int i=ETs.size() -1; i>=0; i--) {
							if(ETs.get(i).get(0).equals("condition")) {
								ETs.get(i).add(adder);
								break;
							}
						}
					}
				}
			} else {
				numberaccolades += count(line, "{");
				numberaccolades -= count(line, "}");
				if(numberaccolades == 0) {
					readingAction = false;
				}
				// Baseline fixed by the first body line when the action header ended with a bare
				// '{'.
				if(lowestnumbertabs == Integer.MAX_VALUE) {
					lowestnumbertabs = count(line, "\t");
				}
				if(line.trim().length() != 0) {
					if(numberaccolades != 0) {
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						adder += line.trim();
					
						for(int i=ETs.size() -1; i>=0; i--) {
							if(ETs.get(i).get(0).equals("action")) {
								ETs.get(i).add(adder);
								break;
							}
						}
					} else {
						readingAction = false;
						int tabcount = count(line, "\t") - lowestnumbertabs;
						String adder = "";
						for(int i=0; i<tabcount; i++) {
							adder += "\t";
						}
						// Keeps the text before the last '}' of the closing line.
						adder +=  line.substring(0, line.lastIndexOf("}")).trim();
						
						for(int i=ETs.size() -1; i>=0; i--) {
							if(ETs.get(i).get(0).equals("action")) {
								ETs.get(i).add(adder);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the list itself, not a copy, so changes made by a caller alter this model directly.
	 */
	public ArrayList<String> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the stored reference with the caller's list as given; the other setters behave the
	 * same way.
	 */
	public void setParameters(ArrayList<String> parameters) {
		this.parameters = parameters;
	}
	
	public ArrayList<String> getPorts() {
		return ports;
	}

	public void setPorts(ArrayList<String> ports) {
		this.ports = ports;
	}
	
	public ArrayList<String> getStates() {
		return states;
	}

	public void setStates(ArrayList<String> states) {
		this.states = states;
	}

	/**
	 * Each element follows the [state, body lines...] layout built by handleTA.
	 */
	public ArrayList<ArrayList<String>> getTAs() {
		return TAs;
	}

	public void setTAs(ArrayList<ArrayList<String>> tAs) {
		TAs = tAs;
	}

	/**
	 * Each element follows the [state, body lines...] layout built by handleOF.
	 */
	public ArrayList<ArrayList<String>> getOFs() {
		return OFs;
	}

	public void setOFs(ArrayList<ArrayList<String>> oFs) {
		OFs = oFs;
	}

	/**
	 * Entries use the mixed layout built by handleIT; which condition and action belong to which
	 * from_state or to_state line is given only by their order.
	 */
	public ArrayList<ArrayList<String>> getITs() {
		return ITs;
	}

	public void setITs(ArrayList<ArrayList<String>> iTs) {
		ITs = iTs;
	}

	/**
	 * Same entry layout as getITs, built by handleET.
	 */
	public ArrayList<ArrayList<String>> getETs() {
		return ETs;
	}

	public void setETs(ArrayList<ArrayList<String>> eTs) {
		ETs = eTs;
	}
	
	/**
	 * Delegates to the persistence object bound in the File or String constructor.
	 * @return whether the file was written
	 */
	public boolean save() {
		return persistence.persist();
	}

}
