package com.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

import soot.Scene;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.infoflow.solver.cfg.InfoflowCFG;
import soot.jimple.toolkits.callgraph.Edge;
import soot.toolkits.graph.DirectedGraph;

public class ICFG {
	/**
	 * use FlowDroid to generate ICFG
	 * 
	 * @param apkFilePath
	 * @param CGpath
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void generateGraph(String apkFilePath, String CGpath) throws IOException, XmlPullParserException {
		// Both paths are relative, so they resolve against the working directory.
		String androidDirPath = "FlowDroid/platforms";
		String sourceSinkFilePath = "FlowDroid/javaProject/demo/SourcesAndSinks.txt";

		InfoflowAndroidConfiguration conf = new InfoflowAndroidConfiguration();

		conf.getAnalysisFileConfig().setAndroidPlatformDir(androidDirPath);
		conf.getAnalysisFileConfig().setTargetAPKFile(apkFilePath);
		conf.getAnalysisFileConfig().setSourceSinkFile(sourceSinkFilePath);

		conf.setMergeDexFiles(true);
		conf.getAccessPathConfiguration().setAccessPathLength(-1);

		conf.getSolverConfiguration().setMaxAbstractionPathLength(-1);

		SetupApplication analyzer = new SetupApplication(conf);
		analyzer.getConfig().setTaintAnalysisEnabled(false);

		// generate the CallGraph firstly
		analyzer.runInfoflow();

		// interprocedural CFG used to get the unit graph of each method
		InfoflowCFG icfg = new InfoflowCFG();

		// Both files are truncated each run and written in the platform default charset, which
		// also encodes the "——>" arrow.
		File f = new File(CGpath, "call_graph.txt");
		FileOutputStream fos = new FileOutputStream(f);
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		File f2 = new File(CGpath, "Explain.txt");
		FileOutputStream fos2 = new FileOutputStream(f2);
		OutputStreamWriter osw2 = new OutputStreamWriter(fos2);
		// regular expression to get pure api signature
		String pattern = "<.*>";
		// The greedy "<.*>" spans from the first '<' to the last '>' on one line, so a line
		// holding two signatures yields one combined match.
		Pattern r = Pattern.compile(pattern);
		String uSrc_api;
		String smSrc_api;
		String smDest_api;
		Set<String> smDest_Set = new HashSet<>();
		for (Iterator<Edge> edgeIt = Scene.v().getCallGraph().iterator(); edgeIt.hasNext();) {
			Edge edge = edgeIt.next();
			Unit uSrc = edge.srcStmt(); // may be null
			SootMethod smSrc = edge.src(); // may be null
			SootMethod smDest = edge.tgt();

			osw2.write("uSrc:" + "\n" + uSrc + "\n");
			osw2.write("smSrc:" + "\n" + smSrc + "\n");
			osw2.write("smDest:" + "\n" + smDest + "\n");
			osw2.write("uDest:" + "\n");
			osw2.flush();
			
			if (smDest != null) {
				// visit smDest to get unit graph
				if (smDest.hasActiveBody()) {
					DirectedGraph<Unit> cfgDest = icfg.getOrCreateUnitGraph(smDest);// get units within the method
					for (Iterator<Unit> u = cfgDest.iterator(); u.hasNext();) {
						Unit uDest = u.next();
						osw2.write(uDest.toString() + "\n");
					}
				}
				else {
					osw2.write("no activate body!" + "\n");
				}
			}
			else{
				osw2.write("smDest null" + "\n");
			}
			
			osw2.write("\n");
			osw2.flush();
			
			// get pure signature for each unit, smSrc and smDest
			if (uSrc != null) {
				Matcher uSrc_m = r.matcher(uSrc.toString());
				uSrc_api = "";
				// Only the last match survives the loop; an empty string means the unit has no
				// signature.
				while (uSrc_m.find()) {
					uSrc_api = uSrc_m.group();// 获取被匹配的内容
				}
				// 处理初始的uSrc，new类型
				if (uSrc_api.isEmpty()) {
					// Units such as allocations carry no "<...>" signature. The whole match, "new"
					// included, becomes the source label.
					String pattern_new = "new\\s+(.*)";
					Pattern r_new = Pattern.compile(pattern_new);
					uSrc_m = r_new.matcher(uSrc.toString());
					while (uSrc_m.find()) {
						uSrc_api = uSrc_m.group();// 获取被匹配的内容
					}

				}
			} else {
				uSrc_api = "";
			}
			// in case smSrc is null
			if (smSrc != null) {
				// write an edge from the call site to the calling method
				Matcher smSrc_m = r.matcher(smSrc.toString());
				smSrc_api = "";
				while (smSrc_m.find()) {
					smSrc_api = smSrc_m.group();// 获取被匹配的内容
					// One call-site edge is written per signature match, and only when the call
					// site produced a label.
					if (!uSrc_api.isEmpty()) {
						osw.write(uSrc_api + "——>" + smSrc_api + "\n");
					}
				}
			} else {
				smSrc_api = "";
			}

			// in case smDest is null
			if (smDest != null) {
				Matcher smDest_m = r.matcher(smDest.toString());
				smDest_api = "";
				while (smDest_m.find()) {
					smDest_api = smDest_m.group();// 获取被匹配的内容
					if (!smSrc_api.isEmpty()) {
						osw.write(smSrc_api + "——>" + smDest_api + "\n");
					}
				}

				// Units are written once per target method, keyed by its toString. Explain.txt
				// above lists them for every edge.
				if (!smDest_Set.contains(smDest.toString())) { // just output once
					if (smDest.hasActiveBody()) {
						// no body would not be usefull info
						if (smDest_api.isEmpty()) {
							// This skips both the add to smDest_Set and the flush, so such a
							// target is looked at again each time it appears.
							continue;
						}
						DirectedGraph<Unit> cfgDest = icfg.getOrCreateUnitGraph(smDest);// get units within the method
						for (Iterator<Unit> u = cfgDest.iterator(); u.hasNext();) {
							Unit uDest = u.next();
							String uDest_api = "";
							Matcher uDest_m = r.matcher(uDest.toString());
							while (uDest_m.find()) {
								uDest_api = uDest_m.group();// 获取被匹配的内容
								osw.write(smDest_api + "——>" + uDest_api + "\n");
							}
						}
					}
					smDest_Set.add(smDest.toString());
					osw.flush();
				}
			}
		}

		osw.close();
		osw2.close();
	}
	
	 public static void main(String[] args) throws IOException, XmlPullParserException {
	     	// Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException.
	     	String apkFilePath = args[0];
             String CGpath = args[1];

			System.out.println(apkFilePath);
			System.out.println(CGpath);
            
            ICFG icfgTool = new ICFG();
			icfgTool.generateGraph(apkFilePath, CGpath);
	
         }
}
