/*
 * Builds a text rewrite system from an SFG grammar, one rule per line in the form "LHS->sym sym
 * ...", and can renumber its class and role symbols. For each stratum it walks the traversal sets
 * and runs the constraint solver with only that stratum's namespaced features. It then turns each
 * solution into a terminal string: role symbols sit at their solved locations, with "|" between
 * them, or "^" when the two roles are adjacent. Every stratum rule has the LHS "<ns::root/>". Any
 * tag-shaped symbol found in a string becomes a preselection, and it gets a copy of a rule when
 * that solution's true features hold all of its selected classes and none of its rejected ones.
 * generateRWS keeps everything in maps, while transformToCFG drives a streamed path that writes
 * "-pres" and "-RHSToTrueFeatures" scratch files, reads them back, and then filters and optionally
 * substitutes the result.
 */
package com.jalbenix.sfgtoolkit;

import com.jalbenix.sfgtoolkit.dynamicparser.Grammar;
import com.jalbenix.sfgtoolkit.struct.GenerateParameters;
import com.jalbenix.sfgtoolkit.struct.GeneratedFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.chocosolver.solver.Solution;
import org.chocosolver.solver.variables.IntVar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFGTransformer {
    private static final Logger Log = LoggerFactory.getLogger(SFGTransformer.class);
    
    /**
     * Supplies the grammar's cs, gs, csNSName and strata to both generation paths, so it must be
     * set before any of them runs.
     */
    SFGGenerator generator;

    public SFGTransformer(SFGGrammar gm) {
        generator = new SFGGenerator(gm);
    }
    /**
     * This method assigns integers to unique SFG symbols in a .txt file where rule symbols are whitespace separated.
     * Classes and roles are enclosed in angle brackets and are either closed by a closing tag or self-closing.
     *
     * If a symbol is not a class or role (or is "|" or "^"), it will not be substituted.
     * If a symbol IS a class or role, it will be substituted for an integer in angle brackets.
     * The integers used will begin at 0 and will be consecutive.
     *
     * The substituted rules are written to baseName-subFile.txt and the mapping to baseName-keyFile.txt.
     *
     * @throws IOException
     */
    public static void vocabularySubstitution(String baseName) throws IOException {
        // Gathers every distinct token from both sides of all rules, so each symbol gets exactly
        // one code.
        HashSet<String> symbols = new HashSet<>();
        HashMap<String, String> encoding = new HashMap<>();

        // first pass through
        try (BufferedReader reader = Util.getBufferedFileReader(baseName+".txt")){
            // Counts lines only for the progress log, which prints every 10000 lines.
            int i = 0;
            while (reader.ready()) {
                String rule = reader.readLine();
                // The LHS is the text before "->", and the RHS is split on single spaces, so a
                // double space gives an empty token that is kept as a symbol mapping to itself; a
                // line without "->" makes index 1 throw ArrayIndexOutOfBoundsException.
                String lhs = rule.split("->")[0];
                String[] rhs = rule.split("->")[1].split(" ");

                symbols.add(lhs);
                for (String symbol : rhs) {
                    symbols.add(symbol);
                }

                if (i%10000 ==0){
                    Log.debug("Line: {}", i);
                }
                i++;
            }
        }
        // Which number a symbol gets follows HashSet iteration order, not the order of the file.
        encoding = getEncoding(symbols);
        Log.debug("Encoding size {}", encoding.size());

        // second pass through
        try (BufferedReader reader = Util.getBufferedFileReader(baseName+".txt");
             PrintWriter keyFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(baseName+"-keyFile.txt")),
                    		StandardCharsets.UTF_8));
             PrintWriter subbedFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(baseName+"-subFile.txt")),
                    		StandardCharsets.UTF_8));
             ) {
            int i = 0;
            while (reader.ready()) {
                String rule = reader.readLine();

                String lhs = rule.split("->")[0];
                String[] rhs = rule.split("->")[1].split(" ");

                // Every token here is already a key, because the first pass read the same file;
                // for example, with <a/>→<0> and <b/>→<1>, "<a/>-><b/> | <b/>" becomes "<0>-><1> |
                // <1>" once the trailing space is trimmed.
                String line = encoding.get(lhs) + "->";
                for (String r : rhs) {
                    line += encoding.get(r) + " ";
                }
                line = line.trim();
                subbedFile.println(line);
                if (i%10000 ==0){
                    Log.debug("Line: {}", i);
                }

                i++;
            }
            // Closing the sub file here flushes it before the key lines are written; the second
            // close by try-with-resources has no further effect on a PrintWriter.
            subbedFile.close();
            for (String k : encoding.keySet()) {
                // Each key line is "symbol†@†code", and transformToCFG splits on this same
                // separator to find the root's code.
                keyFile.println(k + "†@†" + encoding.get(k));
            }
        }
    }

    /*
     * Takes in a set of syntactic symbols
     * Returns a mapping from symbol to its numbered substitute (or to itself if it is not substituted)
     */
    private static HashMap<String, String> getEncoding(HashSet<String> symbols) {
        // Codes count up from 0 only over substituted symbols, so they stay consecutive however
        // many plain words are mixed in.
        HashMap<String, String> ret = new HashMap<>();
        int i = 0;
        for (String symbol : symbols) {
            // A symbol is numbered only if the whole string is a closing-tag form such as
            // "<a>b</a>" or a self-closing form such as "<c/>"; a plain word such as "the" maps to
            // itself.
            if (!symbol.equals("|") && !symbol.equals("^") && (symbol.matches("<.*?>.*?</.*?>") || symbol.matches("<.*/>"))) {
                ret.put(symbol, "<" + i + '>');
                i++;
            }else {
                ret.put(symbol, symbol);
            }
        }
        return ret;
    }


    /**
     * Works like generateRWS streamed, but returns a map from LHS symbol to a set of RHS arrays
     * instead of writing files; only non-reserved strata add rules.
     */
    public HashMap<String, HashSet<String[]>> generateRWS(int maxTraversals){
        HashSet<String> preselections = new HashSet<>();
        HashMap<Solution, String[]> preselectionsToRHS = new HashMap<>();
        HashMap<String, HashSet<String[]>> rules = new HashMap<>();
        HashMap<Solution, Stratum> solnToStrat = new HashMap<>();

        // One stratum network is built and shared by every stratum and traversal in this loop.
        GraphNode<NodeExpansion> node = SFGGrammar.buildStratumNetwork(generator.cs, generator.gs, generator.getStrata());
        for (Stratum source : generator.getStrata()){
            // The solver works on a copy, and solnToStrat records that copy, so later feature
            // lookups read the same stratum object that produced the solution.
            Stratum stratum = source.copy();

            TraversalSet ts = new TraversalSet(maxTraversals, stratum);
            Set<Set<String>> networkFeatures = new HashSet<>();
            Log.debug("Worst traversal set {} : Number of traversal sets {}", ts.traversalSets.peek().size,
                    ts.traversalSets.size());
            for (Traversal t : ts.traversalSets){
                HashSet<String> features = t.asHashSet();
                Set<GraphNode<NodeExpansion>> downstreamNodes = node.getDownstreamNodes();
                // Each traversal starts with a count of zero for every downstream node, so visit
                // counts never carry over between traversals.
                Map<GraphNode<NodeExpansion>, Integer> traversalCount = downstreamNodes.stream().collect(Collectors.toMap(s->s, s->0));

                // Only features prefixed "ns::" for this stratum's namespace are passed; features
                // of other strata in the traversal are dropped.
                GenerateParameters gp = new GenerateParameters(
                        generator,
                            stratum,
                            node,
                            features.stream().filter(f -> f.startsWith(stratum.getNamespace() + "::")).collect(Collectors.toSet()),
                            Collections.emptySet(),
                            traversalCount,
                            0,
                            1,
                            true,
                            new HashSet());
                // Reserved strata only log what generateX returns; their frames never reach rules
                // or preselections.
                if (stratum instanceof ReservedStratum){
                    Set<GeneratedFrame> solutions = ((ReservedStratum) stratum).generateX(networkFeatures,
                            features.stream().filter(f -> f.startsWith(stratum.getNamespace() + "::")).collect(Collectors.toSet()),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            true,
                            Util.f(""));
                    Log.debug("{}", solutions);
                }else{
                    List<Solution> solutions = stratum.generateSolutions(gp);
                    node.getData().put(stratum, solutions);
                    Log.debug("{} solutions with features {}", solutions.size(), features);
                    processSolutions(stratum, solutions, preselections, rules, solnToStrat, preselectionsToRHS);
                }
            }
        }
        // Preselection rules are added only after every stratum has run, because a preselection
        // from one stratum is matched against solutions of any stratum whose namespace it
        // contains.
        addPreselectionsLHS(rules, preselectionsToRHS, preselections, solnToStrat);
        return rules;
    }

    /**
     * Generate an RWS which covers feature coverage (traversals) and write it to baseOutputName.txt
     * 
     * @param maxTraversals
     *            maximum number of traversals used for each stratum
     * @param baseOutputName base output name (.txt is appended)
     * @param includeEmptyRules whether redundant productions are kept
     * @param generateKeyFile whether symbols are substituted and the keys written to -keys.txt
     * @return the root symbol of the grammar
     * @throws IOException
     */
    public String transformToCFG(String baseOutputName, int maxTraversals, boolean includeEmptyRules, boolean generateKeyFile) throws IOException {
        // This uncoded root is returned when no key file is made; otherwise it is swapped for its
        // numeric code below.
        String root = "<" + generator.csNSName + "/>";
        Path finalOutput = Paths.get(baseOutputName + ".txt");
        Path tmp = Paths.get(baseOutputName + "-tmp.txt");

        // Raw rules go to the "-base.txt" file, which is filtered into the final ".txt" and then
        // deleted.
        generateRWSStreamedVersion(maxTraversals, baseOutputName + "-base");
        Grammar.filterRWS(baseOutputName + "-base", baseOutputName + ".txt");
        Files.delete(Paths.get(baseOutputName + "-base.txt"));

        if (!includeEmptyRules){
            // Redundancy filtering writes to "-tmp.txt", which then replaces the final file, so
            // finalOutput always holds the latest stage.
            Grammar.filterRedundantProductions(baseOutputName + ".txt", baseOutputName + "-tmp.txt");
            Files.move(tmp, finalOutput, StandardCopyOption.REPLACE_EXISTING);
        }
        if (generateKeyFile){
            Path keyFile = Paths.get(baseOutputName + "-keyFile.txt");
            Path subFile = Paths.get(baseOutputName + "-subFile.txt");
            Path finalKeyFile = Paths.get(baseOutputName + "-keys.txt");
            // vocabularySubstitution reads baseOutputName.txt, so it codes the already filtered
            // rules; its sub file then overwrites the final output, and its key file is renamed to
            // "-keys.txt".
            vocabularySubstitution(baseOutputName);
            Files.move(subFile, finalOutput, StandardCopyOption.REPLACE_EXISTING);
            Files.move(keyFile, finalKeyFile, StandardCopyOption.REPLACE_EXISTING);

            // Scans the keys for the line that begins with the root symbol and keeps the code
            // after the separator, for example "<0>". If no line matches, readLine returns null
            // and the startsWith call throws.
            try (BufferedReader reader = Util.getBufferedFileReader(finalKeyFile.toFile())){
                String line = reader.readLine();
                while (!line.startsWith(root)) {
                    line = reader.readLine();
                }
                root = line.split("†@†")[1];
            }
        }

        return root;
    }

    void generateRWSStreamedVersion(int maxTraversals, String baseOutputName) throws IOException {
        // The three writers below open in append mode, so leftover files from an earlier run are
        // deleted first to keep them from mixing into this one.
        File presFile = new File(baseOutputName + "-pres.txt");
        presFile.delete();
        File rhsFile = new File(baseOutputName + "-RHSToTrueFeatures.txt");
        rhsFile.delete();
        File outputFile = new File(baseOutputName + ".txt");
        outputFile.delete();
        GraphNode<NodeExpansion> node = SFGGrammar.buildStratumNetwork(generator.cs, generator.gs, generator.getStrata());

        try (PrintWriter pres = new PrintWriter(new BufferedWriter(new FileWriter(baseOutputName + "-pres.txt", true)));
             PrintWriter presToRHS = new PrintWriter(new BufferedWriter(new FileWriter(baseOutputName + "-RHSToTrueFeatures.txt", true)));
             PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(baseOutputName + ".txt", true)));
             ){
            // Unlike generateRWS, this path uses the generator's strata directly rather than
            // copies.
            for (Stratum stratum : generator.getStrata()){
                TraversalSet ts = new TraversalSet(maxTraversals, stratum);
                Log.debug("Worst traversal set {} : Number of traversal sets {}", ts.traversalSets.peek().size,
                        ts.traversalSets.size());
                for (Traversal t : ts.traversalSets){
                    HashSet<String> features = t.asHashSet();
                    Set<GraphNode<NodeExpansion>> downstreamNodes = node.getDownstreamNodes();
                    Map<GraphNode<NodeExpansion>, Integer> traversalCount = downstreamNodes.stream().collect(Collectors.toMap(s -> s, s -> 0));

                    GenerateParameters gp = new GenerateParameters(generator,
                            stratum,
                            node,
                            features.stream().filter(f -> f.startsWith(stratum.getNamespace() + "::")).collect(Collectors.toSet()),
                            Collections.emptySet(),
                            traversalCount,
                            0,
                            1,
                            true,
                            new HashSet());
                    // Reserved strata are skipped completely here.
                    if (!(stratum instanceof ReservedStratum)){
                        // Each solution is turned into a rule as soon as the solver reports it, so
                        // solutions are never collected in memory; the IOException is wrapped
                        // because a Consumer cannot throw a checked exception.
                        Consumer<Solution> consumer = s -> {
                            try {
                                processSolutions(stratum, Util.l(s), pres, presToRHS, outFile);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        };
                        stratum.generateSolutions(gp, consumer);
                    }
                }
            }
        }
        // The first try block has closed the scratch writers, which flushes them before
        // addPreselectionsLHS reads the files back.
        Log.debug("Refactoring preselections now");
        // Reopening in append mode places the preselection rules after the stratum rules already
        // written.
        try (PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(baseOutputName + ".txt", true)));
             ){
            addPreselectionsLHS(baseOutputName, outFile);
        }
        // Scratch files are removed once the preselection rules are written.
        presFile = new File(baseOutputName + "-pres.txt");
        presFile.delete();
        rhsFile = new File(baseOutputName + "-RHSToTrueFeatures.txt");
        rhsFile.delete();
    }

    private void addPreselectionsLHS(HashMap<String, HashSet<String[]>> rules, 
    		HashMap<Solution, String[]> preselectionsToRHS, HashSet<String> preselections,
            HashMap<Solution, Stratum> solnToStrat) {
        // preselectionsToRHS holds only solutions that produced a rule, so skipped solutions never
        // get preselection rules.
        for (Solution soln : preselectionsToRHS.keySet()){
            // "true" features (gates + features) of the solution, without the network root
            Stratum stratum = solnToStrat.get(soln);
            Set<String>[] fgs = stratum.listSelectedFeaturesSep(soln);
            Set<String> featuresAndGates = new HashSet<>();
            featuresAndGates.addAll(fgs[0]);
            featuresAndGates.addAll(fgs[1]);
            featuresAndGates.remove(stratum.getNetworkRoot());

            updateRules(featuresAndGates, stratum, rules, preselectionsToRHS.get(soln), preselections);
        }
    }

    /**
     * check for preselection relevance
     *
     * @throws IOException
     */
    private void addPreselectionsLHS(String filePath, PrintWriter outFile) throws IOException {
        // The whole preselection set is loaded into memory, while the RHS lines are streamed one
        // at a time and each is tested against every preselection.
        try (BufferedReader reader = Util.getBufferedFileReader(filePath + "-RHSToTrueFeatures.txt")){
            // read all of the preselections into memory
            // for each RHS line, write a rule for every preselection that applies to it
            HashSet<String> preselections = getPreselections(filePath);
            while (reader.ready()) {
                String line = reader.readLine();
                String[] RHS = getRHS(line);
                HashSet<String> trueFeatures = getTrue(line);
                String ns = getNS(line);
                updateRules(preselections, RHS, trueFeatures, ns, outFile);
            }
        }
    }

    /*
     * returns the RHS symbols string array from a RHS to true features line
     */
    private String[] getRHS(String line) {
        // For the line "<a/>#|#<b/>@#@x#y@#@ns", this returns ["<a/>", "|", "<b/>"].
        return line.split("@#@")[0].split("#");
    }

    /*
     * returns the stratum namespace string from a RHS to true features line
     */
    private String getNS(String line) {
        // For the line "<a/>#|#<b/>@#@x#y@#@ns", this returns "ns".
        return line.split("@#@")[2];
    }

    /*
     * returns a HashSet of Strings of all of the preselections in the
     * preselections file
     */
    private HashSet<String> getPreselections(String filePath) throws IOException {
        HashSet<String> ret = new HashSet<>();
        // The file may list the same preselection many times, and the HashSet keeps each only
        // once.
        try (BufferedReader reader = Util.getBufferedFileReader(filePath + "-pres.txt")){
            while (reader.ready()) {
                String pre = reader.readLine();
                ret.add(pre);
            }
        }
        return ret;
    }

    /*
     * returns a HashSet of Strings of all of the true_features in the
     * RHSToTrueFeatures file for this line
     */
    private HashSet<String> getTrue(String line) {
        // For "…@#@x#y@#@ns" this gives {x, y}; when a solution had no true features, the middle
        // field is empty and the set holds a single empty string.
        return new HashSet<>(Arrays.asList(line.split("@#@")[1].split("#")));
    }

    private void updateRules(Set<String> trueFeatures, Stratum stratum, HashMap<String, HashSet<String[]>> rules,
            String[] terminals, HashSet<String> preselections) {
        // For "<p>x,!y</p>", group 2 captures "x,!y", which is the list of selected and rejected
        // classes.
        Pattern p = Pattern.compile("<(.*)?>(.*)?<(.*)?>");

        nextPreselection: for (String pre : preselections) {
            // This is a plain substring test, so the namespace may appear anywhere in the
            // preselection text.
            if (!pre.contains(stratum.ns))
                continue;
            Matcher matcher = p.matcher(pre);
            // Self-closing preselections such as "<x/>" carry no class list and never receive
            // rules.
            if (pre.matches("<(.*)/>"))
                continue;
            HashSet<String> classesInPreselection = new HashSet<>();
            HashSet<String> classesInPrerejection = new HashSet<>();
            while (matcher.find()) {
                // StringTokenizer drops empty tokens, so charAt(0) always has a character; a
                // leading "!" marks a rejected class, so "a,!b" gives selected {a} and rejected
                // {b}.
                StringTokenizer tokenizer = new StringTokenizer(matcher.group(2), ",");
                while (tokenizer.hasMoreTokens()) {
                    String next = tokenizer.nextToken();
                    if (next.charAt(0) == '!') {
                        classesInPrerejection.add(next.substring(1));
                    } else {
                        classesInPreselection.add(next);
                    }
                }
            }
            // With "a,!b", true features {a, c} produce a rule, while {a, b} skip it; an empty
            // class list selects every solution that has no rejected class.
            if (trueFeatures.containsAll(classesInPreselection)) {
                for (String cls : classesInPrerejection) {
                    if (trueFeatures.contains(cls)) {
                        continue nextPreselection;
                    }
                }
                // The set holds arrays, which compare by identity, so two RHS arrays with equal
                // contents are both kept.
                if (rules.containsKey(pre)) {
                    rules.get(pre).add(terminals);
                } else {
                    rules.put(pre, Util.s(HashSet::new, new String[][]{terminals}));
                }
            }
        }
    }

    /**
     * Applies the same selection and rejection test as the map version, but appends each accepted
     * rule to the output as "pre->t1 t2 " with a trailing space.
     */
    private void updateRules(HashSet<String> preselections, String[] terminals, HashSet<String> trueFeatures, String ns,
            PrintWriter outFile) throws IOException {
        Pattern p = Pattern.compile("<(.*)?>(.*)?<(.*)?>");
        nextPreselection: for (String pre : preselections) {
            Matcher matcher = p.matcher(pre);
            HashSet<String> classesInPreselection = new HashSet<>();
            HashSet<String> classesInPrerejection = new HashSet<>();
            if (!pre.contains(ns)){
                continue;
            }
            if (pre.matches("<(.*)/>"))continue;
            while (matcher.find()){
                StringTokenizer tokenizer = new StringTokenizer(matcher.group(2), ",");
                while (tokenizer.hasMoreTokens()){
                    String next = tokenizer.nextToken();
                    if (next.charAt(0) == '!'){
                        classesInPrerejection.add(next.substring(1));
                    }else {
                        classesInPreselection.add(next);
                    }
                }
            }

            if (trueFeatures.containsAll(classesInPreselection)) {
                for (String cls : classesInPrerejection) {
                    if (trueFeatures.contains(cls)) {
                        continue nextPreselection;
                    }
                }
                outFile.print(pre + "->");
                for (String s : terminals){
                    outFile.print(s + " ");
                }
                outFile.print("\n");
            }
        }
    }

    void processSolutions(Stratum stratum, List<Solution> solutions, 
    		HashSet<String> preselections, HashMap<String, HashSet<String[]>> rules, HashMap<Solution, Stratum> solnToStrat,
            HashMap<Solution, String[]> preselectionsToRHS) {
        nextSolution: for (Solution soln : solutions){
            // The solution is recorded even if it is skipped later; only preselectionsToRHS
            // decides whether it gets preselection rules.
            solnToStrat.put(soln, stratum);
            // determine terminal string length
            int maxLoc = 0;
            // Only role variables whose names contain "NAMESPACE" are placed; a value of -1 or
            // lower means the role has no location in this solution.
            Set<IntVar> namespacedRoles = stratum.getRoleVars().stream().filter(n1 -> n1.getName().contains("NAMESPACE")).collect(Collectors.toSet());
            // location -> roles at that location
            HashMap<Integer, HashSet<String>> roles = new HashMap<>();
            for (IntVar intVar : namespacedRoles){
                int val = soln.getIntVal(intVar);
                if (-1 < val){
                    Util.putIntoCollection(roles, val, intVar.getName(), HashSet::new);
                    if (val >= maxLoc){
                        maxLoc = val;
                    }
                }
            }

            // Symbols go at even indices and separators at odd ones, so a maxLoc of 2 gives length
            // 5: [s0, sep, s1, sep, s2]. With no placed roles, maxLoc stays 0 and the single slot
            // stays null.
            String[] terminals = new String[(maxLoc + 1)*2-1];
            // add all role locations to terminal string
            // separators between locations are '|' or '^' if adjacent
            for (Integer i : roles.keySet()){
                try{
                    // All roles that share one location are merged into a single terminal symbol.
                    terminals[i*2] = SFGGrammar.convertNamespacedRoleToTerminal(roles.get(i), stratum);
                    if (i != 0){
                        try{
                            // Only the first role at each of the two neighbouring locations is
                            // used for the adjacency test, and a missing location i-1 makes get
                            // return null.
                            Iterator<String> iter2 = roles.get(i-1).iterator();
                            Iterator<String> iter1 = roles.get(i).iterator();
                            String role2 = iter2.next().split("/NAMESPACE/")[0];
                            String role1 = iter1.next().split("/NAMESPACE/")[0];
                            terminals[2*i-1] = "|";
                            if (SFGGrammar.adjacent(role2, role1, soln, stratum)){
                                terminals[2*i-1] = "^";
                            }
                        }catch (NullPointerException npe){
                            // blanks in the terminal string
                            continue nextSolution;
                        }
                    }
                    // The second pattern matches any symbol that starts with "<" and ends with
                    // ">", so self-closing symbols are recorded too.
                    if (terminals[2*i].matches("<(.*)?>(.*)?<(.*)?>") || terminals[2*i].matches("<(.*)?>")){
                        preselections.add(terminals[2*i]);
                    }
                }catch(MalformedRewriteRuleException malformed){
                    // ignore broken rules
                    continue nextSolution;
                }
            }
            // This happens, for instance, when no role was placed at all; a gap at any other
            // location has already skipped the solution.
            if (terminals[0] == null){
                continue;
            }
            // Every rule from a stratum shares the LHS "<ns::root/>", built from the stratum's
            // namespace and network root.
            String stratString = "<" + stratum.ns + "::" + stratum.networkRoot + "/>";
            Util.putIntoCollection(rules, stratString, terminals, HashSet::new);
            preselectionsToRHS.put(soln, terminals);
        }
    }

    private void processSolutions(Stratum stratum, List<Solution> solutions, PrintWriter pres, PrintWriter presToRHS,PrintWriter outFile) throws IOException {
        nextSolution: for (Solution soln : solutions){
            int maxLoc = 0;
            // The role variables come from the stratum's namespaced role list rather than from a
            // name filter as in the map version.
            Set<IntVar> namespacedRoles = stratum.getNamespacedRoles().stream().map(n -> stratum.getRoleVar(n)).collect(Collectors.toSet());
            // location -> roles at that location
            HashMap<Integer, HashSet<String>> roles = new HashMap<>();
            for (IntVar intVar : namespacedRoles){
                int val = soln.getIntVal(intVar);
                if (-1 < val){
                    Util.putIntoCollection(roles, val, intVar.getName(), HashSet::new);
                    if (val >= maxLoc){
                        maxLoc = val;
                    }
                }
            }

            String[] terminals = new String[(maxLoc + 1)*2-1];
            // add all role locations to terminal string
            for (Integer i : roles.keySet()){
                try{
                    terminals[i*2] = SFGGrammar.convertNamespacedRoleToTerminal(roles.get(i), stratum);
                    if (terminals[i*2].equals("<lexicon_ns::lexicon_root>sheplural</lexicon_ns::lexicon_root>")){
                        terminals[i*2] = SFGGrammar.convertNamespacedRoleToTerminal(roles.get(i), stratum);
                    }

                    if (i != 0){
                        try{
                            Iterator<String> iter2 = roles.get(i-1).iterator();
                            Iterator<String> iter1 = roles.get(i).iterator();
                            String role2 = iter2.next().split("/NAMESPACE/")[0];
                            String role1 = iter1.next().split("/NAMESPACE/")[0];
                            terminals[2*i-1] = "|";
                            if (SFGGrammar.adjacent(role2, role1, soln, stratum)){
                                terminals[2*i-1] = "^";
                            }
                        }catch (NullPointerException npe){
                            // blanks in the terminal string
                            continue nextSolution;
                        }
                    }
                    if (terminals[2*i].matches("<(.*)?>(.*)?<(.*)?>") || terminals[2*i].matches("<(.*)?>")){
                        // The same preselection may be written many times; getPreselections
                        // removes the duplicates when it reads the file back.
                        pres.println(terminals[2*i]);
                    }
                }catch(MalformedRewriteRuleException malformed){
                    // ignore broken rules
                    continue nextSolution;
                }
            }
            if (terminals[0] == null){
                continue;
            }
            String stratString = "<" + stratum.ns + "::" + stratum.networkRoot + "/>";
            try{
                // Empty symbols and stray separators are removed before writing; a string with no
                // symbols left skips this solution.
                terminals = filterBlanks(terminals);
            }catch(MalformedRewriteRuleException mr){
                continue;
            }

            outFile.print(stratString + "->");
            for (String s : terminals){
                outFile.print(s + " ");
            }
            outFile.print("\n");
            // The true features are the selected features together with the gates, without the
            // network root, and they are stored next to the RHS for the second pass.
            Set<String>[] fgs = stratum.listSelectedFeaturesSep(soln);
            Set<String> featuresAndGates = new HashSet<>();
            featuresAndGates.addAll(fgs[0]);
            featuresAndGates.addAll(fgs[1]);
            featuresAndGates.remove(stratum.getNetworkRoot());

            // This writes the same terminals just printed as a rule, so every line in the RHS file
            // matches a stratum rule in the output.
            printRHSToTrueFeatures(featuresAndGates, stratum.ns, terminals, presToRHS);
        }
    }

    /*
     * Removes empty symbols as well as leading, trailing and repeated separators ("|" or "^")
     */
    private String[] filterBlanks(String[] terminals) throws MalformedRewriteRuleException {
        // Example: ["", "|", "<a/>", "|", "", "^", "<b/>"] loses its empties, giving ["|", "<a/>",
        // "|", "^", "<b/>"], then its leading "|", and then the first of the run "|", "^", ending
        // as ["<a/>", "^", "<b/>"].
        String[] term = Arrays.stream(terminals).filter(s->s.length()!=0).toArray(String[]::new);
        if (term.length == 0){
            throw new MalformedRewriteRuleException();
        }
        while (term.length > 0 && (term[0].equals("|") || term[0].equals("^"))){
            term = Arrays.copyOfRange(term, 1, term.length);
        }
        // Only separators were left, so there is no symbol either.
        if (term.length == 0){
            throw new MalformedRewriteRuleException();
        }
        // No length check is needed here, because at least one non-separator survived the check
        // above and stops this loop.
        while (term[term.length-1].equals("|") || term[term.length-1].equals("^")){
            term = Arrays.copyOfRange(term, 0, term.length-1);
        }

        // In a run of separators, each one but the last is marked and then removed, so the last
        // separator in the run is the one kept.
        for (int i = 0; i < term.length - 1; i++){
            if ( (term[i].equals("|") || term[i].equals("^")) && (term[i+1].equals("|") || term[i+1].equals("^"))){
                term[i] = "$#$#$#$#$";
            }
        }
        return Arrays.stream(term).filter(s->!s.equals("$#$#$#$#$")).toArray(String[]::new);
    }

    private void printRHSToTrueFeatures(Set<String> trueFeatures, String ns, String[] terminals, PrintWriter presToRHS) {
        String out = "";
        out += String.join("#", terminals);
        out += "@#@";
        out += String.join("#", trueFeatures);
        out += "@#@";
        out += ns;
        presToRHS.println(out);
    }
}
